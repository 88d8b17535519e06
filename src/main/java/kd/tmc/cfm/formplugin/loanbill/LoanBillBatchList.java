/*
 * Drives batch interest payment or collection from the loan bill list. Before the
 * pushtointerestbill operation runs, the selected rows are reloaded from cfm_loanbill and checked,
 * and a failed check shows a notice and cancels the operation. After it succeeds, the qualifying
 * bills are serialized into a modal cfm_navigate_addnew form. When that form closes with return
 * data, a batch interest bill form, chosen by the list's form id, opens in a new tab, and closing
 * that tab refreshes the list. The two close callbacks are told apart by their action ids.
 */
package kd.tmc.cfm.formplugin.loanbill;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.cfm.common.enums.BatchIntViewInfoEnum;
import kd.tmc.cfm.common.enums.DrawTypeEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.RepaymentWayEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 放款单列表：批量付息/收息
 */
public class LoanBillBatchList extends AbstractTmcBillBaseList {
    /**
     * Fields read by the pre-check query. The dotted path pulls iscallint from the referenced
     * product factory in the same query, so no second lookup is needed for each bill.
     */
    private static final String LOAN_BILL_PROPS = String.join(",", "id", "datasource", "billstatus", "drawtype", "confirmstatus", "productfactory", "creditortype", String.join(".", "productfactory", "iscallint"), "repaymentway");

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base class handles every operation first, and only the pushtointerestbill key adds
        // the selection checks below.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals("pushtointerestbill", operateKey)) {
            checkPush2interestBill(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The follow-up form opens only when the operation succeeded, so a cancelled or failed
        // push never reaches getLoanBills.
        if (StringUtils.equals("pushtointerestbill", operateKey) && args.getOperationResult().isSuccess()) {
            // The source form id is used only to pick the party label in the plan-consistency
            // message.
            ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
            String srcFormId = parameter.getBillFormId();
            openIntBatchEdit(srcFormId);
        }
    }

    /**
     * Checks bills in query order and returns at the first failure. The repayment-way case is the
     * exception: it cancels without leaving the loop.
     */
    private void checkPush2interestBill(BeforeDoOperationEventArgs args) {
        IListView listview = (IListView) getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        // Selected primary keys are re-read from storage, so the checks use stored values rather
        // than the list's displayed columns.
        DynamicObjectCollection loanBillDos = QueryServiceHelper.query("cfm_loanbill", LOAN_BILL_PROPS, new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
        for (DynamicObject loanBillDO : loanBillDos) {
            // Message texts come from a resource object chosen by each bill's datasource, so a
            // notice is worded for the bill that failed.
            AbstractBizResource bizResource = new BizResourceFactory().getBizResource(loanBillDO.getString("datasource"));
            String billstatus = loanBillDO.getString("billstatus");
            String drawtype = loanBillDO.getString("drawtype");
            Long productFactory = loanBillDO.getLong("productfactory");
            // A bill with no product factory skips the iscallint check entirely.
            if(EmptyUtil.isNoEmpty(productFactory)){
                Boolean iscallint =  loanBillDO.getBoolean(String.join(".", "productfactory", "iscallint"));
                if(!iscallint){
                    getView().showTipNotification(bizResource.getProductIsCallint());
                    args.setCancel(true);
                    return;
                }
            }

            // Confirmation state is judged by the shared helper. A rejected bill cancels before
            // its bill status is examined.
            if (!CfmBillCommonHelper.pushOpConfirmStatusValid(loanBillDO)) {
                getView().showTipNotification(bizResource.getConfirmStatusError());
                args.setCancel(true);
                return;
            }
            // Only audited bills may be pushed, and even an audited bill is refused when its
            // drawtype is CLOSEOUT or DRAWING. Any non-audited bill falls to the else branch.
            if (StringUtils.equals(billstatus, BillStatusEnum.AUDIT.getValue())) {
                if (StringUtils.equals(drawtype, DrawTypeEnum.CLOSEOUT.getValue()) || StringUtils.equals(drawtype, DrawTypeEnum.DRAWING.getValue())) {
                    getView().showErrorNotification(bizResource.getLbLoanbillPushInterestBillError());
                    args.setCancel(true);
                    return;
                } else {
                    String repaymentWay = loanBillDO.getString("repaymentway");
                    // Bills repaid by debj, debx or dbdx are refused for batch interest, even when
                    // audited with an allowed drawtype.
                    List<String> repayWays = Lists.newArrayList(RepaymentWayEnum.debj.getValue(), RepaymentWayEnum.debx.getValue(), RepaymentWayEnum.dbdx.getValue());
                    if (repayWays.contains(repaymentWay)) {
                        getView().showErrorNotification(bizResource.getLbDedxPushInterestBillError());
                        args.setCancel(true);
                    }
                }
            } else {
                getView().showErrorNotification(bizResource.getLbPushInterestBillError());
                args.setCancel(true);
                return;
            }
        }
        // Reached only when no bill returned early. The creditor-type rule then looks at the whole
        // collection at once.
        checkBankLoan(args,loanBillDos);
    }

    //同时为结算中心或者不为结算中心
    private boolean checkBankLoan(BeforeDoOperationEventArgs args,DynamicObjectCollection loanBills) {
        // The creditor rule applies only when the bound bill form is cfm_loanbill_b_l. Other lists
        // skip it and return true.
        if (StringUtils.equals("cfm_loanbill_b_l",getFormId())){
            boolean isSettleCenterLoan = isAllSettleCenterLoan(loanBills);
            if (!isSettleCenterLoan(args, loanBills, isSettleCenterLoan)) return false;
        }
        return true;
    }


    private boolean isSettleCenterLoan(BeforeDoOperationEventArgs args, DynamicObjectCollection loanBills, boolean isSettleCenterLoan) {
        // Rejects a mixed selection: the first operand holds when some bill is not settlement
        // center, the second when some bill is. Example: types {settlement center, bank} give
        // allMatch false and noneMatch false, so it cancels. {bank, bank} passes because none
        // match. {settlement center, settlement center} passes because all match.
        if (!isSettleCenterLoan && !loanBills.stream().noneMatch(d -> StringUtils.equals(d.getString("creditortype"), CreditorTypeEnum.SETTLECENTER.getValue()))) {
            getView().showTipNotification(ResManager.loadKDString("债权人需同时为结算中心或非结算中心。", "LoanBillBatchList_1", "tmc-cfm-formplugin"));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    private static boolean isAllSettleCenterLoan(DynamicObjectCollection loanBills) {
        return loanBills.stream().allMatch(d -> StringUtils.equals(d.getString("creditortype"), CreditorTypeEnum.SETTLECENTER.getValue()));
    }

    private String getFormId(){
        // Returns the bill form id bound to the billlistap list control, not the id of the list
        // page itself.
        BillList billList = getControl("billlistap");
        return billList.getBillFormId();

    }


    protected void openIntBatchEdit(String srcFormId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setFormId("cfm_navigate_addnew");
        // Throws when no selected bill qualifies, so the modal never opens empty. The bills are
        // serialized against the ifm_loanbill entity type.
        DynamicObject[] loanBills = getLoanBills();
        String dJson = DynamicObjectSerializeUtil.serialize(loanBills, EntityMetadataCache.getDataEntityType("ifm_loanbill"));
        // A mismatch of pay-by-plan settings throws here, which aborts before any parameter is
        // shown.
        boolean isPayIntByPlan = isPayIntByPlan(loanBills, srcFormId);
        parameter.setCustomParam("loanbill", dJson);
        parameter.setCustomParam("loanInt", true);
        parameter.setCustomParam("fromLoanBill", true);
        // 是否按付息计划付息
        parameter.setCustomParam("isPayIntByPlan", isPayIntByPlan);
        configBatchIntViewParam(parameter);
        // This action id routes the modal's close to the first branch of closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BAKE_KEY_FILTER"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss sc = new StyleCss();
        sc.setHeight("340px");
        parameter.getOpenStyle().setInlineStyleCss(sc);
        getView().showForm(parameter);
    }


    private void configBatchIntViewParam(FormShowParameter parameter) {
        BillList billList = getControl("billlistap");
        String formId = billList.getBillFormId();
        // The list's bill form id, combined with the loan scenario, selects the target form id
        // that the navigation form receives.
        BatchIntViewInfoEnum batchIntViewInfo = BatchIntViewInfoEnum.getInfoEnum(formId, "loan");
        parameter.setCustomParam("formid", batchIntViewInfo.getFormId());
    }

    /**
     * Returns true only when every bill pays by plan and false when none does, and a mix throws.
     * Example: three bills of which one pays by plan give ids size 1, which is between 0 and 3, so
     * it throws. Zero of three returns false.
     */
    private boolean isPayIntByPlan(DynamicObject[] loanBills, String srcFormId) {
        List<Long> ids = new ArrayList<>(loanBills.length);
        for (DynamicObject loanBill : loanBills) {
            boolean isPayIntByPlan = CfmContractBillHelper.isPayIntByPlan(loanBill);
            if (isPayIntByPlan) {
                ids.add(loanBill.getLong("id"));
            }
        }
        if (ids.size() > 0 && ids.size() < loanBills.length) {
            String message = String.format(ResManager.loadKDString("所选单据%s组织的按付息计划付息的参数不一致，不能批量付息/收息。", "LoanBillBatchList_2", "tmc-cfm-formplugin"), getOrgName(srcFormId));
            throw new TmcBizException(TmcErrorCode.COMMON, message);
        }
        return ids.size() == loanBills.length;
    }

    private String getOrgName(String srcFormId) {
        // Picks the party label inserted into the mismatch message. Any other form id gets the
        // default label.
        switch (srcFormId) {
            case "cim_invest_loanbill":
                return ResManager.loadKDString("债权人", "LoanBillBatchList_3", "tmc-cfm-formplugin");
            case "cfm_loanbill_bond":
                return ResManager.loadKDString("发行人", "LoanBillBatchList_4", "tmc-cfm-formplugin");
            case "ifm_loanbill":
                return ResManager.loadKDString("借款单位", "LoanBillBatchList_5", "tmc-cfm-formplugin");
            default:
                return ResManager.loadKDString("借款人", "LoanBillBatchList_6", "tmc-cfm-formplugin");
        }
    }

    protected DynamicObject[] getLoanBills() {
        // Re-queries the selected ids through the repository's pay-interest lookup, which can
        // return fewer bills than were selected. Only an empty result is rejected, with a message
        // naming the states that qualify.
        DynamicObject[] loanBills = LoanBillRepository.getLoanBillsByPayInt(getSelectedIdList().toArray());
        if (loanBills.length <= 0) {
            String message = ResManager.loadKDString("已放款或已部分收回或已还清的放款单可以操作结息。", "LoanBillBatchList_0", "tmc-cfm-formplugin");
            throw new TmcBizException(TmcErrorCode.COMMON, message);
        } else {
            return loanBills;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Opens the batch interest bill only when the navigation form returned data. Closing that
        // form without data does nothing.
        if (StringUtils.equals("CLOSE_BAKE_KEY_FILTER", evt.getActionId()) && null != evt.getReturnData()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setStatus(OperationStatus.ADDNEW);
            initShowParameter(parameter);
            // The navigation form's return data is handed on unchanged as navparam.
            parameter.setCustomParam("navparam", evt.getReturnData());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCloseCallBack(new CloseCallBack(this, "CLOSE_BAKE_KEY_EXIST"));
            getView().showForm(parameter);
        } else if (StringUtils.equals("CLOSE_BAKE_KEY_EXIST", evt.getActionId())) {
            BillList billList = getControl("billlistap");
            billList.refresh();
        }
    }

    private void initShowParameter(FormShowParameter parameter) {
        // Each known list form id maps to its batch interest bill form, and the same id is also
        // stored as the formid custom param. Other ids leave the parameter unchanged.
        String formId = CfmBillCommonHelper.getFormIdByShowParameter(getView());
        switch (formId) {
            case "cfm_loanbill_b_l":
                parameter.setFormId("cfm_intbill_batch_b");
                parameter.setCustomParam("formid", "cfm_intbill_batch_b");
                break;
            case "cfm_loanbill_e_l":
                parameter.setFormId("cfm_intbill_batch_e");
                parameter.setCustomParam("formid", "cfm_intbill_batch_e");
                break;
            case "cim_invest_loanbill":
                parameter.setFormId("cfm_intbill_batch_invest");
                parameter.setCustomParam("formid", "cfm_intbill_batch_invest");
                break;
            case "cfm_loanbill_bond":
                parameter.setFormId("cfm_intbill_batch_bond");
                parameter.setCustomParam("formid", "cfm_intbill_batch_bond");
                break;
            case "ifm_loanbill":
                parameter.setFormId("ifm_intbill_batch_loan");
                parameter.setCustomParam("formid", "ifm_intbill_batch_loan");
                break;

            default:
                break;
        }
    }

}
