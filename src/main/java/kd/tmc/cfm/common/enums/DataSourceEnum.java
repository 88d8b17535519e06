/*
 * String values for where a loan bill comes from, with tests for the bond and settlement-center
 * sources.
 */
package kd.tmc.cfm.common.enums;

/**
 * 借款单的数据来源
 */
public enum DataSourceEnum {
    CFM("cfm"),
    IFM("ifm"),
    INVEST("invest"),
    BOND("bond");

    private final String value;

    DataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * A null or unknown source gives false, since the comparison starts from the constant.
     */
    public static boolean isBond(String dataSource) {
        return BOND.value.equals(dataSource);
    }

    public static boolean isIfm(String dataSource) {
        return IFM.value.equals(dataSource);
    }
}
