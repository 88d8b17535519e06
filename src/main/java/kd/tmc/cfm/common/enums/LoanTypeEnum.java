/*
 * Names the loan types by their stored string values and tests for three of them that also accept
 * null.
 */
package kd.tmc.cfm.common.enums;

/**
 * 借款类型
 */
public enum LoanTypeEnum {
    LOAN("loan"),
    /**
     * The stored value is the short code "sl", not the constant's name, so compare through
     * getValue or isBanksLoan.
     */
    BANKSLOAN("sl"),
    ENTRUSTLOAN("entrust"),
    LINKLEND("ec"),
    FINLEASE("finlease"),
    BOND("bond"),
    INVEST("invest"),
    IFM("ifm");

    private final String value;

    LoanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 银团贷款
     */
    public static boolean isBanksLoan(String loanType) {
        return BANKSLOAN.value.equals(loanType);
    }

    /**
     * 联动借贷（企业借款）
     */
    public static boolean isLinklend(String loanType) {
        return LINKLEND.value.equals(loanType);
    }

    /**
     * 结算中心（内部金融）借款
     */
    public static boolean isIfm(String loanType) {
        return IFM.value.equals(loanType);
    }
}
