/*
 * Names a single interest type, stored as "currentint", read through getValue.
 */
package kd.tmc.cfm.common.enums;

/**
 * 预提/预付利息的利息类型
 */
public enum PreintTypeEnum {
    CURRENTINT("currentint");

    private final String value;

    PreintTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
