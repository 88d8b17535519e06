package kd.tmc.cfm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;

/**
 * 借款合同/借款单辅助类
 */
public class CfmContractBillHelper {

    /**
     * 是否按付息计划付息：借款主体组织的应用参数，债券取 bdim002，其余取 cfm012。
     * Linked lending and settlement-center loans are read under the borrowing org (creditorg),
     * every other loan under org, as the navigation dialog filters them. A loan without that org
     * gives false.
     */
    public static boolean isPayIntByPlan(DynamicObject loanBill) {
        String dataSource = loanBill.getString("datasource");
        String loanType = loanBill.containsProperty("loantype") ? loanBill.getString("loantype") : "";
        boolean isEcOrIfm = DataSourceEnum.isIfm(dataSource) || LoanTypeEnum.isLinklend(loanType) || LoanTypeEnum.isIfm(loanType);
        DynamicObject org = loanBill.getDynamicObject(isEcOrIfm ? "creditorg" : "org");
        if (org == null) {
            return false;
        }
        Long orgId = (Long) org.getPkValue();
        if (DataSourceEnum.isBond(dataSource)) {
            return CfmSysParamHelper.getAppBoolParameter(TmcAppEnum.BOND.getId(), orgId, "bdim002");
        }
        return CfmSysParamHelper.getAppBoolParameter(TmcAppEnum.CFM.getId(), orgId, "cfm012");
    }
}
