// Replacement for the maker's treasury library (kd.tmc.fbp): status of a guarantee use record (gstatus field).
package kd.tmc.fbp.common.enums;

public enum GuaUseStatusEnum {

    /** The guarantee is in use. */
    USING("using"),
    /** The guarantee is released and no longer takes up the contract's amount. */
    RELIEVED("relieved");

    private final String value;

    GuaUseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
