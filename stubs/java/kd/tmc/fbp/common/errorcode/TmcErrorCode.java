// Replacement for the maker's treasury library (kd.tmc.fbp): error codes carried by TmcBizException.
package kd.tmc.fbp.common.errorcode;

public enum TmcErrorCode {

    /** A business error whose message is given by the thrower. */
    COMMON("tmc.common");

    private final String code;

    TmcErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
