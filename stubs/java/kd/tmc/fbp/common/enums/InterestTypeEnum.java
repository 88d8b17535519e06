// Replacement for the maker's treasury library (kd.tmc.fbp): fixed or floating interest (interesttype field).
package kd.tmc.fbp.common.enums;

public enum InterestTypeEnum {

    FIXED("fixed"), FLOAT("float");

    private final String value;

    InterestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isFloat(String value) {
        return FLOAT.value.equals(value);
    }
}
