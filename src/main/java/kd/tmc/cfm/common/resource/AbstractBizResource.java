/*
 * Builds localized error messages for interest and repayment checks. It fills in the loan bill or
 * repayment bill name handed to the constructor. Each getter loads a fixed message by its key from
 * the tmc-cfm-common project. The two names are the only state and are set once.
 */
package kd.tmc.cfm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * Messages of the financing bills. The loan and repayment bills are named differently per data
 * source (a loan, an investment, a bond issue, a settle-center loan), see BizResourceFactory.
 */
public abstract class AbstractBizResource {

    private static final String PROJECT = "tmc-cfm-common";

    private final String loanBillName;

    private final String repaymentName;

    /**
     * Both names are fixed per instance, so one object words every message for a single data
     * source.
     */
    protected AbstractBizResource(String loanBillName, String repaymentName) {
        this.loanBillName = loanBillName;
        this.repaymentName = repaymentName;
    }

    public String getProductIsCallint() {
        return ResManager.loadKDString("%s的融资品种不计息，不能结息。", "AbstractBizResource_0", PROJECT, loanBillName);
    }

    public String getConfirmStatusError() {
        return ResManager.loadKDString("%s未确认，不能结息。", "AbstractBizResource_1", PROJECT, loanBillName);
    }

    public String getLbLoanbillPushInterestBillError() {
        return ResManager.loadKDString("已结清或未放款完成的%s不能结息。", "AbstractBizResource_2", PROJECT, loanBillName);
    }

    public String getLbDedxPushInterestBillError() {
        return ResManager.loadKDString("还款方式为等额本金、等额本息或等本等息的%s不能批量结息。", "AbstractBizResource_3", PROJECT, loanBillName);
    }

    public String getLbPushInterestBillError() {
        return ResManager.loadKDString("只有已审核的%s可以结息。", "AbstractBizResource_4", PROJECT, loanBillName);
    }

    /**
     * This getter and getIbDatasourcediff take no name, so they read the same for every data
     * source.
     */
    public String getLbBatcherror() {
        return ResManager.loadKDString("只能选择一条数据进行操作。", "AbstractBizResource_5", PROJECT);
    }

    public String getIbDatasourcediff() {
        return ResManager.loadKDString("所选利息单的数据来源不同，请选择同一来源的利息单。", "AbstractBizResource_6", PROJECT);
    }

    /**
     * This getter fills in the repayment name, while the message getters before it use the loan
     * bill name.
     */
    public String getIbThoesnotrepaymentStyle() {
        return ResManager.loadKDString("所选利息单没有关联的%s。", "AbstractBizResource_7", PROJECT, repaymentName);
    }
}
