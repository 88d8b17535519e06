package kd.tmc.cfm.common.enums;

/**
 * Sign of the float points added to a floating rate's reference rate.
 */
public enum RateSignEnum {

    ADD("add"),
    SUBTRACT("subtract");

    private final String value;

    RateSignEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isSubtract(String value) {
        return SUBTRACT.value.equals(value);
    }
}
