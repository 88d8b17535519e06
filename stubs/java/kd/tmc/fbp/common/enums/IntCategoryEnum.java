// Replacement for the maker's treasury library (kd.tmc.fbp): category of an interest detail period (normal, overdue, extend).
package kd.tmc.fbp.common.enums;

public enum IntCategoryEnum {

    NORMAL("normal"), OVERDUE("overdue"), EXTEND("extend");

    private final String value;

    IntCategoryEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
