/*
 * Stand-in for the treasury base library's error codes: the pattern of each code's message.
 * COMMON's message is its first argument as it is.
 */
package kd.tmc.fbp.common.errorcode;

public class TmcErrorCode {
    public static final TmcErrorCode COMMON = new TmcErrorCode("%s");

    private final String message;

    public TmcErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
