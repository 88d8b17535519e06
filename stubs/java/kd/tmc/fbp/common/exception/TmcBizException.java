// Replacement for the maker's treasury library (kd.tmc.fbp): business exception whose message is the given text.
package kd.tmc.fbp.common.exception;

import kd.tmc.fbp.common.errorcode.TmcErrorCode;

public class TmcBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final TmcErrorCode errorCode;

    /**
     * The message is the text of the args, joined, e.g. (COMMON, "no rate") gives "no rate".
     */
    public TmcBizException(TmcErrorCode errorCode, Object... args) {
        super(toText(args));
        this.errorCode = errorCode;
    }

    public TmcErrorCode getErrorCode() {
        return errorCode;
    }

    private static String toText(Object[] args) {
        if (args == null || args.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            sb.append(arg);
        }
        return sb.toString();
    }
}
