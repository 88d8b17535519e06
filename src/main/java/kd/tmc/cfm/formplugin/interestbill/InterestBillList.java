/*
 * Configures the interest bill list: it limits which rows appear, fills filter defaults from a
 * serialized "filter" parameter and hides the toolbar and filter panel when the "isshowtoolbarap"
 * parameter is "no". It also drives write-off, reverse write-off, payment-account changes and
 * tracing to repayment bills. Write-off is split across calls: beforeDoOperation cancels the
 * platform operation and opens a modal form, then closedCallBack runs the real "writeoff"
 * operation with that form's returned data. Reverse write-off adds a confirm step:
 * beforeDoOperation asks, confirmCallBack opens the form, and closedCallBack runs "unwriteoff".
 * Each step reads the list's current selection again rather than keeping it in a field.
 */
package kd.tmc.cfm.formplugin.interestbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.constant.CfmBizConstant;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.IfmBizDealHelper;
import kd.tmc.cfm.common.helper.IntBillWriteOffHelper;
import kd.tmc.cfm.common.resource.AbstractBizResource;
import kd.tmc.cfm.common.resource.BizResourceFactory;
import kd.tmc.cfm.formplugin.common.CfmPush2PayFormOrListHelper;
import kd.tmc.cfm.formplugin.common.CommonBillFormHelper;
import kd.tmc.cfm.formplugin.helper.CfmFormHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 利息单列表插件
 */
public class InterestBillList extends AbstractTmcListPlugin {

    public void initialize() {
        super.initialize();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String isShowToolBarAp = (String) formShowParameter.getCustomParam("isshowtoolbarap");
        // The null check comes first, so a missing parameter leaves both panels visible; only the
        // exact, case-sensitive value "no" hides them.
        if (null != isShowToolBarAp && isShowToolBarAp.equals("no")) {
            this.getView().setVisible(false, "filtercontainerap");
            this.getView().setVisible(false, "toolbarap");
        }
        this.addItemClickListeners("tblwriteoff");
        this.addClickListeners("tblwriteoff");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        CfmBillCommonHelper.PreOpenPageDeal(e, true);
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
        //取默认过滤项为日期的，查询范围的日期值为空
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // If the list has no "bizdate" common filter column, the method returns here, so the
        // serialized "filter" parameter below is applied only on lists that have that column.
        CommonFilterColumn bizDateFilterCol = (CommonFilterColumn) filterColumnList.stream().filter(filterCol -> StringUtils.equals(filterCol.getFieldName(), "bizdate")).findFirst().orElse(null);
        if (bizDateFilterCol == null) {
            return;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String isShowToolBarAp = (String) formShowParameter.getCustomParam("isshowtoolbarap");
        if (null != isShowToolBarAp && isShowToolBarAp.equals("no")) {
            // With the toolbar hidden, the date range default is cleared so the list is not
            // narrowed by a default date the user cannot see or change.
            bizDateFilterCol.setDefaultValue(null);
        }
        // The parameter is a serialized QFilter, and only its top-level property, compare operator
        // and value are read.
        Object param = formShowParameter.getCustomParam("filter");
        if (null != param) {
            QFilter qfilter = QFilter.fromSerializedString(param.toString());
            String property = qfilter.getProperty();
            Object value = qfilter.getValue();
            String cp = qfilter.getCP();
            List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for (FilterColumn filterColumn : filterColumns) {
                CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
                // The column matching the filter property gets the passed value as its default,
                // and every other column, bizdate included, has its default cleared, so the passed
                // filter replaces all defaults. Example: "loantype in [x, y]" sets loantype's
                // defaults to [x, y] and clears the rest.
                if (commonFilter.getFieldName().equals(property)) {
                    if (StringUtils.equals("in", cp) && value != null) {
                        // For an "in" compare the value must be a String array, because it is cast
                        // directly before being copied into a mutable list.
                        List<Object> values = new ArrayList<>(Arrays.asList((String[]) value));
                        commonFilter.setDefaultValues(values);
                    } else {
                        // Other compares set a single default, and a null value becomes an empty
                        // string.
                        commonFilter.setDefaultValue(value == null ? "" : value.toString());
                    }
                } else {
                    commonFilter.setDefaultValue(null);
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {

        FormShowParameter parameter = this.getView().getFormShowParameter();

        //过滤从融资业务传递过来的信息
        List<QFilter> qFilters = e.getQFilters();
        // biztype is a comma-separated list of loan types. For example "a,b" becomes loantype in
        // {"a","b"}, and a null or empty value adds no loan type restriction.
        String bizType = (String) parameter.getCustomParam("biztype");
        if (EmptyUtil.isNoEmpty(bizType)) {
            qFilters.add(new QFilter("loantype", "in", bizType.split(",")));
        }
        // Rows whose settlestatus is "hide" are never listed, whatever else is passed in.
        qFilters.add(new QFilter("settlestatus", "!=", "hide"));

        //过滤/取消融资明细推送计息
        QFilter intBillIdFilter = getIntBillIdFilter();
        // A null filter means no batch-loan bill references any interest bill, so nothing extra is
        // excluded.
        if (intBillIdFilter != null) {
            qFilters.add(intBillIdFilter);
        }

        //填息单（借入）、付息单（借出）只显示自己的，不显示结算中心的付息
        String formId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        // The settle center exclusion applies only to the cfm_interestbill_b list, and only when
        // the helper reports the CFM app as not related.
        if (Objects.equals(formId, "cfm_interestbill_b") && !CfmBillCommonHelper.isRelateAppSet(TmcAppEnum.CFM.getValue())) {
            qFilters.add(new QFilter("creditortype", "!=", CreditorTypeEnum.SETTLECENTER.getValue()));
        }

        //过滤融资租赁的利息单
        qFilters.add(new QFilter("loantype", "!=", LoanTypeEnum.FINLEASE.getValue()));
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Copies biztype onto the bill form being opened, so the bill sees the same business type
        // the list was opened with.
        if (parameter.getCustomParams().containsKey("biztype")) {
            String bizType = (String) parameter.getCustomParam("biztype");
            e.getParameter().getCustomParams().put("biztype", bizType);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // This push-to-pay check runs for every operation before the operation-specific handling
        // below.
        CfmPush2PayFormOrListHelper.listPush2PayForwardValid(args, this.getView());

        switch (operateKey) {
            case "pushbizdealbill":  // 推送结算中心前校验
                validatePush2SettleCenter(args);
                break;
            case "writeoff": //冲销
                List<Long> ids = this.getSelectedIdList();
                // With no selection, or if the helper rejects the bills, no form opens, but the
                // operation is still cancelled below. The actual write-off runs later in
                // closedCallBack.
                if (ids.size() > 0 && IntBillWriteOffHelper.verifyCanWriteOff(this.getView(), ids)) {
                    FormShowParameter showParameter = new FormShowParameter();
                    //bdim应用使用债券的冲销单据
                    String appid = getView().getFormShowParameter().getAppId();
                    showParameter.setFormId("cfm_interestbill_writeoff");
                    // The bdim app uses the bond write-off form, and every other app uses the
                    // default one.
                    if ("bdim".equals(appid)) {
                        showParameter.setFormId("cfm_intbill_writeoff_bond");
                    }
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setStatus(OperationStatus.ADDNEW);
                    // The selected ids and the "writeoff" mode go to the form, and the "writeoff"
                    // action id sends its close event to closedCallBack.
                    showParameter.setCustomParam(CfmBizConstant.INTBILLIDS, ids);
                    showParameter.setCustomParam(CfmBizConstant.BIZ_WRITEOFF, "writeoff");
                    showParameter.setCloseCallBack(new CloseCallBack(this, "writeoff"));
                    this.getView().showForm(showParameter);
                }
                args.setCancel(true);
                break;
            case "unwriteoff": //反冲销
                List<Long> unWriteOffIds = this.getSelectedIdList();
                if (unWriteOffIds.size() > 0 && IntBillWriteOffHelper.verifyCanUnWriteOff(this.getView(), unWriteOffIds)) {
                    // The answer comes back to confirmCallBack under the callback id "unwriteoff".
                    this.getView().showConfirm(ResManager.loadKDString("反冲销将对该冲销批次的利息单全部进行反冲销操作，是否继续？",
                            "InterestBillList_0", "tmc-cfm-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("unwriteoff"));
                }
                // Always cancelled, because the reverse write-off runs only after the confirm and
                // form steps.
                args.setCancel(true);
                break;
            case "modifyinterestaccount":
                validInterestAccountOp(args);
                break;
        }
    }

    /**
     * Allows the payment account change only when exactly one row is selected and that bill is
     * audited with no payment bill number. Zero or two rows give the batch error, and an audited
     * bill that already has payment bill number "X" gets the tip, and the operation is cancelled.
     */
    private void validInterestAccountOp(BeforeDoOperationEventArgs args) {
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        if (selectedRows.getPrimaryKeyValues().length != 1) {
            this.getView().showErrorNotification(new BizResourceFactory().getBizResource("").getLbBatcherror());
            args.setCancel(true);
        } else {
            // Only the fields needed for the check are loaded from cfm_interestbill.
            DynamicObject interestBillDO = TmcDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(),
                    "cfm_interestbill", "billstatus,instbillctg,paybill.number");
            String billStatus = interestBillDO.getString("billstatus");
            String payBillNumber = interestBillDO.getString("paybill.number");
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus) || !EmptyUtil.isEmpty(payBillNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("已经审核、且未生成付款单的付息单，可以使用此功能，对付息账号进行更新。",
                        "InterestBillList_3", "tmc-cfm-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (operateKey) {
            case "trackrepayment":
                // Each follow-up action runs only when the operation returned a successful result.
                if (operationResult != null && operationResult.isSuccess()) {
                    track2RepaymentBill();
                }
                break;
            case "modifyinterestaccount":
                if (operationResult != null && operationResult.isSuccess()) {
                    modifyInterestAccountShowForm();
                }
                break;
            case "pushandsave2pay":
                if (operationResult != null && operationResult.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
        }
    }

    /**
     * Opens cfm_interestaccount as a modal for the first selected row, passing its key and this
     * list's bill form id. It relies on validInterestAccountOp having allowed the operation only
     * with a single selected row.
     */
    private void modifyInterestAccountShowForm() {
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        BillShowParameter param = new BillShowParameter();
        param.setCustomParam("pkId", selectedRows.get(0).getPrimaryKeyValue());
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        param.setCustomParam("billFormId", listShowParameter.getBillFormId());
        param.setFormId("cfm_interestaccount");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The bill status is VIEW while the form status is EDIT.
        param.setBillStatus(BillOperationStatus.VIEW);
        param.setStatus(OperationStatus.EDIT);
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The write-off form's return data must be a map holding INTBILLIDS as JSON list text,
        // plus PREINTBILLIDS and writeoffamt. The ids written off come from that map, not from the
        // list selection.
        if ("writeoff".equals(evt.getActionId()) && EmptyUtil.isNoEmpty(evt.getReturnData())) {
            Map returnVal = (Map) evt.getReturnData();
            OperateOption operate = OperateOption.create();
            List<Long> intBillIds = JSON.parseObject(returnVal.get(CfmBizConstant.INTBILLIDS).toString(), List.class);
            operate.setVariableValue(CfmBizConstant.PREINTBILLIDS, returnVal.get(CfmBizConstant.PREINTBILLIDS).toString());
            // writeoffamt is passed to the operation as JSON text.
            operate.setVariableValue("writeoffamt", JSON.toJSONString(returnVal.get("writeoffamt")));
            // Runs the "writeoff" operation on the list's entity. The list is refreshed and
            // success is shown only when the result is successful.
            OperationResult result = TmcOperateServiceHelper.execOperate("writeoff", this.getDataEntityName(), intBillIds.toArray(), operate);
            if (result != null && result.isSuccess()) {
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("冲销成功。", "InterestBillList_1", "tmc-cfm-formplugin"));
            }
        } else if ("unwriteoff".equals(evt.getActionId()) && EmptyUtil.isNoEmpty(evt.getReturnData())) {
            // Reverse write-off uses the ids currently selected in the list, and the returned data
            // only has to be non-empty.
            List ids = this.getSelectedIdList();
            OperationResult result = TmcOperateServiceHelper.execOperate("unwriteoff", this.getDataEntityName(), ids.toArray(), OperateOption.create());
            if (result != null && result.isSuccess()) {
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("反冲销成功。", "InterestBillList_2", "tmc-cfm-formplugin"));
            }
        }
    }

    /**
     * Only a Yes answer with a non-empty selection opens the form in "unwriteoff" mode, and a No
     * answer or an empty selection does nothing.
     */
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        List ids = this.getSelectedIdList();
        if (ids.size() > 0 && "unwriteoff".equals(evt.getCallBackId())) {
            if (evt.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("cfm_interestbill_writeoff");
                //bdim应用使用债券的冲销单据
                String appid = getView().getFormShowParameter().getAppId();
                // Uses the same app-based form choice as the write-off path.
                if ("bdim".equals(appid)) {
                    showParameter.setFormId("cfm_intbill_writeoff_bond");
                }
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.ADDNEW);
                showParameter.setCustomParam(CfmBizConstant.INTBILLIDS, ids);
                showParameter.setCustomParam(CfmBizConstant.BIZ_WRITEOFF, "unwriteoff");
                showParameter.setCloseCallBack(new CloseCallBack(this, "unwriteoff"));
                this.getView().showForm(showParameter);
            }
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // Only the payment bill number link is handled, and other link fields do nothing here.
        switch (fieldName) {
            case "paybill_number":
                CfmFormHelper.showPayBillList(args, this.getView());
                break;
        }
    }

    /**
     * Traces the selected interest bills to their repayment bills. The bills must share one data
     * source and have at least one nonzero repayment id. One distinct repayment opens that bill in
     * a new tab, and several open a filtered repayment list.
     */
    private void track2RepaymentBill() {

        BillList billList = this.getControl("billlistap");

        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            return;
        }

        List<Long> billIds = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            Object pkValue = row.getPrimaryKeyValue();
            // Primary keys are cast to Long, so this list's keys must be Long values.
            billIds.add((Long) pkValue);
        }
        DynamicObject[] interestBills = TmcDataServiceHelper.load("cfm_interestbill", "id,repaymentid,datasource",
                new QFilter[]{new QFilter("id", "in", billIds)});
        Set<Object> pks = new HashSet<>(10);
        Set<String> datasourceKinds = new HashSet<>(10);
        if (interestBills.length > 0) {
            String datasource;
            for (DynamicObject interestBill : interestBills) {
                datasource = interestBill.getString("datasource");
                datasourceKinds.add(datasource);
                long repaymentId = interestBill.getLong("repaymentid");
                // A repayment id of zero means no linked repayment, so it is skipped. Example:
                // repayment ids 0, 5 and 5 give the set {5}, and bill 5 opens directly.
                if (repaymentId != 0L) {
                    pks.add(repaymentId);
                }
            }
        }
        // Mixed data sources stop the trace, because one resource and one repayment form are
        // chosen for all rows.
        if (datasourceKinds.size() > 1) {
            this.getView().showTipNotification(new BizResourceFactory().getBizResource("").getIbDatasourcediff());
            return;
        }
        // Reading the first bill's data source is enough, since the check above left at most one
        // kind.
        AbstractBizResource bizResource = new BizResourceFactory().getBizResource(interestBills[0].getString("datasource"));
        if (pks.size() == 0) {
            this.getView().showTipNotification(bizResource.getIbThoesnotrepaymentStyle());
            return;
        }
        // The repayment form id comes from whichever id the HashSet yields first, so every traced
        // repayment is opened with that one form.
        Long pkId = Long.parseLong(String.valueOf(pks.iterator().next()));
        String repaymentFormId = CommonBillFormHelper.getRepaymentFormId(this.getView(), pkId);
        if (pks.size() == 1) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(repaymentFormId);
            showParameter.setPkId(pkId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            // The opened repayment page gets "isshowtoolbarap" set to "no".
            showParameter.setCustomParam("isshowtoolbarap", "no");
            this.getView().showForm(showParameter);
        } else {
            ListShowParameter showParameter = new ListShowParameter();
            // Org isolation is switched off, and only the collected repayment ids are listed, with
            // the filter and quick filter hidden.
            showParameter.setIsolationOrg(false);
            showParameter.setBillFormId(repaymentFormId);
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("id", "in", pks));
            showParameter.getListFilterParameter().setQFilters(qFilters);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setCustomParam("isshowtoolbarap", "no");
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            this.getView().showForm(showParameter);
        }
    }

    private void validatePush2SettleCenter(BeforeDoOperationEventArgs args) {
        List<Long> intIds = this.getSelectedIdList();
        // An empty selection skips the settle-center check.
        if (EmptyUtil.isEmpty(intIds)) {
            return;
        }
        // Passes the operation arguments to the helper together with the selected ids.
        IfmBizDealHelper.validatePush2SettleCenter(this.getView(),
                "cfm_interestbill", intIds, args);
    }

    /**
     * Builds the filter from cfm_intbill_batch_loan bills with status A or B that reference an
     * interest bill. The result is "id not in those ids OR billstatus in (A, C)". Example: a batch
     * references bill 101, so 101 is hidden while its status is B but shown when it is A. Null is
     * returned when no references exist.
     */
    private QFilter getIntBillIdFilter() {
        QFilter qFilter = new QFilter("billstatus", "in", Arrays.asList("A", "B"))
                .and("entry.intbillid", ">", 0L);
        DataSet dataSet = QueryServiceHelper.queryDataSet("queryBatchIntBillid", "cfm_intbill_batch_loan", "entry.intbillid",
                qFilter.toArray(), null);
        try {
            List<Object> intBillids = new ArrayList<>(8);
            dataSet.forEach(d -> intBillids.add(d.get("entry.intbillid")));
            return EmptyUtil.isNoEmpty(intBillids) ? new QFilter("id", "not in", intBillids).or("billstatus",
                    "in", Arrays.asList("A", "C")) : null;
        } finally {
            // Closing in finally releases the DataSet even if reading it throws.
            IOUtils.closeQuietly(dataSet);
        }
    }
}
