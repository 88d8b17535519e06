/*
 * Supplies the batch interest-bill entry screen's hooks for regular settlement, where isPreInt
 * returns false, and chooses loans in one of two modes set by the "payplan" field. In plan mode,
 * loans are picked by an interest_entry.interesdate between startdate and enddate and an
 * unexecuted entry state. In the other mode, each loan's last interest, payment and repayment
 * dates are compared with endintdate. addExclusiveFilter builds the loan filter, then narrows it
 * to organizations whose interest parameter matches the mode. propertyChanged and afterBindData
 * keep the visible date controls in step with the mode.
 */
package kd.tmc.cfm.formplugin.interestbill.batch;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.CfmSysParamHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 批量利息单 视图插件
 */
public class IntNavAddNewPlugin extends AbstractNavAddNewPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (StringUtils.equals(propName, "payplan")) {
            // Clears loanbill each time payplan changes, so a loan picked under the previous mode
            // is not kept.
            getModel().setValue("loanbill", null);
            Object newValue = e.getChangeSet()[0].getNewValue();
            // The unboxing cast needs a non-null boolean; a null new value would throw
            // NullPointerException.
            boolean isPayIntByPlan = (boolean) newValue;
            if (isPayIntByPlan) {
                // In plan mode both ends of the range default to today.
                getModel().setValue("startdate", DateUtils.getCurrentDate());
                getModel().setValue("enddate", DateUtils.getCurrentDate());
            }
            // Plan mode shows the date range and hides endintdate; the other mode does the
            // reverse.
            getView().setVisible(isPayIntByPlan, "payintdaterange");
            getView().setVisible(!isPayIntByPlan, "endintdate");
        }
    }

    @Override
    public boolean isPreInt() {
        return false;
    }

    @Override
    public boolean isPayIntByPlan() {
        return (boolean) getModel().getValue("payplan");
    }

    @Override
    public Date getStartDate(DynamicObject loanBill) {
        // Interest resumes the day after the last interest end date, e.g. an endinstdate of 31
        // March gives 1 April; a loan never settled starts from its startintdate.
        Date beginDate = loanBill.getDate("endinstdate");
        if (EmptyUtil.isNoEmpty(beginDate)) {
            beginDate = DateUtils.getNextDay(beginDate, 1);
        } else {
            beginDate = loanBill.getDate("startintdate");
        }
        return beginDate;
    }

    @Override
    public String getNonIntDataTip() {
        return ResManager.loadKDString("没有可结息的数据。", "IntNavAddNewPlugin_3", "tmc-cfm-formplugin");
    }

    @Override
    public String getExistOnWayDataTip(String loanNum, String batchNums) {
        return ResManager.loadKDString("%1$s存在正在处理的批量利息单:%2$s，请先完成后再操作。", "IntNavAddNewPlugin_6", "tmc-cfm-formplugin", loanNum, batchNums);
    }

    @Override
    public String getEndIntDateTip() {
        return ResManager.loadKDString("计息日期应大于等于最近还款日。", "IntNavAddNewPlugin_5", "tmc-cfm-formplugin");
    }

    @Override
    public void addExclusiveFilter(QFilter qfilter) {
        boolean isPayIntByPlan = (boolean) getModel().getValue("payplan");
        if (isPayIntByPlan) {
            Date startDate = (Date) getModel().getValue("startdate");
            Date endDate = (Date) getModel().getValue("enddate");
            if (EmptyUtil.isNoEmpty(startDate)) {
                // Both range bounds are inclusive.
                qfilter.and("interest_entry.interesdate", ">=", DateUtils.getDataFormat(startDate, true));
            }
            if (EmptyUtil.isNoEmpty(endDate)) {
                qfilter.and("interest_entry.interesdate", "<=", DateUtils.getDataFormat(endDate, false));
            }
            //利息单明细.结束状态为未执行才允许执行当期利息单
            qfilter.and("interest_entry.intstate", "=", "0");
        } else {
            Date endIntDate = (Date) getModel().getValue("endintdate");
            // A settled loan qualifies only if its last interest end is strictly before
            // endIntDate, and an unsettled one if its interest starts on or before it; with
            // endIntDate 30 June, endinstdate 31 May passes and 30 June does not.
            qfilter.and(QFilter.isNotNull("endinstdate")
                        .and(new QFilter("endinstdate", "<", endIntDate))
                        .or(QFilter.isNull("endinstdate")
                            .and(new QFilter("startintdate", "<=", endIntDate))
                        )
            );
            // A last interest payment on endIntDate excludes the loan, while a repayment on that
            // same day still passes.
            qfilter.and(QFilter.isNull("lastpayinstdate").or(QFilter.isNotNull("lastpayinstdate").and(new QFilter("lastpayinstdate", "<", endIntDate))));
            qfilter.and(QFilter.isNull("lastrepaydate").or(QFilter.isNotNull("lastrepaydate").and(new QFilter("lastrepaydate", "<=", endIntDate))));
        }
        // Loans listed in the "loanIds" show parameter are left out of the result.
        Object loanIds = getView().getFormShowParameter().getCustomParams().get("loanIds");
        if (EmptyUtil.isNoEmpty(loanIds)) {
            qfilter.and("id", "not in", loanIds);
        }
        // Applies in both modes: only loans with drawtype drawed, partpayment or allpayment.
        qfilter.and(new QFilter("drawtype", "in", Arrays.asList("drawed", "partpayment", "allpayment")));
        // 递推利息时，根据对应组织所启用的利息计提方式参数筛选合同
        this.addQfilterByIsPayIntByPlan(qfilter, isPayIntByPlan);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParam = getView().getFormShowParameter().getCustomParams();
        // Opened from a loan bill, the organization and contract fields are hidden and the mode
        // comes from the isPayIntByPlan parameter.
        if (customParam.containsKey("fromLoanBill")) {
            getView().setVisible(false, "company", "settlecenterloan", "currency", "contractbill", "contractnum", "settlecenter", "payintdaterange");
            if (customParam.containsKey("isPayIntByPlan")) {
                boolean isPayIntByPlan = (boolean) customParam.get("isPayIntByPlan");
                // Set without a change event, so propertyChanged does not clear loanbill or reset
                // the dates.
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "payplan", isPayIntByPlan);
                getView().setVisible(!isPayIntByPlan, "endintdate");
            }
        } else {
            boolean isPayIntByPlan = (boolean) getModel().getValue("payplan");
            // Otherwise visibility follows the model's stored payplan value.
            getView().setVisible(isPayIntByPlan, "payintdaterange");
        }
    }

    /**
     * Runs the filter built so far against ifm_loanbill, gathers the distinct main organizations
     * and appends an "in" condition on them, using the left list of the parameter pair in plan
     * mode and the right list otherwise.
     */
    private void addQfilterByIsPayIntByPlan(QFilter qfilter, boolean isPayIntByPlan) {
        String loanType = this.getBatchIntViewInfo().getLoanType();
        // 获取主体组织字段，联动贷款和交易系统数据使用借款组织
        boolean isEcOrIfm = LoanTypeEnum.isLinklend(loanType) || LoanTypeEnum.isIfm(loanType);
        String mainOrgFeild = isEcOrIfm ? "creditorg" : "org";
        DynamicObjectCollection loanBills = QueryServiceHelper.query("ifm_loanbill", mainOrgFeild + ", datasource", qfilter.toArray());
        // No matching loans leaves the filter unchanged.
        if (loanBills.size() == 0) return;
        Set<Long> orgIds = loanBills.stream().map(d -> d.getLong(mainOrgFeild)).collect(Collectors.toSet());
        List<Long> orgList = orgIds.stream().collect(Collectors.toList());
        // Only the first row's data source picks between bond parameter bdim002 and parameter
        // cfm012, so every organization in the batch is checked against that one parameter.
        String dataSource = loanBills.get(0).getString("datasource");
        Pair<List<Long>, List<Long>> orgs;
        if (DataSourceEnum.isBond(dataSource)) {
            orgs = CfmSysParamHelper.getAppBoolParameterBatch(TmcAppEnum.BOND.getId(), "bdim002", orgList);
        } else {
            orgs = CfmSysParamHelper.getAppBoolParameterBatch(TmcAppEnum.CFM.getId(), "cfm012", orgList);
        }
        qfilter.and(new QFilter(mainOrgFeild, "in", isPayIntByPlan ? orgs.getLeft() : orgs.getRight()));
    }
}
