/*
 * Maps each loan bill list, by list form id and business type, to the batch interest form that
 * serves it. It also carries the loan type and data source values that form works with, and the
 * add-new navigation form to open. getInfoEnum finds a view from the list side and
 * getInfoEnumByFormId from the batch form side. Both scan the constants in declaration order and
 * return the first match. Callers then read plain strings through the getters.
 */
package kd.tmc.cfm.common.enums;

/**
 * 批量利息单视图信息：借款单列表、批量利息单界面、借款类型、数据来源与新增导航界面的对应关系
 */
public enum BatchIntViewInfoEnum {
    /**
     * Every constant carries business type "loan", so getInfoEnum in effect matches on the list
     * form id. Each formId differs, so getInfoEnumByFormId finds at most one constant.
     */
    CFM_LOAN("cfm_loanbill_b_l", "loan", "cfm_intbill_batch_b", LoanTypeEnum.LOAN, DataSourceEnum.CFM, "cfm_navigate_addnew"),
    CFM_EC("cfm_loanbill_e_l", "loan", "cfm_intbill_batch_e", LoanTypeEnum.LINKLEND, DataSourceEnum.CFM, "cfm_navigate_addnew"),
    INVEST("cim_invest_loanbill", "loan", "cfm_intbill_batch_invest", LoanTypeEnum.INVEST, DataSourceEnum.INVEST, "cfm_navigate_addnew"),
    BOND("cfm_loanbill_bond", "loan", "cfm_intbill_batch_bond", LoanTypeEnum.BOND, DataSourceEnum.BOND, "cfm_navigate_addnew"),
    /**
     * Only the settlement-center view opens ifm_navigate_addnew; the other four share
     * cfm_navigate_addnew.
     */
    IFM_LOAN("ifm_loanbill", "loan", "ifm_intbill_batch_loan", LoanTypeEnum.IFM, DataSourceEnum.IFM, "ifm_navigate_addnew");

    private final String listFormId;
    private final String bizType;
    private final String formId;
    private final LoanTypeEnum loanType;
    private final DataSourceEnum dataSource;
    private final String navFormId;

    BatchIntViewInfoEnum(String listFormId, String bizType, String formId, LoanTypeEnum loanType, DataSourceEnum dataSource, String navFormId) {
        this.listFormId = listFormId;
        this.bizType = bizType;
        this.formId = formId;
        this.loanType = loanType;
        this.dataSource = dataSource;
        this.navFormId = navFormId;
    }

    /**
     * The view of a loan bill list, or null for a list without a batch interest form.
     */
    public static BatchIntViewInfoEnum getInfoEnum(String listFormId, String bizType) {
        for (BatchIntViewInfoEnum value : values()) {
            // equals is called on the constant's field, so a null listFormId or bizType argument
            // just fails to match and the method ends with null.
            if (value.listFormId.equals(listFormId) && value.bizType.equals(bizType)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The view of a batch interest form. The batch entity's own id stands for the bank loan view,
     * as BatchEntryAddNewHelper.getFormId maps it; any other unknown id gives null.
     */
    public static BatchIntViewInfoEnum getInfoEnumByFormId(String formId) {
        // This check comes before the loop because no constant has this formId, so the scan alone
        // would return null.
        if ("cfm_intbill_batch_loan".equals(formId)) {
            return CFM_LOAN;
        }
        for (BatchIntViewInfoEnum value : values()) {
            if (value.formId.equals(formId)) {
                return value;
            }
        }
        return null;
    }

    public String getFormId() {
        return formId;
    }

    /**
     * Returns the loan type's string value, e.g. "ec" for CFM_EC, not the LoanTypeEnum constant.
     */
    public String getLoanType() {
        return loanType.getValue();
    }

    /**
     * Returns the data source's string value, e.g. "invest" for INVEST.
     */
    public String getDataSource() {
        return dataSource.getValue();
    }

    public String getNavFormId() {
        return navFormId;
    }
}
