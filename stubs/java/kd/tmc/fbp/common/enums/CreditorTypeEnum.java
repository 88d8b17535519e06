// Replacement for the maker's treasury library (kd.tmc.fbp): creditor kinds of a loan (creditortype field).
package kd.tmc.fbp.common.enums;

public enum CreditorTypeEnum {

    /** The group's settlement center lends. */
    SETTLECENTER("settlecenter"),
    /** A bank or other financial institution (bd_finorginfo) lends. */
    FINORG("finorg"),
    /** A creditor given only by name (textcreditor). */
    OTHER("other");

    private final String value;

    CreditorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
