package kd.tmc.cfm.common.enums;

/**
 * What a rate adjustment bill adjusts.
 */
public enum AdjustEleEnum {

    ADJUSTCONTRACT("adjustcontract");

    private final String value;

    AdjustEleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
