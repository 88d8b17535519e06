package kd.tmc.cfm.formplugin.interestbill.batch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.cfm.common.enums.BatchIntViewInfoEnum;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.cfm.common.helper.InterestCalcHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailExtInfo;
import kd.tmc.fbp.common.model.interest.IntBillExtInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 批量利息 新增导航界面基类：选择借款单，计算利息后返回给打开者
 */
public abstract class AbstractNavAddNewPlugin extends AbstractFormPlugin {

    private static final String LOAN_BILL = "cfm_loanbill";
    private static final String BATCH_INT_BILL = "cfm_intbill_batch_loan";
    private static final String OP_CONFIRM = "confirm";
    private static final int DEFAULT_BASIS_DAY = 360;

    public abstract boolean isPreInt();

    public abstract boolean isPayIntByPlan();

    /**
     * The first day the loan's next interest period counts.
     */
    public abstract Date getStartDate(DynamicObject loanBill);

    public abstract String getNonIntDataTip();

    public abstract String getExistOnWayDataTip(String loanNum, String batchNums);

    public abstract String getEndIntDateTip();

    /**
     * Adds the conditions of this dialog's mode to the loan bill filter. Called last, after the
     * base conditions are on qfilter.
     */
    public abstract void addExclusiveFilter(QFilter qfilter);

    /**
     * The batch interest view named by the formid parameter; without one (or an unknown one) the
     * bank loan view.
     */
    protected BatchIntViewInfoEnum getBatchIntViewInfo() {
        Object formId = getView().getFormShowParameter().getCustomParams().get("formid");
        BatchIntViewInfoEnum viewInfo = EmptyUtil.isEmpty(formId) ? null : BatchIntViewInfoEnum.getInfoEnumByFormId(formId.toString());
        return viewInfo == null ? BatchIntViewInfoEnum.CFM_LOAN : viewInfo;
    }

    /**
     * Defaults: end interest date today, overdue interest on, the loan bills a loan list passed
     * (loanbill), and the settings of the batch bill that opened the dialog (initParams).
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        model.setValue("endintdate", DateUtils.getCurrentDate());
        model.setValue("calcoverint", Boolean.TRUE);
        setRefIds("loanbill", getOpenerLoanIds());
        Object settleCenter = params.get("settlecenter");
        if (EmptyUtil.isNoEmpty(settleCenter)) {
            model.setValue("settlecenter", settleCenter);
        }
        Object initParamsObj = params.get("initParams");
        if (!(initParamsObj instanceof Map)) {
            return;
        }
        Map<?, ?> initParams = (Map<?, ?>) initParamsObj;
        // Set without the change event: switching the mode here must not clear the loan bill or
        // reset the dates.
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), model, "payplan", Boolean.TRUE.equals(initParams.get("payplan")));
        if (initParams.containsKey("calcOverInt")) {
            model.setValue("calcoverint", Boolean.TRUE.equals(initParams.get("calcOverInt")));
        }
        model.setValue("settlecenterloan", Boolean.TRUE.equals(initParams.get("settlecenterloan")));
        Object endIntDate = initParams.get("endintdate");
        if (endIntDate instanceof Date) {
            model.setValue("endintdate", endIntDate);
        } else if (endIntDate instanceof Number) {
            model.setValue("endintdate", new Date(((Number) endIntDate).longValue()));
        }
        setRefIds("company", toIdList(initParams.get("orgs")));
        setRefIds("currency", toIdList(initParams.get("currencys")));
        setRefIds("contractbill", toIdList(initParams.get("contracts")));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (!getView().getFormShowParameter().getCustomParams().containsKey("fromLoanBill")) {
            getView().setVisible(!isPayIntByPlan(), "endintdate");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (OP_CONFIRM.equals(formOperate.getOperateKey())) {
            // The dialog does the work itself; nothing is stored.
            args.setCancel(true);
            confirm();
        }
    }

    /**
     * Picks the qualifying loan bills, checks them, computes each one's interest up to the end
     * date and hands the result back to the opener. Any failed check shows its tip and keeps the
     * dialog open.
     */
    private void confirm() {
        boolean isPayIntByPlan = isPayIntByPlan();
        Date endIntDate;
        if (isPayIntByPlan) {
            endIntDate = (Date) getModel().getValue("enddate");
            endIntDate = endIntDate == null ? DateUtils.getCurrentDate() : endIntDate;
        } else {
            endIntDate = (Date) getModel().getValue("endintdate");
            if (endIntDate == null) {
                getView().showTipNotification(ResManager.loadKDString("请填写计息日期。", "AbstractNavAddNewPlugin_0", "tmc-cfm-formplugin", new Object[0]));
                return;
            }
        }
        List<Object> loanIds = getSelectedLoanIds();
        if (!isPayIntByPlan && !checkEndIntDate(loanIds, endIntDate)) {
            return;
        }
        QFilter filter = getBaseFilter(loanIds);
        addExclusiveFilter(filter);
        DynamicObject[] loanBills = BusinessDataServiceHelper.load(LOAN_BILL, "*", filter.toArray(), "billno");
        if (loanBills.length == 0) {
            getView().showTipNotification(getNonIntDataTip());
            return;
        }
        if (!isPreInt() && !checkOnWayBatch(loanBills)) {
            return;
        }
        Map<Long, IntBillExtInfo> calcIntResult = new LinkedHashMap<>();
        for (DynamicObject loanBill : loanBills) {
            IntBillExtInfo intInfo = calcInterest(loanBill, endIntDate);
            if (intInfo != null) {
                calcIntResult.put((Long) loanBill.getPkValue(), intInfo);
            }
        }
        // In plan mode the batch bill takes the amounts from each loan's plan, so every found loan
        // goes back; otherwise only the loans with interest.
        List<Long> resultIds = new ArrayList<>(calcIntResult.keySet());
        if (isPayIntByPlan) {
            resultIds.clear();
            Arrays.stream(loanBills).forEach(d -> resultIds.add((Long) d.getPkValue()));
        } else if (calcIntResult.isEmpty()) {
            getView().showTipNotification(getNonIntDataTip());
            return;
        }
        Object formId = getView().getFormShowParameter().getCustomParams().get("formid");
        Map<String, Object> result = new HashMap<>();
        // fastjson keeps the Long keys as numbers, so the batch bill reads them back as ids.
        result.put("calcIntResult", JSON.toJSONString(calcIntResult, SerializerFeature.DisableCircularReferenceDetect));
        result.put("loanbill", resultIds);
        result.put("endintdate", new SimpleDateFormat("yyyy-MM-dd").format(endIntDate));
        result.put("calcOverInt", String.valueOf(Boolean.TRUE.equals(getModel().getValue("calcoverint"))));
        result.put("payplan", String.valueOf(isPayIntByPlan));
        result.put("formid", EmptyUtil.isNoEmpty(formId) ? formId.toString() : getBatchIntViewInfo().getFormId());
        getView().returnDataToParent(result);
        getView().close();
    }

    /**
     * Audited loan bills: the chosen ones when the user or the opener named loans, else those of
     * the view's data source and loan type within the dialog's orgs, currencies and contracts.
     */
    private QFilter getBaseFilter(List<Object> loanIds) {
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        if (!loanIds.isEmpty()) {
            return filter.and("id", "in", loanIds);
        }
        BatchIntViewInfoEnum viewInfo = getBatchIntViewInfo();
        String loanType = viewInfo.getLoanType();
        filter.and("datasource", "=", viewInfo.getDataSource());
        if (DataSourceEnum.CFM.getValue().equals(viewInfo.getDataSource())) {
            // Bank loans include syndicated loans.
            if (LoanTypeEnum.LOAN.getValue().equals(loanType)) {
                filter.and("loantype", "in", Arrays.asList(LoanTypeEnum.LOAN.getValue(), LoanTypeEnum.BANKSLOAN.getValue()));
            } else {
                filter.and("loantype", "=", loanType);
            }
            boolean settleCenterLoan = Boolean.TRUE.equals(getModel().getValue("settlecenterloan"));
            filter.and("creditortype", settleCenterLoan ? "=" : "!=", CreditorTypeEnum.SETTLECENTER.getValue());
        }
        // Linked lending and settlement-center loans belong to the borrowing org (creditorg).
        String orgField = LoanTypeEnum.isLinklend(loanType) || LoanTypeEnum.isIfm(loanType) ? "creditorg" : "org";
        addInFilter(filter, orgField, getRefIds("company"));
        addInFilter(filter, "currency", getRefIds("currency"));
        addInFilter(filter, "loancontractbill", getRefIds("contractbill"));
        String contractNum = (String) getModel().getValue("contractnum");
        if (StringUtils.isNotBlank(contractNum)) {
            filter.and("loancontractbill.contractno", "like", "%" + contractNum.trim() + "%");
        }
        return filter;
    }

    private void addInFilter(QFilter filter, String field, List<Object> ids) {
        if (!ids.isEmpty()) {
            filter.and(field, "in", ids);
        }
    }

    /**
     * Interest cannot be settled up to a date before a chosen loan's last repayment.
     */
    private boolean checkEndIntDate(List<Object> loanIds, Date endIntDate) {
        if (loanIds.isEmpty()) {
            return true;
        }
        DynamicObjectCollection loanBills = QueryServiceHelper.query(LOAN_BILL, "id, lastrepaydate", new QFilter[]{new QFilter("id", "in", loanIds)});
        for (DynamicObject loanBill : loanBills) {
            Date lastRepayDate = loanBill.getDate("lastrepaydate");
            if (lastRepayDate != null && toLocalDate(endIntDate).isBefore(toLocalDate(lastRepayDate))) {
                getView().showTipNotification(getEndIntDateTip());
                return false;
            }
        }
        return true;
    }

    /**
     * A loan on a batch interest bill that is not audited yet may not be settled again. The tip
     * names the first such loan and all its pending batch numbers.
     */
    private boolean checkOnWayBatch(DynamicObject[] loanBills) {
        Set<Long> ids = new LinkedHashSet<>();
        Arrays.stream(loanBills).forEach(d -> ids.add((Long) d.getPkValue()));
        QFilter filter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()).and("entry.loanbillid", "in", new ArrayList<>(ids));
        DynamicObjectCollection batchRows = QueryServiceHelper.query(BATCH_INT_BILL, "billno, entry.loanbillid", filter.toArray());
        Map<Long, Set<String>> batchNos = new HashMap<>();
        for (DynamicObject row : batchRows) {
            long loanId = row.getLong("entry.loanbillid");
            if (ids.contains(loanId)) {
                batchNos.computeIfAbsent(loanId, k -> new LinkedHashSet<>()).add(row.getString("billno"));
            }
        }
        for (DynamicObject loanBill : loanBills) {
            Set<String> nos = batchNos.get((Long) loanBill.getPkValue());
            if (nos != null) {
                getView().showTipNotification(getExistOnWayDataTip(loanBill.getString("billno"), String.join(",", nos)));
                return false;
            }
        }
        return true;
    }

    /**
     * Interest from getStartDate(loan) to endDate, both days counted: not repaid principal ×
     * yearly rate ÷ 100 × days ÷ basis, HALF_UP at the currency's precision. E.g. 1,000,000 at
     * 3.6 % for 30 days on basis 360 gives 3000.00. A floating loan's interest is split into its
     * float part (ratefloatpoint) and the benchmark rest. Null when nothing is due.
     */
    private IntBillExtInfo calcInterest(DynamicObject loanBill, Date endDate) {
        Date startDate = getStartDate(loanBill);
        if (startDate == null || toLocalDate(startDate).isAfter(toLocalDate(endDate))) {
            return null;
        }
        int days = (int) ChronoUnit.DAYS.between(toLocalDate(startDate), toLocalDate(endDate)) + 1;
        BigDecimal principle = loanBill.getBigDecimal("notrepayamount");
        BigDecimal rate = loanBill.getBigDecimal("interestrate");
        int basisDay = getBasisDay(loanBill);
        DynamicObject currency = loanBill.getDynamicObject("currency");
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        BigDecimal amount = principle.multiply(rate).multiply(BigDecimal.valueOf(days))
                .divide(BigDecimal.valueOf(100L * basisDay), precision, RoundingMode.HALF_UP);
        if (amount.signum() <= 0) {
            return null;
        }
        boolean isFloatRate = InterestTypeEnum.isFloat(loanBill.getString("interesttype"));
        BigDecimal floatRate = InterestCalcHelper.getPointRate(isFloatRate, loanBill.getString("ratesign"), loanBill.getBigDecimal("ratefloatpoint"), null);
        BigDecimal floatInt = InterestCalcHelper.getPointInt(rate, amount, floatRate).setScale(precision, RoundingMode.HALF_UP);
        BigDecimal benchmarkInt = amount.subtract(floatInt);

        IntBillDetailExtInfo detail = new IntBillDetailExtInfo();
        detail.setBeginDate(startDate);
        detail.setEndDate(endDate);
        detail.setDays(days);
        detail.setPrinciple(principle);
        detail.setRate(rate);
        detail.setBasisDay(basisDay);
        detail.setAmount(amount);
        detail.setTotalInt(amount);
        detail.setFloatRate(floatRate);
        detail.setFloatInt(floatInt);
        detail.setBenchmarkInt(benchmarkInt);

        IntBillExtInfo intInfo = new IntBillExtInfo();
        intInfo.setBeginDate(startDate);
        intInfo.setEndDate(endDate);
        intInfo.setBizDate(endDate);
        intInfo.setAmount(amount);
        intInfo.setFloatInt(floatInt);
        intInfo.setBenchmarkInt(benchmarkInt);
        intInfo.setExtDetails(new ArrayList<>(Collections.singletonList(detail)));
        return intInfo;
    }

    /**
     * The day count basis from the loan's basis (e.g. "360", "365" or "actual_365"); 360 when the
     * loan names none.
     */
    private int getBasisDay(DynamicObject loanBill) {
        String basis = loanBill.containsProperty("basis") ? loanBill.getString("basis") : "";
        String digits = basis == null ? "" : basis.replaceAll("\\D", "");
        return digits.isEmpty() ? DEFAULT_BASIS_DAY : Integer.parseInt(digits);
    }

    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * The loans picked in the dialog, else those the loan list passed.
     */
    private List<Object> getSelectedLoanIds() {
        List<Object> ids = getRefIds("loanbill");
        return ids.isEmpty() ? getOpenerLoanIds() : ids;
    }

    private List<Object> getOpenerLoanIds() {
        Object loanBills = getView().getFormShowParameter().getCustomParams().get("loanbill");
        List<Object> ids = new ArrayList<>();
        if (EmptyUtil.isEmpty(loanBills)) {
            return ids;
        }
        Object[] bills = DynamicObjectSerializeUtil.deserialize(loanBills.toString(), EntityMetadataCache.getDataEntityType("ifm_loanbill"));
        for (Object bill : bills) {
            ids.add(((DynamicObject) bill).getPkValue());
        }
        return ids;
    }

    /**
     * Ids held by a multi-select reference field (rows holding fbasedataid).
     */
    private List<Object> getRefIds(String key) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : (DynamicObjectCollection) getModel().getValue(key)) {
            DynamicObject ref = row.getDynamicObject("fbasedataid");
            if (ref != null) {
                ids.add(ref.getPkValue());
            }
        }
        return ids;
    }

    /**
     * Fills a multi-select reference field with all ids.
     */
    private void setRefIds(String key, List<Object> ids) {
        if (ids.isEmpty()) {
            return;
        }
        DynamicObjectCollection rows = (DynamicObjectCollection) getModel().getValue(key);
        rows.clear();
        ids.forEach(id -> rows.addNew().set("fbasedataid", id));
    }

    /**
     * initParams carries ids as text.
     */
    private static List<Object> toIdList(Object value) {
        List<Object> ids = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object id : (Collection<?>) value) {
                ids.add(Long.valueOf(id.toString()));
            }
        }
        return ids;
    }
}
