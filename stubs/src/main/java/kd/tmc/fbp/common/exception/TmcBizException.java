/*
 * Stand-in for the treasury base library's business exception: the message is the error code's
 * pattern formatted with the arguments.
 */
package kd.tmc.fbp.common.exception;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;

public class TmcBizException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public TmcBizException(TmcErrorCode errorCode, Object... args) {
        super(String.format(errorCode.getMessage(), args));
    }
}
