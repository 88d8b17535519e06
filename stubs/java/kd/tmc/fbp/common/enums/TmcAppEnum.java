// Replacement for the maker's treasury library (kd.tmc.fbp): the treasury apps (number and id, the same text on the host stand-in).
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {

    CFM("cfm"), BOND("bdim"), IFM("ifm"), CIM("cim"), GM("gm");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    /** The app number, e.g. "cfm". */
    public String getValue() {
        return value;
    }

    /** The app id used for app parameters; the host stand-in keys apps by their number. */
    public String getId() {
        return value;
    }
}
