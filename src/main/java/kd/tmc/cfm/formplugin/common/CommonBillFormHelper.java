package kd.tmc.cfm.formplugin.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.DataSourceEnum;

/**
 * Form ids of the financing bills.
 */
public class CommonBillFormHelper {

    /**
     * The repayment bills of every data source are kept in cfm_repaymentbill; the form that shows
     * one follows its data source. An unknown id gets the loan repayment form.
     */
    public static String getRepaymentFormId(IFormView view, Long repaymentId) {
        DynamicObject repayment = QueryServiceHelper.queryOne("cfm_repaymentbill", "id,datasource",
                new QFilter[]{new QFilter("id", "=", repaymentId)});
        String datasource = repayment == null ? "" : repayment.getString("datasource");
        if (DataSourceEnum.isBond(datasource)) {
            return "cfm_repaymentbill_bond";
        } else if (DataSourceEnum.INVEST.getValue().equals(datasource)) {
            return "cim_invest_repaybill";
        } else if (DataSourceEnum.isIfm(datasource)) {
            return "ifm_repaymentbill";
        }
        return "cfm_repaymentbill";
    }
}
