// Replacement for the maker's treasury library (kd.tmc.fbp): kinds of account balance.
package kd.tmc.fbp.common.enums;

public enum BalanceTypeEnum {

    /** The running (book) balance of an account. */
    BALANCE("balance");

    private final String value;

    BalanceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
