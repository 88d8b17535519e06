/*
 * Chooses the loan bill and repayment bill names for a data source and wraps them in an anonymous
 * AbstractBizResource. Each call loads the names again and returns a new object.
 */
package kd.tmc.cfm.common.resource;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cfm.common.enums.DataSourceEnum;

/**
 * Gives the messages worded for a data source; an empty or unknown one gets the loan wording.
 */
public class BizResourceFactory {

    private static final String PROJECT = "tmc-cfm-common";

    public AbstractBizResource getBizResource(String datasource) {
        String loanBillName;
        String repaymentName;
        // The tests run bond, invest, then settlement center. Null matches none of them and falls
        // to the loan names, since each test compares from the constant.
        if (DataSourceEnum.isBond(datasource)) {
            loanBillName = ResManager.loadKDString("债券发行单", "BizResourceFactory_0", PROJECT);
            repaymentName = ResManager.loadKDString("兑付单", "BizResourceFactory_1", PROJECT);
        } else if (DataSourceEnum.INVEST.getValue().equals(datasource)) {
            loanBillName = ResManager.loadKDString("投资单", "BizResourceFactory_2", PROJECT);
            repaymentName = ResManager.loadKDString("收回单", "BizResourceFactory_3", PROJECT);
        } else if (DataSourceEnum.isIfm(datasource)) {
            loanBillName = ResManager.loadKDString("放款单", "BizResourceFactory_4", PROJECT);
            repaymentName = ResManager.loadKDString("收款单", "BizResourceFactory_5", PROJECT);
        } else {
            loanBillName = ResManager.loadKDString("提款单", "BizResourceFactory_6", PROJECT);
            repaymentName = ResManager.loadKDString("还款单", "BizResourceFactory_7", PROJECT);
        }
        // The empty braces make an anonymous subclass, which is needed because AbstractBizResource
        // is abstract.
        return new AbstractBizResource(loanBillName, repaymentName) {
        };
    }
}
