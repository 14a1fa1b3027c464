/*
 * Stand-in for the platform's business exception: an unchecked exception whose message is shown
 * to the user.
 */
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
