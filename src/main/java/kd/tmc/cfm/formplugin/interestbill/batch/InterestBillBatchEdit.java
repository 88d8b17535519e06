/*
 * Fills and maintains the rows of a batch interest-payment form, with one row per loan bill. Rows
 * are built from a navigation parameter map, or from a map returned by a closed child form. Each
 * row's amounts come either from a serialized interest calculation result or from the loan's
 * earliest unpaid interest plan entry. Bank-syndicate loans also get share rows. Property-change
 * handlers keep convert rate, actual amount, converted amount, interest comment, year rate and
 * account balance consistent per row. Deleting rows first unsubmits and deletes each row's linked
 * interest bill, then saves.
 */
package kd.tmc.cfm.formplugin.interestbill.batch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.BatchIntBillHelper;
import kd.tmc.cfm.common.helper.CfmContractBillHelper;
import kd.tmc.cfm.common.repository.LoanBillRepository;
import kd.tmc.cfm.formplugin.common.BatchEntryAddNewHelper;
import kd.tmc.cfm.formplugin.loanbill.LoanBillFormHelper;
import kd.tmc.fbp.common.bean.BizBalanceModelBean;
import kd.tmc.fbp.common.enums.BalanceTypeEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.BizBalanceModelHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailExtInfo;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.entitymap.helper.EntityMapBizHelper;

/**
 * Besides the inherited form events, reacts to F7 selection on the currency and account bank
 * fields and to row clicks on the entry grid.
 */
public class InterestBillBatchEdit extends AbstractIntBillBatchEdit implements BeforeF7SelectListener, RowClickEventListener {
    /**
     * Field list used when loading every loan bill in loadIntDetail. It covers the interest plan
     * entries and sub-entries read by getIntBillExtInfo and fillIntDetail, the accounts read by
     * getPayIntAccount, and the syndicate entries read by fillSlBankEntrys, so any new loan-bill
     * field those methods read belongs here.
     */
    private static final String queryFields = "id, billno, org, creditorg, textdebtor, textcreditor, loantype, currency, loaneracctbank, repayacctbank, accountbank, " +
            "isrelcash, loancontractbill, notrepayamount, drawtype, interest_entry, intstartdate, intenddate, interesdate, interestcalamount, intstate, intaccount, " +
            "interest_subentry, intereststartdate, interestenddate, interestdate, interestbalance, benchmarkrate, benchmarkint, floatrate, floatint, interestrate, interestamount, interestdays, " +
            "banksyndicate_entry.e_bankrole, banksyndicate_entry.e_bank, banksyndicate_entry.e_shareamount";
    private static final Log logger = LogFactory.getLog(InterestBillBatchEdit.class);

    @Override
    public void registerListener(EventObject e) {
        // addBeforeF7Select skips a missing control, so a layout lacking either field still
        // registers the other.
        super.registerListener(e);
        BasedataEdit currency = this.getControl("currency");
        this.addBeforeF7Select(currency);
        BasedataEdit accountBank = this.getControl("accountbank");
        this.addBeforeF7Select(accountBank);

        // Row clicks on the main entry drive the detail view shown in the header.
        EntryGrid entryGrid = this.getControl("entry");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);

        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("entry", entryGrid.getKey())) {
            int index = evt.getRow();
            // A negative row index means no real row was clicked, so the detail load is skipped.
            if (index < 0) {
                return;
            }
            this.loanIntEntry(index);
        }
    }

    /**
     * Shows the interest detail of one row: it copies the row's interest detail number and loan
     * bill number into header fields, then asks the helper to load either the SOFR or the standard
     * detail, as chosen by getIntDetailFormId. It is called on row click, after every operation
     * and after binding, each time with row 0 in the last two cases.
     */
    private void loanIntEntry(int index) {
        DynamicObject entry = this.getModel().getEntryRowEntity("entry", index);
        // Guards against an empty row entity so the header fields are left untouched.
        if (EmptyUtil.isEmpty(entry)) {
            return;
        }
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "intnum", entry.getString("intdetailnum"));
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "loannum", entry.getString("loanbillno"));

        if (this.getIntDetailFormId(entry).equals("ifm_intbillsofr_detail")) {
            BatchIntBillHelper.loanSofrIntDetailInfo(entry, this, this.getModel());
        } else {
            BatchIntBillHelper.loanIntDetailInfo(entry, this, this.getModel());
        }
    }

    private void addBeforeF7Select(BasedataEdit basedataEdit) {
        if (EmptyUtil.isNoEmpty(basedataEdit)) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Adding rows is always cancelled and replaced by a navigation form, which is seeded from
     * initParams. Deleting rows is either blocked by checkLoansEntry or preceded by removal of the
     * linked interest bills.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("deleteentryloans".equals(operateKey)) {
            String errMsg = this.checkLoansEntry();
            if (EmptyUtil.isNoEmpty(errMsg)) {
                args.setCancel(true);
                this.getView().showTipNotification(errMsg);
            } else {
                // Runs before the delete operation itself, while the selected rows still exist,
                // because it reads their intbillid values.
                this.dealInterest();
            }
        } else if ("addentryloans".equals(operateKey)) {
            args.setCancel(true);
            BatchEntryAddNewHelper.openAddNewNavigateForm(this, this.initParams());
        }
    }

    /**
     * Builds the show parameter for the add-rows navigation form. With no rows, a bare parameter
     * without custom params is returned. Otherwise the loan ids, the settle center and a nested
     * initParams map are added; that map holds flags, the end date and sets of org, currency and
     * contract ids that describe the current rows.
     */
    private FormShowParameter initParams() {
        Map initParams = new HashMap();
        FormShowParameter showParameter = new FormShowParameter();
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        if (entrys.size() == 0) {
            return showParameter;
        }
        List<Long> loanIds = entrys.stream().map(dny -> dny.getLong("loanbillid")).collect(Collectors.toList());
        DynamicObject settleCenter = (DynamicObject) this.getModel().getValue("settlecenter");
        if (EmptyUtil.isNoEmpty(settleCenter)) {
            showParameter.getCustomParams().put("settlecenter", settleCenter.getPkValue());
            initParams.put("settlecenter", settleCenter.getPkValue());
        }

        showParameter.getCustomParams().put("loanIds", loanIds);
        // The settle-center-loan and pay-by-plan flags come from the first row's loan bill only,
        // as does calcOverInt below.
        DynamicObject loan = BusinessDataServiceHelper.loadSingle(entrys.get(0).getLong("loanbillid"), "cfm_loanbill", "creditortype, datasource, creditorg, org");
        if (EmptyUtil.isNoEmpty(loan)) {
            initParams.put("settlecenterloan", CreditorTypeEnum.SETTLECENTER.getValue().equals(loan.getString("creditortype")));
            initParams.put("payplan", CfmContractBillHelper.isPayIntByPlan(loan));
        }

        initParams.put("calcOverInt", entrys.get(0).getBoolean("calcoverint"));
        // The header business date becomes the end date used later as the payment date of the new
        // rows.
        initParams.put("endintdate", this.getModel().getValue("bizdate"));
        Set<String> orgIds = new HashSet<>(entrys.size());
        Set<String> currencyIds = new HashSet<>(entrys.size());
        Set<String> contractNums = new HashSet<>(entrys.size());
        String loanType = (String) this.getModel().getValue("loantype");

        for (DynamicObject dyn : entrys) {
            // Which org is collected depends on the header loan type; see addOrgIds.
            this.addOrgIds(loanType, dyn, orgIds);
            currencyIds.add(dyn.getDynamicObject("loancurrency").getPkValue().toString());
            contractNums.add(dyn.getString("loancontractbillno"));
        }

        // Contract bill numbers are turned into ids by a query on billno, and duplicates collapse
        // in the sets.
        DynamicObject[] contractObject = BusinessDataServiceHelper.load("cfm_loancontractbill", "id", new QFilter[]{new QFilter("billno", "in", contractNums)});
        Set<String> contractIds = Arrays.stream(contractObject).map(dyn -> dyn.getPkValue().toString()).collect(Collectors.toSet());
        initParams.put("orgs", orgIds);
        initParams.put("currencys", currencyIds);
        initParams.put("contracts", contractIds);
        showParameter.getCustomParams().put("initParams", initParams);
        return showParameter;
    }

    /**
     * Only the matching action id with non-null return data is handled. Existing rows are not
     * cleared here, unlike in loadIntDetail(), so the returned loans are appended.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        if (StringUtils.equals("CLOSE_BAKE_KEY_FILTER", evt.getActionId()) && null != evt.getReturnData()) {
            this.loadIntDetail((Map) evt.getReturnData());
        }

    }

    /**
     * Submit refreshes the whole view, and a completed row deletion is followed by a save so the
     * reduced row set is stored. The detail of row 0 is then reloaded after every operation.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("submit".equals(operateKey)) {
            this.getView().updateView();
        } else if ("deleteentryloans".equals(operateKey)) {
            this.getView().invokeOperation("save");
        }

        this.loanIntEntry(0);
        // The listed operations end with the data-changed flag cleared, so the refresh writes
        // above do not leave the form marked as modified.
        if (Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "deleteentryloans").contains(args.getOperateKey())) {
            this.getModel().setDataChanged(false);
        }

    }

    /**
     * Removes the interest bills linked to the selected rows. The target entity is
     * ifm_interestbill for an IFM data source; otherwise it is the right side of the batch BOTP
     * pair for that data source. Rows without an intbillid, or whose bill no longer exists, are
     * skipped.
     */
    private void dealInterest() {
        String datasource = (String) this.getModel().getValue("datasource");
        String targetEntity = DataSourceEnum.isIfm(datasource) ? "ifm_interestbill" : BatchIntBillHelper.getBatchIntBotpPair(datasource).getRight();
        DynamicObjectCollection cl = this.getModel().getEntryEntity("entry");
        int[] indexs = ((EntryGrid) this.getControl("entry")).getSelectRows();
        OperateOption operateOption = OperateOption.create();
        // The same option, with variable WF set to TRUE, is passed to both the unsubmit and the
        // delete calls.
        operateOption.setVariableValue("WF", "TRUE");

        for (int i = 0; i < indexs.length; ++i) {
            Long id = cl.get(indexs[i]).getLong("intbillid");
            if (EmptyUtil.isNoEmpty(id) && TmcDataServiceHelper.exists(id, targetEntity)) {
                // For each bill, unsubmit runs before delete.
                TmcOperateServiceHelper.execOperate("unsubmit", targetEntity, new Object[]{id}, operateOption, true);
                TmcOperateServiceHelper.execOperate("delete", targetEntity, new Object[]{id}, operateOption, true);
            }
        }

    }

    /**
     * Returns a message when the number of selected rows equals the number of rows, because
     * deleting them would leave the entry empty; otherwise it returns an empty string, which
     * beforeDoOperation treats as a pass. Example: with 3 rows, selecting 3 is blocked and
     * selecting 2 is allowed.
     */
    private String checkLoansEntry() {
        DynamicObjectCollection cl = this.getModel().getEntryEntity("entry");
        int[] indexs = ((EntryGrid) this.getControl("entry")).getSelectRows();
        return cl.size() == indexs.length ? ResManager.loadKDString("至少有一条分录。", "InterestBillBatchEdit_0", "tmc-cfm-formplugin") : "";
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        // The F7 filters are based on the entry's current row, not on a row carried by the event.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entry");
        DynamicObject entry = this.getModel().getEntryRowEntity("entry", currentRowIndex);
        DynamicObject currency;
        switch (key) {
            case "currency":
                // The currency choice is filtered through the loan bill's product factory; if the
                // loan bill cannot be found, no filter is applied.
                DynamicObject loanBill = TmcDataServiceHelper.loadSingle("cfm_loanbill", "id, productfactory", new QFilter[]{new QFilter("id", "=", entry.get("loanbillid"))});
                if (EmptyUtil.isEmpty(loanBill)) {
                    return;
                }

                LoanBillFormHelper.currencyF7Evt(evt, this.getModel(), this.getView(), loanBill.getDynamicObject("productfactory"));
                break;
            case "accountbank":
                currency = entry.getDynamicObject("currency");
                if (EmptyUtil.isNoEmpty(currency)) {
                    // Limits account choices to accounts whose currency multi-value field contains
                    // the row's currency. A row without a currency gets no extra filter.
                    QFilter qFilter = new QFilter("currency.fbasedataid", "=", currency.getPkValue());
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
        }

    }

    /**
     * Initial load: existing rows are cleared, then the navparam custom param (a JSON string) is
     * parsed into a map and fed to the shared loader.
     */
    protected void loadIntDetail() {
        getModel().deleteEntryData("entry");
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        Map navParam = SerializationUtils.fromJsonString(param.get("navparam").toString(), Map.class);
        this.loadIntDetail(navParam);
    }

    /**
     * Builds rows from a parameter map with string flags calcOverInt (default true) and payplan
     * (default false), an optional loanbill id list, a required calcIntResult JSON map keyed by
     * loan id, and endintdate. In pay-by-plan mode, each listed loan gets a row only when
     * getIntBillExtInfo finds a plan entry to pay. Otherwise, each calculation result entry
     * becomes one row.
     */
    private void loadIntDetail(Map<?, ?> navParam) {
        boolean calcOverInt = true;
        if (navParam.containsKey("calcOverInt")) {
            // Values are cast to String, so these flags must arrive as strings; anything other
            // than "true" (ignoring case) yields false.
            calcOverInt = Boolean.parseBoolean((String) navParam.get("calcOverInt"));
        }

        List<Object> loanBillIds = new ArrayList<>(10);
        if (navParam.containsKey("loanbill")) {
            loanBillIds = (List) navParam.get("loanbill");
        }

        boolean isPayIntByPlan = false;
        if (navParam.containsKey("payplan")) {
            isPayIntByPlan = Boolean.parseBoolean((String) navParam.get("payplan"));
        }

        Map<Object, IntBillExtInfo> calcIntResult = JSON.parseObject((String) navParam.get("calcIntResult"), new TypeReference<Map<Object, IntBillExtInfo>>() {
        });
        Set<Object> loanIds = calcIntResult.keySet();
        // With no explicit list, the loans to load are exactly those that have a calculation
        // result.
        if (loanBillIds.size() == 0) {
            loanBillIds = loanIds.stream().collect(Collectors.toList());
        }

        DynamicObject[] loanBills = LoanBillRepository.getLoanBillById(loanBillIds, queryFields);
        Map<Object, DynamicObject> billMap = Arrays.stream(loanBills).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        // endintdate must use the yyyy-MM-dd pattern; it becomes the payment date unless a plan
        // entry supplies its own.
        Date bizDate = DateUtils.stringToDate((String)navParam.get("endintdate"), "yyyy-MM-dd");
        boolean isBankSloan = false;
        DynamicObject loanBill;
        if (isPayIntByPlan && loanBillIds.size() > 0) {
            for (Object loanBillId : loanBillIds) {
                loanBill = billMap.get(loanBillId);
                if (LoanTypeEnum.isBanksLoan(loanBill.getString("loantype"))) {
                    isBankSloan = true;
                }

                IntBillExtInfo extInfo = this.getIntBillExtInfo(loanBill);
                if (extInfo != null) {
                    this.fillIntDetail(loanBill, extInfo, calcOverInt, isPayIntByPlan, bizDate);
                }
            }

            // In plan mode, the loan ids passed on below are the listed ids, not the calculation
            // result keys.
            loanIds = loanBillIds.stream().collect(Collectors.toSet());
        } else {
            for (Map.Entry<Object, IntBillExtInfo> entry : calcIntResult.entrySet()) {
                loanBill = billMap.get(entry.getKey());
                if (LoanTypeEnum.isBanksLoan(loanBill.getString("loantype"))) {
                    isBankSloan = true;
                }

                this.fillIntDetail(loanBill, entry.getValue(), calcOverInt, isPayIntByPlan, bizDate);
            }
        }

        // The syndicate share entry is shown only when at least one loaded loan is a
        // bank-syndicate loan.
        this.getView().setVisible(isBankSloan, "sl_entry");
        this.getView().setEnable(Boolean.FALSE, "convertrate");
        EntityMapBizHelper.dealNoneBotpPush(loanIds, "cfm_loanbill", this.getModel());
    }

    /**
     * Appends one row for a loan and returns its index. The actual amount starts as the calculated
     * amount. In plan mode, the candidates are plan entries with a positive interestcalamount and
     * intstate 0; the earliest-dated one replaces both the payment date and the amount. Example:
     * for two such entries with amounts 100 and 120, the earlier-dated one gives a row amount of
     * 100 and that entry's date.
     */
    protected int fillIntDetail(DynamicObject loanBill, IntBillExtInfo intDetail, boolean isCalcOverInt, boolean isPayIntByPlan, Date bizDate) {
        IDataModel model = this.getModel();
        int index = model.createNewEntryRow("entry");
        BigDecimal actualInstAmt = intDetail.getAmount();
        if (isPayIntByPlan) {
            DynamicObjectCollection intPlanEntrys = loanBill.getDynamicObjectCollection("interest_entry");
            if (intPlanEntrys.size() > 0) {
                List<DynamicObject> intPlans = intPlanEntrys.stream()
                        .filter(o -> o.getBigDecimal("interestcalamount").compareTo(BigDecimal.ZERO) > 0)
                        .filter(o -> o.getInt("intstate") == 0).collect(Collectors.toList());
                if (intPlans.size() > 0) {
                    DynamicObject intPlanEntry = intPlans.stream().min(Comparator.comparing(c -> c.getDate("interesdate"))).orElseGet(null);
                    if (EmptyUtil.isNoEmpty(intPlanEntry)) {
                        bizDate = intPlanEntry.getDate("interesdate");
                        actualInstAmt = intPlanEntry.getBigDecimal("interestcalamount");
                    }
                }
            }
        }

        // The paying account depends on the parent form; see getPayIntAccount.
        DynamicObject accountbank = this.getPayIntAccount(loanBill);
        DynamicObject currency = loanBill.getDynamicObject("currency");
        model.setValue("creditorg", loanBill.getDynamicObject("creditorg"), index);
        model.setValue("company", loanBill.getDynamicObject("org"), index);
        model.setValue("textdebtor", loanBill.getString("textdebtor"), index);
        model.setValue("currency", currency, index);
        // Payment currency and loan currency start equal, which is why the convert rate is 1 and
        // locked for the new row below.
        model.setValue("loancurrency", currency, index);
        model.setValue("loancontractbillno", loanBill.getDynamicObject("loancontractbill").getString("number"), index);
        model.setValue("contractnum", loanBill.getDynamicObject("loancontractbill").getString("contractno"), index);
        model.setValue("loanbillno", loanBill.getString("billno"), index);
        model.setValue("loanbillid", loanBill.getLong("id"), index);
        model.setValue("e_isrelcash", loanBill.getBoolean("isrelcash"), index);
        // The comment is generated from the possibly plan-adjusted date and amount, not from the
        // raw calculation result.
        String intComment = BatchIntBillHelper.genIntComment(loanBill, this.getBatchIntViewInfo(), bizDate, actualInstAmt, loanBill.getDynamicObject("currency"));
        model.setValue("intcomment", intComment, index);
        model.setValue("accountbank", accountbank, index);
        // The serialized calculation result is kept on the row; the convert-rate and actual-amount
        // handlers read it back to recompute amounts and the year rate.
        model.setValue("intdetail_tag", SerializationUtils.toJsonString(intDetail), index);
        // This call goes to the private overload, which fills dates, days, rate and amounts on the
        // same row.
        this.fillIntDetail(loanBill, intDetail, isCalcOverInt, index, actualInstAmt);
        model.setValue("payintdate", bizDate, index);
        this.getView().setEnable(Boolean.FALSE, index, "convertrate");
        // Syndicate share rows are distributed from the actual amount, so in plan mode they follow
        // the plan amount.
        this.fillSlBankEntrys(loanBill, actualInstAmt);
        // The running balance is looked up only when the layout has a curbalance control and both
        // the account and the currency are set.
        if (EmptyUtil.isNoEmpty(accountbank) && EmptyUtil.isNoEmpty(currency) && this.getView().getControl("curbalance") != null) {
            BizBalanceModelBean balance = BizBalanceModelHelper.getRunningBalance(BalanceTypeEnum.BALANCE.getValue(), accountbank.getLong("id"), currency.getLong("id"));
            if (balance != null && balance.getAmount() != null) {
                this.getModel().setValue("curbalance", balance.getAmount(), index);
            }
        }

        return index;
    }

    /**
     * Bank-syndicate loans only. One slentryentity row is created per syndicate entry of the loan,
     * holding the loan id, bank role, bank id, loan currency as both loan and interest currency,
     * and share amount. The helper then splits intAmount into s_repayinst across those rows.
     */
    private void fillSlBankEntrys(DynamicObject loanBill, BigDecimal intAmount) {
        if (LoanTypeEnum.isBanksLoan(loanBill.getString("loantype"))) {
            DynamicObjectCollection slBankEntrys = loanBill.getDynamicObjectCollection("banksyndicate_entry");
            if (!EmptyUtil.isEmpty(slBankEntrys)) {
                IDataModel model = this.getModel();
                AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
                TableValueSetter vs = new TableValueSetter();
                vs.addField("s_loanbillno");
                vs.addField("s_bankrole");
                vs.addField("s_bank");
                vs.addField("s_loancurrency");
                vs.addField("s_loanamount");
                vs.addField("s_instcurrency");

                for (DynamicObject slBankEntry : slBankEntrys) {
                    long currencyId = loanBill.getDynamicObject("currency").getLong("id");
                    vs.addRow(new Object[]{loanBill.getLong("id"), slBankEntry.getString("e_bankrole"), slBankEntry.getDynamicObject("e_bank").getLong("id"), currencyId, slBankEntry.getBigDecimal("e_shareamount"), currencyId});
                }

                // Rows are created in one batch inside the beginInit/endInit pair, and the grid is
                // refreshed explicitly afterwards.
                dataModel.beginInit();
                dataModel.batchCreateNewEntryRow("slentryentity", vs);
                slBankEntrys = this.getModel().getEntryEntity("slentryentity");
                // Only rows belonging to this loan receive the split, so share rows of loans added
                // earlier keep their amounts.
                List<DynamicObject> slBankEntryList = slBankEntrys.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("s_loanbillno")) && loanBill.getLong("id") == o.getDynamicObject("s_loanbillno").getLong("id")).collect(Collectors.toList());
                DynamicObject currency = loanBill.getDynamicObject("currency");
                BatchIntBillHelper.setSlBankEntryAmount(slBankEntryList, intAmount, "s_repayinst", currency, true);
                dataModel.endInit();
                this.getView().updateView("slentryentity");
            }
        }
    }

    /**
     * Chooses the row's paying account by parent form id. The invest batch form uses the lender's
     * account, and the IFM loan batch form uses the repayment account. Any other form uses the
     * loan's accountbank, replaced by the intaccount of the first plan entry with intstate 0 in
     * collection order; this is not necessarily the earliest date.
     */
    private DynamicObject getPayIntAccount(DynamicObject loanBill) {
        DynamicObject accountbank;
        switch (this.getParentFormId()) {
            case "cfm_intbill_batch_invest":
                accountbank = loanBill.getDynamicObject("loaneracctbank");
                break;
            case "ifm_intbill_batch_loan":
                accountbank = loanBill.getDynamicObject("repayacctbank");
                break;
            default:
                accountbank = loanBill.getDynamicObject("accountbank");
                DynamicObjectCollection intPlanEntrys = loanBill.getDynamicObjectCollection("interest_entry");
                DynamicObject intPlan = intPlanEntrys.stream().filter(r -> r.getInt("intstate") == 0).findFirst().orElse(null);
                if (intPlan != null) {
                    accountbank = intPlan.getDynamicObject("intaccount");
                }
        }

        return accountbank;
    }

    /**
     * Fills the calculated figures of one row. intdays is the sum of the detail days. The details
     * are sorted by end date, newest first, so the row rate is that of the latest segment.
     * Example: a 30-day segment at 3.5 ending earlier and a 15-day segment at 3.8 ending later
     * give 45 days and rate 3.8.
     */
    private void fillIntDetail(DynamicObject loanBill, IntBillExtInfo intBill, boolean isCalcOverInt, int index, BigDecimal actualInstAmt) {
        IDataModel model = this.getModel();
        model.setValue("startdate", intBill.getBeginDate(), index);
        model.setValue("enddate", intBill.getEndDate(), index);
        List<IntBillDetailExtInfo> details = intBill.getExtDetails();
        int days = details.stream().mapToInt(IntBillDetailInfo::getDays).sum();
        model.setValue("intdays", days, index);
        // The sort reorders the list inside intBill; the row tag was serialized before this call,
        // so the stored order is unaffected.
        details.sort((o1, o2) -> o2.getEndDate().compareTo(o1.getEndDate()));
        model.setValue("rate", details.get(0).getRate(), index);
        model.setValue("interestamt", intBill.getAmount(), index);
        model.setValue("actualinstamt", actualInstAmt, index);
        // The new row starts in loan currency, so the convert rate is 1 and the converted amount
        // equals the actual amount.
        model.setValue("convertrate", BigDecimal.ONE, index);
        model.setValue("convertintamt", actualInstAmt, index);
        model.setValue("principle", loanBill.getBigDecimal("notrepayamount"), index);
        model.setValue("textcreditor", loanBill.getString("textcreditor"), index);
        model.setValue("calcoverint", isCalcOverInt, index);
        // Two year rates are kept: one from the possibly adjusted actual amount and one from the
        // calculated amount.
        model.setValue("intyearrate", intBill.calcIntYearRate(actualInstAmt), index);
        model.setValue("preintyearrate", intBill.calcIntYearRate(intBill.getAmount()), index);
    }

    protected String getEntityName() {
        return "ifm_intbill_batch_loan";
    }

    /**
     * Dispatches per-row field changes. A currency change resets the rate and clears the account,
     * and those writes run the rate and account handlers in turn.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (StringUtils.equals(e.getProperty().getName(), "actualinstamt")) {
            this.actualAmtChgEvt(e);
        }

        String propName = e.getProperty().getName();
        switch (propName) {
            case "currency":
                this.currencyChgEvt(e);
                break;
            case "convertrate":
                this.convertRateChgEvt(e);
                break;
            case "actualinstamt":
                this.actualAmtChgEvt(e);
                break;
            case "accountbank":
                this.setAccountBalance(e);
        }

    }

    /**
     * Returns the SOFR detail form only when the row's parent entity is cfm_intbill_batch_loan and
     * the row's loan bill has issofrrate set; every other case gets the standard detail form. The
     * loan bill is loaded on each call.
     */
    protected String getIntDetailFormId(DynamicObject entry) {
        String parentEntityName = entry.getDataEntityType().getParent().getName();
        if ("cfm_intbill_batch_loan".equals(parentEntityName)) {
            long loanBillid = entry.getLong("loanbillid");
            DynamicObject loanBill = TmcDataServiceHelper.loadSingle(loanBillid, "cfm_loanbill", "issofrrate");
            if (loanBill.getBoolean("issofrrate")) {
                return "ifm_intbillsofr_detail";
            }
        }

        return "ifm_intbill_detail";
    }

    /**
     * The data-changed flag is cleared last because initRateEnable writes curbalance on every row.
     */
    public void afterBindData(EventObject e) {
        this.initRateEnable();
        this.loanIntEntry(0);
        this.getModel().setDataChanged(false);
    }

    /**
     * For each row, the convert rate is editable only when the payment and loan currencies are
     * both set and differ. The balance is first cleared and then refetched when an account and a
     * currency are present, so a row whose lookup finds no balance ends up empty.
     */
    private void initRateEnable() {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");

        for (int rowIndex = 0; rowIndex < entrys.size(); ++rowIndex) {
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency", rowIndex);
            DynamicObject loanCurrency = (DynamicObject) this.getModel().getValue("loancurrency", rowIndex);
            boolean isDiffCurrency = currency != null && loanCurrency != null && !currency.getPkValue().equals(loanCurrency.getPkValue());
            if (isDiffCurrency) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, "convertrate");
            } else {
                this.getView().setEnable(Boolean.FALSE, rowIndex, "convertrate");
            }
            // 带出账户余额
            DynamicObject accountbank = (DynamicObject) this.getModel().getValue("accountbank", rowIndex);
            if (this.getView().getControl("curbalance") != null) {
                getModel().setValue("curbalance", null, rowIndex);
                if (accountbank != null && currency != null) {
                    BizBalanceModelBean balance = BizBalanceModelHelper.getRunningBalance(BalanceTypeEnum.BALANCE.getValue(), accountbank.getLong("id"), currency.getLong("id"));
                    if (balance != null && balance.getAmount() != null) {
                        this.getModel().setValue("curbalance", balance.getAmount(), rowIndex);
                    }
                }
            }
        }
    }

    /**
     * Uses only the first change-set entry. A real change requires the new, old and loan
     * currencies all to be non-null and the new one to differ from the old one. Returning to the
     * loan currency gives rate 1 and locks the field. Another currency takes the current-date
     * exchange rate from the new currency to the loan currency for the row company. Without a real
     * change, the rate is reset to 1 and locked.
     */
    private void currencyChgEvt(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject currency = (DynamicObject) e.getChangeSet()[0].getNewValue();
        DynamicObject oldCurrency = (DynamicObject) e.getChangeSet()[0].getOldValue();
        DynamicObject loanCurrency = (DynamicObject) this.getModel().getValue("loancurrency", rowIndex);
        boolean isDiffCurrency = currency != null && loanCurrency != null && oldCurrency != null && !currency.getPkValue().equals(oldCurrency.getPkValue());
        BigDecimal rate;
        if (isDiffCurrency) {
            DynamicObject company = (DynamicObject) this.getModel().getValue("company", rowIndex);
            String datasource = (String) this.getModel().getValue("datasource");
            // For the invest data source, the credit org, when set, replaces the company when
            // looking up the rate.
            if (DataSourceEnum.INVEST.getValue().equals(datasource)) {
                DynamicObject creditOrg = (DynamicObject) this.getModel().getValue("creditorg", rowIndex);
                if (EmptyUtil.isNoEmpty(creditOrg)) {
                    company = creditOrg;
                }
            }

            if (currency.getPkValue().equals(loanCurrency.getPkValue())) {
                rate = BigDecimal.ONE;
                this.getView().setEnable(Boolean.FALSE, rowIndex, "convertrate");
            } else {
                rate = TmcBusinessBaseHelper.getExchangeRateNew(currency.getLong("id"), loanCurrency.getLong("id"), company.getLong("id"), DateUtils.getCurrentDate());
                // With no maintained rate, the field is unlocked for manual entry and the method
                // returns early, leaving both the rate and the account unchanged.
                if (rate == null) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先维护%1$s%2$s兑%3$s汇率。", "LoanBillEdit_15", "tmc-cfm-formplugin"), company.getString("name"), loanCurrency.getString("name"), currency.getString("name")));
                    this.getView().setEnable(Boolean.TRUE, rowIndex, "convertrate");
                    return;
                }

                this.getView().setEnable(Boolean.TRUE, rowIndex, "convertrate");
            }
        } else {
            rate = BigDecimal.ONE;
            this.getView().setEnable(Boolean.FALSE, rowIndex, "convertrate");
        }

        this.getModel().setValue("convertrate", rate, rowIndex);
        // The account is cleared because its currency may no longer match; the account handler
        // then clears the balance.
        this.getModel().setValue("accountbank", null, rowIndex);
    }

    /**
     * Rates of zero or below only show a tip and leave the amounts as they are. Otherwise the
     * actual amount is the calculated amount divided by the rate, rounded half-up to the currency
     * precision, and the converted amount is the calculated amount. Example: amount 1000, rate 6.5
     * and precision 2 give 153.85 and 1000.
     */
    private void convertRateChgEvt(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        BigDecimal newRate = (BigDecimal) e.getChangeSet()[0].getNewValue();
        if (newRate.compareTo(BigDecimal.ZERO) <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("汇率必须大于0。", "LoanBillEdit_14", "tmc-cfm-formplugin"));
        } else {
            String callIntStr = (String) this.getModel().getValue("intdetail_tag", rowIndex);
            if (!EmptyUtil.isEmpty(callIntStr)) {
                IntBillExtInfo intBillInfo = SerializationUtils.fromJsonString(callIntStr, IntBillExtInfo.class);
                BigDecimal amount = intBillInfo.getAmount();
                DynamicObject currency = (DynamicObject) this.getModel().getValue("currency", rowIndex);
                BigDecimal actualInstAmt = amount;
                if (EmptyUtil.isNoEmpty(currency)) {
                    actualInstAmt = amount.divide(newRate, currency.getInt("amtprecision"), RoundingMode.HALF_UP);
                }

                this.getModel().setValue("actualinstamt", actualInstAmt, rowIndex);
                this.getModel().setValue("convertintamt", amount, rowIndex);
            }
        }
    }

    /**
     * After updating the converted amount, the interest comment and year rate are recomputed. This
     * uses the entry's current row, not the change-set row, and the header business date rather
     * than the row's payment date.
     */
    private void actualAmtChgEvt(PropertyChangedArgs e) {
        this.updateConvertIntAmt(e);
        IDataModel model = this.getModel();
        int rowIndex = model.getEntryCurrentRowIndex("entry");
        DynamicObject entry = model.getEntryRowEntity("entry", rowIndex);
        BigDecimal actualInstAmt = entry.getBigDecimal("actualinstamt");
        DynamicObject payCurrency = entry.getDynamicObject("currency");
        String selects = "id,loancontractbill,billno,currency";
        DynamicObject loanBill = TmcDataServiceHelper.loadSingle("cfm_loanbill", selects, new QFilter[]{new QFilter("id", "=", entry.get("loanbillid"))});
        String intComment = BatchIntBillHelper.genIntComment(loanBill, this.getBatchIntViewInfo(), (Date) model.getValue("bizdate"), actualInstAmt, payCurrency);
        model.setValue("intcomment", intComment, rowIndex);
        String intDetailTag = entry.getString("intdetail_tag");
        if (EmptyUtil.isNoEmpty(intDetailTag)) {
            IntBillExtInfo intBillInfo = SerializationUtils.fromJsonString(intDetailTag, IntBillExtInfo.class);
            // The year rate is recomputed only when the row still holds its serialized calculation
            // result.
            model.setValue("intyearrate", intBillInfo.calcIntYearRate(actualInstAmt), rowIndex);
        }
    }

    /**
     * Converted amount is the new actual amount times the row rate, without rounding; a rate of
     * zero or below leaves it equal to the actual amount. Example: 153.85 × 6.5 = 1000.025.
     */
    private void updateConvertIntAmt(PropertyChangedArgs e) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        BigDecimal newActualAmt = (BigDecimal) e.getChangeSet()[0].getNewValue();
        BigDecimal convertRate = (BigDecimal) this.getModel().getValue("convertrate", rowIndex);
        BigDecimal convertIntAmt = newActualAmt;
        if (convertRate.compareTo(BigDecimal.ZERO) > 0) {
            convertIntAmt = newActualAmt.multiply(convertRate);
        }

        this.getModel().setValue("convertintamt", convertIntAmt, rowIndex);
    }

    /**
     * Does nothing without a curbalance control. A cleared account clears the balance. An account
     * with no row currency, or with no balance found, keeps the previous balance.
     */
    private void setAccountBalance(PropertyChangedArgs e) {
        DynamicObject accountbank = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (this.getView().getControl("curbalance") != null) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (EmptyUtil.isNoEmpty(accountbank)) {
                DynamicObject currency = (DynamicObject) this.getModel().getValue("currency", rowIndex);
                BizBalanceModelBean balance = currency == null ? null : BizBalanceModelHelper.getRunningBalance(BalanceTypeEnum.BALANCE.getValue(), accountbank.getLong("id"), currency.getLong("id"));
                if (balance != null && balance.getAmount() != null) {
                    getModel().setValue("curbalance", balance.getAmount(), rowIndex);
                }
            } else {
                this.getModel().setValue("curbalance", null, rowIndex);
            }
        }

    }

    /**
     * Loan type "ec" collects the row's credit org, while "loan" and "entrust" collect the
     * company. Other types add nothing, as do rows lacking the property or a value.
     */
    private void addOrgIds(String loanType, DynamicObject dyn, Set<String> orgIds) {
        if (StringUtils.equals("ec", loanType) && dyn.containsProperty("creditorg") && EmptyUtil.isNoEmpty(dyn.getDynamicObject("creditorg"))) {
            orgIds.add(dyn.getDynamicObject("creditorg").getPkValue().toString());
        } else if ((StringUtils.equals("loan", loanType) || StringUtils.equals("entrust", loanType)) && dyn.containsProperty("company") && EmptyUtil.isNoEmpty(dyn.getDynamicObject("company"))) {
            orgIds.add(dyn.getDynamicObject("company").getPkValue().toString());
        }

    }

    /**
     * Builds a calculation result from the earliest-dated plan entry with positive
     * interestcalamount and intstate 0. It returns null when there are no plan entries, no such
     * entry, or no sub-entries. The amount and float interest are sums over the sub-entries.
     */
    private IntBillExtInfo getIntBillExtInfo(DynamicObject loanBill) {
        DynamicObjectCollection intPlanEntrys = loanBill.getDynamicObjectCollection("interest_entry");
        if (intPlanEntrys.size() > 0) {
            List<DynamicObject> intPlans = intPlanEntrys.stream()
                    .filter(o -> o.getBigDecimal("interestcalamount").compareTo(BigDecimal.ZERO) > 0)
                    .filter(o -> o.getInt("intstate") == 0).collect(Collectors.toList());
            if (intPlans.size() == 0) {
                return null;
            }

            DynamicObject intPlanEntry = intPlans.stream().min(Comparator.comparing(c -> c.getDate("interesdate"))).orElseGet(null);
            if (EmptyUtil.isNoEmpty(intPlanEntry)) {
                DynamicObjectCollection interestSubEntrys = intPlanEntry.getDynamicObjectCollection("interest_subentry");
                logger.info("fillIntDetail  interestSubEntrys: " + interestSubEntrys.toString());
                if (interestSubEntrys.size() > 0) {
                    IntBillExtInfo extInfo = new IntBillExtInfo();
                    extInfo.setBeginDate(intPlanEntry.getDate("intstartdate"));
                    extInfo.setEndDate(intPlanEntry.getDate("intenddate"));
                    extInfo.setBizDate(intPlanEntry.getDate("interesdate"));
                    BigDecimal predictInstAmt = interestSubEntrys.stream().map(e -> e.getBigDecimal("interestamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    extInfo.setAmount(predictInstAmt);
                    BigDecimal floatInt = interestSubEntrys.stream().map(e -> e.getBigDecimal("floatint")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    BigDecimal benchmarkInt = interestSubEntrys.stream().map(e -> e.getBigDecimal("benchmarkint")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    // A zero benchmark sum is replaced by the sum of amount minus float interest.
                    // Example: sub-entries (60, float 10) and (40, float 5) with benchmark 0 give
                    // 50 + 35 = 85.
                    if (benchmarkInt.compareTo(BigDecimal.ZERO) == 0) {
                        benchmarkInt = interestSubEntrys.stream()
                                .map(e -> e.getBigDecimal("interestamount").subtract(e.getBigDecimal("floatint")))
                                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    }

                    extInfo.setFloatInt(floatInt);
                    extInfo.setBenchmarkInt(benchmarkInt);
                    List<IntBillDetailExtInfo> extDetails = new ArrayList<>(interestSubEntrys.size());

                    // Each sub-entry becomes one detail. interestdate supplies the days and
                    // interestdays the basis days, and fillIntDetail later sums and sorts these.
                    for (DynamicObject entry : interestSubEntrys) {
                        IntBillDetailExtInfo extDetail = new IntBillDetailExtInfo();
                        extDetail.setBeginDate(entry.getDate("intereststartdate"));
                        extDetail.setEndDate(entry.getDate("interestenddate"));
                        extDetail.setDays(entry.getInt("interestdate"));
                        extDetail.setPrinciple(entry.getBigDecimal("interestbalance"));
                        extDetail.setBenchmarkInt(entry.getBigDecimal("benchmarkint"));
                        extDetail.setFloatRate(entry.getBigDecimal("floatrate"));
                        extDetail.setFloatInt(entry.getBigDecimal("floatint"));
                        extDetail.setRate(entry.getBigDecimal("interestrate"));
                        extDetail.setAmount(entry.getBigDecimal("interestamount"));
                        extDetail.setBasisDay(entry.getInt("interestdays"));
                        extDetails.add(extDetail);
                    }

                    extInfo.setExtDetails(extDetails);
                    logger.info("fillIntDetail  extInfo: " + extInfo.toString());
                    return extInfo;
                }
            }

            return null;
        } else {
            return null;
        }
    }
}
