// Replacement for the maker's treasury library (kd.tmc.fbp): repayment ways of a loan (repaymentway field).
package kd.tmc.fbp.common.enums;

public enum RepaymentWayEnum {

    /** Equal principal instalments. */
    debj("debj"),
    /** Equal principal-and-interest instalments. */
    debx("debx"),
    /** Equal instalments with interest paid separately. */
    dbdx("dbdx");

    private final String value;

    RepaymentWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
