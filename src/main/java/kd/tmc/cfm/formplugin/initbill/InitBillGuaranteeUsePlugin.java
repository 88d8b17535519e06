/*
 * Form plugin for opening-balance financing bills that manages the guarantee sub-entry
 * (gmsubentry) under each drawdown row (loanentry). It narrows the guarantee-contract picker by
 * audit status, debtor, guarantee way, contracts already on the row and the credit-guarantee flag.
 * When a contract is picked, it fills in that contract's amount, currency, exchange rate and
 * creditor. It keeps each row's guarantee amount and ratio in step with the drawdown amount, and
 * it copies non-credit guarantees into newly added drawdown rows. On save it checks each guarantee
 * amount against the contract's available amount and asks for confirmation before a second save
 * goes through.
 */
package kd.tmc.cfm.formplugin.initbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cfm.formplugin.common.InitBillCreditLinkGmHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.GuaUseStatusEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class InitBillGuaranteeUsePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Callback id of the over-amount confirm box; confirmCallBack matches on it so that only this
     * dialog's Yes answer restarts the save.
     */
    public static final String CONFIRM_GUARANTEE_AMOUNT = "confirm_guarantee_amount";
    /**
     * Option variable put on the repeated save; verifyGuaranteeContractAmt returns at once when it
     * is present, so the confirm box is not shown a second time.
     */
    public static final String AFTER_CONFIRM = "afterConfirm";

    // 业务单据担保方式 -> 担保管理担保方式
    private static Map<String, String> guaranteeWayMap = new HashMap<>(8);

    static {
        // Keys are the guarantee-way codes stored on the business bill and values are the terms
        // matched against the contract's guaranteeway field; any code not listed here passes
        // through convertGuaranteeWay unchanged.
        guaranteeWayMap.put("2", "ensure");
        guaranteeWayMap.put("3", "ensuamt");
        guaranteeWayMap.put("4", "mortgage");
        guaranteeWayMap.put("5", "pledge");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both controls are looked up with a null check, so the plugin can be attached to forms
        // that lack the grid or the contract field.
        EntryGrid gContractGrid = this.getControl("gmsubentry");
        if (gContractGrid != null) {
            gContractGrid.addHyperClickListener(this);
        }
        BasedataEdit gContract = getView().getControl("gcontract");
        if (gContract != null) {
            gContract.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the guarantee-contract picker is filtered; any other F7 field opens with its
        // default list.
        String key = evt.getProperty().getName();
        if (!key.equals("gcontract")) {
            return;
        }
        // Filters are chained onto gQF in order, and each addQFilter_ step cancels the picker and
        // returns false when a required header value is missing, so later filters are never built
        // on incomplete data.
        QFilter gQF = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // 债务人
        if (!addQFilter_debtor(evt, gQF)) return;
        // 担保方式
        if (!addQFilter_guaranteeWay(evt, gQF)) return;
        // 已添加的担保合同不可选择
        int parentIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
        // The parent row is the currently selected drawdown row, so exclusion applies only to
        // contracts already chosen under that drawdown, not across the whole bill.
        DynamicObject parentRow = getModel().getEntryRowEntity("loanentry", parentIndex);
        DynamicObjectCollection subEntry = parentRow.getDynamicObjectCollection("gmsubentry");
        if (EmptyUtil.isNoEmpty(subEntry)) {
            // Empty contract cells are filtered out before getPkValue, so half-filled sub rows do
            // not put a null into the "not in" list.
            List<Object> gcIds = subEntry.stream()
                    .filter(r -> EmptyUtil.isNoEmpty(r.getDynamicObject("gcontract")))
                    .map(r -> r.getDynamicObject("gcontract"))
                    .map(r -> r.getPkValue())
                    .collect(Collectors.toList());
            gQF.and(new QFilter("id", "not in", gcIds));
        }

        // 信用担保
        gQF.and(new QFilter("guaranteevarieties.creditguarantee", "=",
                Boolean.valueOf("cfm_creditlimit".equals(this.getModel().getDataEntity().getDataEntityType().getName()))));

        // The finished filter is appended to the list's existing filters, so it narrows whatever
        // the picker already had rather than replacing it.
        ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
        showParam.getListFilterParameter().getQFilters().add(gQF);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read, so a batch change affecting several rows
        // is handled as if just its first row changed.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();

        switch (propertyName) {
            case "gcontract":
                // 源单已引用的担保合同不能修改
                if (EmptyUtil.isNoEmpty(oldValue)) {
                    // The old contract's id is checked against guarantee uses that the source bill
                    // already references; a non-null result is the bill number list used in the
                    // tip, and the field is put back to the old contract.
                    String gContractBillNo = filterOriginalGContract(Collections.singletonList(((DynamicObject) oldValue).getLong("id")));
                    if (EmptyUtil.isNoEmpty(gContractBillNo)) {
                        this.getView().showTipNotification(ResManager.loadKDString("原担保合同【%s】不能修改", "InitBillGuaranteeUsePlugin_0", "tmc-cfm-formplugin", gContractBillNo));
                        getModel().setValue("gcontract", oldValue, rowIndex);
                        // This break only leaves the switch, so bizPropChanged still runs after a
                        // reverted contract change.
                        break;
                    }
                }
                gContractChgEvt_init(rowIndex, newValue);
                break;

            case "gamount":
                // A changed guarantee amount recalculates ratios for the current row and for rows
                // with the same creditor.
                gRatioChgEvt_init(rowIndex, newValue);
                break;

            case "gratio":
                // A changed ratio recalculates guarantee amounts in the same way, using the
                // currency precision.
                gAmountChgEvt_init(rowIndex, newValue);
                break;

            case "gstatus":
                // Marking a guarantee as relieved zeroes its ratio on the same sub row.
                if (GuaUseStatusEnum.RELIEVED.getValue().equals(newValue)) {
                    getModel().setValue("gratio", BigDecimal.ZERO, rowIndex);
                }
                break;
        }

        bizPropChanged(e);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();

        switch (entryName) {

            case "loanentry":
                RowDataEntity[] dataEntities = e.getRowDataEntities();
                if (EmptyUtil.isEmpty(dataEntities))
                    return;
                // Only the first added row is handled; the very first drawdown row has no
                // predecessor to copy from.
                int rowIndex = dataEntities[0].getRowIndex();
                // 新增行时带出上一行非信用担保的担保分录
                if (rowIndex == 0) {
                    return;
                }

                DynamicObject preRow = getModel().getEntryRowEntity("loanentry", rowIndex - 1);
                DynamicObjectCollection preRowSubEntry = preRow.getDynamicObjectCollection("gmsubentry");

                if (EmptyUtil.isEmpty(preRowSubEntry))
                    return;

                DynamicObject curRow = getModel().getEntryRowEntity("loanentry", rowIndex);
                DynamicObjectCollection curRowSubEntry = curRow.getDynamicObjectCollection("gmsubentry");
                // The new row's sub entry is cleared first, so any default rows are replaced by
                // the copied set rather than mixed with it.
                curRowSubEntry.clear();

                for (DynamicObject preSub : preRowSubEntry) {
                    // Credit-guarantee rows are not carried over; only the other contracts are
                    // duplicated into the new drawdown.
                    if (preSub.getBoolean("gcreditguarantee")) {
                        continue;
                    }

                    // Contract, ratio, contract amount and currency, exchange rate, comment and
                    // creditor fields are copied; gamount and gstatus are not among the copied
                    // fields.
                    DynamicObject curSub = curRowSubEntry.addNew();
                    curSub.set("gcontract", preSub.get("gcontract"));
                    curSub.set("gcreditguarantee", preSub.get("gcreditguarantee"));
                    curSub.set("gratio", preSub.get("gratio"));

                    curSub.set("gcontractamount", preSub.get("gcontractamount"));
                    curSub.set("gcontractcurrency", preSub.get("gcontractcurrency"));
                    curSub.set("gexchrate", preSub.get("gexchrate"));
                    curSub.set("gcomment", preSub.get("gcomment"));

                    curSub.set("gcreditortype", preSub.get("gcreditortype"));
                    curSub.set("gcreditor", preSub.get("gcreditor"));
                    curSub.set("gcreditortext", preSub.get("gcreditortext"));
                }
                break;

        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        if ("gratio".equals(source.getKey())) {
            // A null or zero ratio is rejected before it reaches the model, and updateView redraws
            // the cell so the rejected value does not stay on screen.
            if (e.getValue() == null || BigDecimal.ZERO.compareTo(new BigDecimal((String) e.getValue())) == 0) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("“担保比例(%)”必须大于0。", "InitBillGuaranteeUsePlugin_1", "tmc-cfm-formplugin"));
                this.getView().updateView("gratio", e.getRowIndex());
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = (FormOperate) args.getSource();
        String opKey = op.getOperateKey();
        switch (opKey) {

            case "save":
                // 担保金额超出被担保金额，出现二次确认框
                verifyGuaranteeContractAmt(args, op);
                break;

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes on the over-amount dialog restarts the save; No or closing leaves the save
        // that was cancelled in verifyGuaranteeContractAmt cancelled.
        if (CONFIRM_GUARANTEE_AMOUNT.equals(callBackId) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            OperateOption option = OperateOption.create();
            // The AFTER_CONFIRM marker makes the repeated save skip the amount check, so the user
            // is not asked again in a loop.
            option.setVariableValue(AFTER_CONFIRM, "true");
            this.getView().invokeOperation("save", option);
        }
    }

    /**
     * 添加担保方式条件<br>
     * 1. 获取界面上担保方式的枚举值<br>
     * 2. 转化为担保管理中的担保方式<br>
     * 3. 设置条件<br>
     *
     * @param evt
     * @param gQF
     * @return
     */
    private boolean addQFilter_guaranteeWay(BeforeF7SelectEvent evt, QFilter gQF) {
        // 获取担保方式
        String gWayPropName = getGuaranteeWayProp();
        String gWays = null;
        // A dotted property name such as "parent.field" is read as a field on a header base-data
        // object; a plain name is read directly as a string from the header.
        if (gWayPropName.indexOf('.') > 0) {
            String[] gwayProps = gWayPropName.split("\\.");
            String gwayParent = gwayProps[0];
            String gwayProp = gwayProps[1];
            DynamicObject gwayPDO = (DynamicObject) this.getModel().getValue(gwayParent);
            if (gwayPDO != null) {
                gWays = gwayPDO.getString(gwayProp);
            }
        } else {
            gWays = (String) this.getModel().getValue(gWayPropName);
        }

        // A value made only of commas counts as empty, so the picker is cancelled with a prompt to
        // choose a guarantee way first.
        if (gWays == null || EmptyUtil.isEmpty(gWays.replaceAll(",", ""))) {
            getView().showTipNotification(ResManager.loadKDString("请先选择担保方式", "InitBillGuaranteeUsePlugin_2", "tmc-cfm-formplugin"));
            evt.setCancel(true);
            return false;
        }
        String[] gWaysArr = gWays.split(",");
        // 将担保方式转化到担保管理担保方式
        gWaysArr = convertGuaranteeWay(gWaysArr);
        // The seed condition 1 = 2 never matches, so OR-ing the "like" clauses onto it yields a
        // filter that matches only contracts whose guaranteeway contains at least one of the
        // chosen ways; with no non-empty way, nothing matches.
        QFilter gwayQF = new QFilter("1", "=", 2);
        for (String qw : gWaysArr) {
            if (EmptyUtil.isNoEmpty(qw)) {
                // A "like %way%" match is used because a contract's guaranteeway can hold several
                // ways in one string.
                gwayQF.or(new QFilter("guaranteeway", "like", "%" + qw + "%"));
            }
        }
        gQF.and(gwayQF);
        return true;
    }

    /**
     * 添加债权人条件<br>
     * 债权人类型为其他时按债权人名称筛选担保合同，否则按债权人筛选<br>
     *
     * @param evt
     * @param gQF
     * @return
     */
    private boolean addQFilter_creditor(BeforeF7SelectEvent evt, QFilter gQF) {
        String formId = this.getView().getFormShowParameter().getFormId();
        // The bond opening bill skips creditor filtering entirely and accepts any creditor.
        if ("cfm_initbill_bond".equals(formId)) {
            return true;
        }
        String textCreditor = (String) getModel().getValue("textcreditor");
        if (EmptyUtil.isEmpty(textCreditor)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("请先选择“%s”", "InitBillGuaranteeUsePlugin_3", "tmc-cfm-formplugin"), getModel().getProperty("textcreditor").getDisplayName().getLocaleValue()));
            evt.setCancel(true);
            return false;
        }
        // Creditor type OTHER has only a free-text creditor, so contracts are matched on
        // creditortext; other types match on the creditor reference from the header.
        if (CreditorTypeEnum.OTHER.getValue().equals(getModel().getValue("creditortype"))) {
            gQF.and("creditortext", "=", textCreditor);
        } else {
            gQF.and("creditor", "=", getModel().getValue("creditor"));
        }
        return true;
    }

    private boolean addQFilter_debtor(BeforeF7SelectEvent evt, QFilter gQF) {
        // The investment opening bill filters on its debtor fields; every other form filters on
        // the header org as the guaranteed organisation.
        boolean isInvestInit = "cim_invest_initbill".equals(this.getView().getFormShowParameter().getFormId());
        DynamicObject org;
        if (isInvestInit) {
            // 文本与基础资料的判断
            if (CreditorTypeEnum.OTHER.getValue().equals(getModel().getValue("debtortype"))) {
                String textDebtor = (String) getModel().getValue("textdebtor");
                if (EmptyUtil.isEmpty(textDebtor)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("请先选择“%s”", "InitBillGuaranteeUsePlugin_3", "tmc-cfm-formplugin"), getModel().getProperty("org").getDisplayName().getLocaleValue()));
                    evt.setCancel(true);
                    return false;
                }
                gQF.and("entry_guaranteedorg.b_guaranteedorgtext", "=", textDebtor);
            } else {
                Long debtorId = (Long) getModel().getValue("debtor");
                if (EmptyUtil.isEmpty(debtorId)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("请先选择“%s”", "InitBillGuaranteeUsePlugin_3", "tmc-cfm-formplugin"), getModel().getProperty("org").getDisplayName().getLocaleValue()));
                    evt.setCancel(true);
                    return false;
                }
                gQF.and("entry_guaranteedorg.b_guaranteedorg", "in", debtorId);
            }
        } else {
            org = (DynamicObject) getModel().getValue("org");
            if (EmptyUtil.isEmpty(org)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("请先选择“%s”", "InitBillGuaranteeUsePlugin_3", "tmc-cfm-formplugin"), getModel().getProperty("org").getDisplayName().getLocaleValue()));
                evt.setCancel(true);
                return false;
            }
            gQF.and("entry_guaranteedorg.b_guaranteedorg", "in", org.getPkValue());
        }
        return true;
    }

    /**
     * 转化为担保管理的担保方式
     *
     * @param gWaysArr
     * @return
     */
    protected String[] convertGuaranteeWay(String[] gWaysArr) {
        // Each incoming code is mapped in order and the output keeps the same length; for example,
        // ["2","9"] becomes ["ensure","9"].
        List<String> gWays = new ArrayList<>(gWaysArr.length);
        for (String w : gWaysArr) {
            String gw = guaranteeWayMap.get(w);
            if (gw != null) {
                gWays.add(gw);
            } else {
                // 存在找不到的话保持原值
                gWays.add(w);
            }
        }
        return gWays.toArray(new String[0]);
    }

    protected String getBizPropName(String prop) {
        if ("bizamount".equals(prop)) {
            // Two deal-bill forms keep their business amount under a different field, so bizamount
            // is resolved by form id before falling back to the per-entity lookup in
            // GuaranteeUseHelper.
            if ("ifm_bizdealbill_fin".equals(((FormView) this.getView()).getFormId())) {
                return "amount";
            }
            if ("ifm_bizdealbill_loan".equals(((FormView) this.getView()).getFormId())) {
                return "drawamount";
            }
        }
        String entityName = this.getModel().getDataEntityType().getName();
        // Every other property name is resolved from the entity name through GuaranteeUseHelper.
        return GuaranteeUseHelper.getBizPropName(entityName, prop);
    }

    protected String getGuaranteeOrgProp() {
        // The debtor property gives the organisation whose exchange rate table is used when
        // contract and business currencies differ.
        return getBizPropName("debtor");
    }

    protected String getGuaranteeWayProp() {
        return getBizPropName("bizguaranteeway");
    }

    protected String getBizAmountProp() {
        return getBizPropName("bizamount");
    }

    protected String getBizCurrencyProp() {
        return getBizPropName("bizcurrency");
    }

    /**
     * 担保合同是否已被源单引用<br>
     * 是则返回这些担保合同的编号（逗号分隔）<br>
     * 否则返回空<br>
     *
     * @return
     */
    private String filterOriginalGContract(List<Long> guaranteeContractIds) {
        DynamicObject sourceBill = null;
        // The field holding the source bill depends on the entity type: letter-of-guarantee apply,
        // the three contract apply types and the letter-of-credit apply each have their own; any
        // other entity has no source and the method returns null.
        if ("gm_letterofguaapply".equals(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
            sourceBill = (DynamicObject) this.getModel().getValue("letterofguarantee");
        } else if ("cfm_contract_apply".equals(this.getModel().getDataEntity().getDynamicObjectType().getName())
                || "ifm_contract_apply".equals(this.getModel().getDataEntity().getDynamicObjectType().getName())
                || "cim_contract_apply".equals(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
            sourceBill = (DynamicObject) this.getModel().getValue("loancontractbill");
        } else if ("lc_bizapply".equals(this.getModel().getDataEntity().getDynamicObjectType().getName())) {
            sourceBill = (DynamicObject) this.getModel().getValue("lettercredit");
        }
        if (sourceBill == null) {
            return null;
        }

        QFilter idFilter = new QFilter("gsrcbillid", "=", sourceBill.getPkValue());
        // Guarantee-use records are loaded for the source bill's id with only the gcontract field,
        // which is enough to compare contract ids and read bill numbers.
        DynamicObject[] gcBills = BusinessDataServiceHelper.load("gm_guaranteeuse", "gcontract", new QFilter[]{idFilter});
        if (EmptyUtil.isEmpty(gcBills)) {
            return null;
        }

        // 筛选原合同不能更改
        List<DynamicObject> selectedOldGContracts = Arrays.stream(gcBills)
                .filter(o -> guaranteeContractIds.contains(o.getDynamicObject("gcontract").getLong("id")))
                .collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(selectedOldGContracts)) {
            StringBuilder gContractBillNos = new StringBuilder();
            // The bill numbers are joined with commas and no trailing comma; for example, two
            // matches give "A,B".
            for (int i = 0; i < selectedOldGContracts.size(); i++) {
                DynamicObject selectedOldGContract = selectedOldGContracts.get(i);
                gContractBillNos.append(selectedOldGContract.getDynamicObject("gcontract").getString("billno"));
                if (i != selectedOldGContracts.size() - 1) {
                    gContractBillNos.append(",");
                }
            }
            return gContractBillNos.toString();
        }

        return null;
    }

    /**
     * 主表币种、组织、债权人、债务人变化时清空提款分录<br>
     * 提款金额变化时，按担保比例重新分配担保金额<br>
     *
     * @param e
     */
    protected void bizPropChanged(PropertyChangedArgs e) {

        String propertyName = e.getProperty().getName();

        Object newValue = e.getChangeSet()[0].getNewValue();

        switch (propertyName) {

            // Changing currency, org or either party on the header invalidates every drawdown row,
            // so the whole loanentry is deleted; an already empty entry is left alone.
            case "currency":
            case "org":
            case "creditor":
            case "textcreditor":
            case "debtor":
                DynamicObjectCollection parentEntry = this.getModel().getEntryEntity("loanentry");
                if (EmptyUtil.isEmpty(parentEntry)) {
                    return;
                }
                this.getModel().deleteEntryData("loanentry");
                break;
            case "drawamount":
                BigDecimal newBizAmount = (BigDecimal) newValue;
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                DynamicObject parentRow = getModel().getEntryRowEntity("loanentry", rowIndex);
                DynamicObjectCollection subEntry = parentRow.getDynamicObjectCollection("gmsubentry");
                if (EmptyUtil.isEmpty(subEntry)) {
                    return;
                }
                // Only sub rows whose creditor type and creditor equal the header's are
                // redistributed; if the header has no creditor type or creditor, no row matches
                // and amounts stay as they were.
                String creditorType = (String) getModel().getValue("creditortype");
                Long creditor = (Long) getModel().getValue("creditor");
                List<DynamicObject> gcList = subEntry.stream()
                        .filter(f -> EmptyUtil.isNoEmpty(creditorType) && ((creditor != null) && creditorType.equals(f.getString("gcreditortype")) && creditor.equals(f.getLong("gcreditor"))))
                        .collect(Collectors.toList());
                // sumRatio is totalled over the matching rows only, and decides whether the last
                // sub row takes the remainder.
                BigDecimal sumRatio = gcList.stream()
                        .map(v -> v.getBigDecimal("gratio"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal sumAmount = BigDecimal.ZERO;
                for (int i = 0; i < subEntry.size(); i++) {
                    DynamicObject gcBill = subEntry.get(i);
                    if (EmptyUtil.isNoEmpty(creditorType) && (creditor != null) && creditorType.equals(gcBill.getString("gcreditortype")) && creditor.equals(gcBill.getLong("gcreditor"))) {
                        BigDecimal ratio = (BigDecimal) getModel().getValue("gratio", i, rowIndex);
                        // 最后一行重新计算，解决精度问题
                        if (Constants.ONE_HUNDRED.compareTo(sumRatio) == 0 && i == subEntry.size() - 1) {

                            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gamount", newBizAmount.subtract(sumAmount), i, rowIndex);
                        } else {

                            // Other rows get drawamount × ratio ÷ 100 rounded half-up to 6 places,
                            // and the stored value is read back into sumAmount for the remainder
                            // above.
                            BigDecimal gAmount = newBizAmount.multiply(ratio).divide(Constants.ONE_HUNDRED, 6, RoundingMode.HALF_UP);

                            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gamount", gAmount, i, rowIndex);
                            sumAmount = sumAmount.add((BigDecimal) getModel().getValue("gamount", i, rowIndex));
                        }
                    }
                }
                break;
        }
    }

    /**
     * 担保合同变化
     * <br>
     * 带出担保合同金额、担保合同币种、信用担保标识；<br>
     * 非信用担保时再带出折算汇率、债权人及默认的担保金额和担保比例<br>
     */
    private void gContractChgEvt_init(int rowIndex, Object newValue) {
        // Clearing the contract changes nothing here; the filled-in fields keep their previous
        // values.
        if (EmptyUtil.isNoEmpty(newValue)) {
            // 选择担保合同，触发的逻辑
            DynamicObject gContractF7 = (DynamicObject) newValue;
            // The parent index is the selected drawdown row, so this assumes the edited sub row
            // belongs to that drawdown.
            int parentIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
            // 设置担保合同金额、币种
            this.getModel().setValue("gcontractamount", gContractF7.getBigDecimal("amount"), rowIndex, parentIndex);
            this.getModel().setValue("gcontractcurrency", gContractF7.getDynamicObject("currency"), rowIndex, parentIndex);
            // 担保合同的担保品种为信用担保时为true，否则为false
            setCreditGuarantee(gContractF7, rowIndex, parentIndex);
            // setCreditGuarantee only writes the flag when the contract has a guarantee variety; a
            // credit guarantee stops here and gets no exchange rate, creditor or default amount.
            if ((Boolean) getModel().getValue("gcreditguarantee", rowIndex, parentIndex)) {
                // 如果选的是信用担保，则不需要汇率
                return;
            } else {
                // 对比两个币种
                DynamicObject gCcy = gContractF7.getDynamicObject("currency");
                // 获取业务币种
                String bizCcyPropName = getBizCurrencyProp();
                DynamicObject bizCCy = (DynamicObject) getModel().getValue(bizCcyPropName);
                // With no business currency on the header the currencies count as equal, and the
                // rate falls back to 1.
                boolean diffCurrency = bizCCy != null && !gCcy.getPkValue().equals(bizCCy.getPkValue());
                // 不同币种取汇率
                BigDecimal rate;
                if (diffCurrency) {
                    String gOrgPropName = getGuaranteeOrgProp();
                    DynamicObject company = (DynamicObject) getModel().getValue(gOrgPropName);
                    // The rate runs from the business currency to the contract currency and uses
                    // the guaranteed organisation's rate table at today's date.
                    rate = TmcBusinessBaseHelper.getExchangeRate(bizCCy.getLong("id"), gCcy.getLong("id"), company.getLong("id"), DateUtils.getCurrentDate());
                } else {
                    // 汇率为1
                    rate = BigDecimal.ONE;
                }
                // 不同币种时汇率可编辑
                this.getView().setEnable(diffCurrency, rowIndex, "gexchrate");
                getModel().setValue("gexchrate", rate, rowIndex, parentIndex);

                // 设置默认值
                DynamicObject parentRow = getModel().getEntryRowEntity("loanentry", parentIndex);
                BigDecimal bizAmount = parentRow.getBigDecimal("drawamount");
                // 担保比例=100，担保金额=提款金额
                // 带出主表的债权人类型和债权人
                String curCreditorType = (String) getModel().getValue("creditortype");
                Long curCreditor = (Long) getModel().getValue("creditor");
                // The new sub row takes the header's creditor type, creditor and creditor text,
                // which the amount and ratio handlers later use to group rows by creditor.
                getModel().setValue("gcreditortype", curCreditorType, rowIndex, parentIndex);
                getModel().setValue("gcreditor", curCreditor, rowIndex, parentIndex);
                // 债权人名称
                getModel().setValue("gcreditortext", getModel().getValue("textcreditor"), rowIndex, parentIndex);

                // The defaults cover the whole drawdown: the amount equals drawamount and the
                // ratio is 100.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gamount", bizAmount, rowIndex, parentIndex);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gratio", Constants.ONE_HUNDRED, rowIndex, parentIndex);
            }
        }
    }

    private void setCreditGuarantee(DynamicObject gContract, int rowIdx, int parentIndex) {
        if (gContract != null) {
            DynamicObject guarantee = gContract.getDynamicObject("guaranteevarieties");
            if (guarantee != null) {
                // The credit-guarantee flag is read from the guarantee-variety record through a
                // cached load of its id and creditguarantee fields, rather than from the contract.
                DynamicObject guaranteeVar = TmcDataServiceHelper.loadSingleFromCache(guarantee.getPkValue(), "gm_guaranteevarieties", "id,creditguarantee");
                this.getModel().setValue("gcreditguarantee", Boolean.valueOf(guaranteeVar.getBoolean("creditguarantee")), rowIdx, parentIndex);
            }
        }
    }

    /**
     * 担保金额变化时，重新计算当前行及同一债权人其他担保分录的担保比例<br>
     *
     * @param rowIndex
     * @param newValue
     */
    private void gRatioChgEvt_init(int rowIndex, Object newValue) {

        // Runs when the guarantee amount changes and derives ratios as amount ÷ base × 100 at 10
        // decimal places.
        int parentIndex = this.getModel().getEntryCurrentRowIndex("loanentry");

        if (EmptyUtil.isEmpty(newValue)) {
            // A cleared amount sets this row's ratio to 0 and leaves the other rows untouched.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gratio", 0, rowIndex, parentIndex);
            return;
        }

        DynamicObject parentRow = this.getModel().getEntryRowEntity("loanentry", parentIndex);
        DynamicObject curGmContract = (DynamicObject) getModel().getValue("gcontract", rowIndex, parentIndex);
        // A row with no contract is not recalculated.
        if (EmptyUtil.isEmpty(curGmContract)) {
            return;
        }
        BigDecimal bizAmount = parentRow.getBigDecimal("drawamount");
        DynamicObjectCollection gcs = parentRow.getDynamicObjectCollection("gmsubentry");

        // 当前行有债权人时，只处理同一债权人的担保分录
        List<DynamicObject> gcsList = gcs.stream().collect(Collectors.toList());
        String curCreditorType = (String) getModel().getValue("gcreditortype", rowIndex, parentIndex);
        Long curCreditor = (Long) getModel().getValue("gcreditor", rowIndex, parentIndex);
        // When the row has a creditor, the base becomes that creditor's business amount from the
        // helper's map, keyed by creditor type joined with creditor id, with drawamount as the
        // fallback; only rows of the same creditor take part.
        if (EmptyUtil.isNoEmpty(curCreditorType) && curCreditor != null) {
            Map<String, BigDecimal> bizAmountMap = InitBillCreditLinkGmHelper.getInitBankSyncMaps(this.getModel().getDataEntityType().getName(), this.getModel(), parentIndex);
            // 按债权人取业务金额
            bizAmount = bizAmountMap.containsKey(curCreditorType + curCreditor) ? bizAmountMap.get(curCreditorType + curCreditor) : bizAmount;
            gcsList = new ArrayList<>(gcs.size());
            for (DynamicObject gc : gcs) {
                String creditorType = gc.getString("gcreditortype");
                Long creditor = gc.getLong("gcreditor");
                if (EmptyUtil.isNoEmpty(creditorType) && (creditor != null) && (curCreditorType.equals(creditorType)) && curCreditor.equals(creditor)) {
                    gcsList.add(gc);
                }
            }
        }
        // A zero base would make the division fail, so the ratio is simply set to 0.
        if (bizAmount.compareTo(BigDecimal.ZERO) == 0) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gratio", 0, rowIndex, parentIndex);
            return;
        }
        // 获取担保金额之和
        BigDecimal sumAmount = gcsList.stream()
                .map(g -> g.getBigDecimal("gamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        BigDecimal sumRatio = BigDecimal.ZERO;
        // 分配比例可能存在误差，最后一行重新计算
        Map<Long, BigDecimal> gRatioMap = new HashMap<>(gcsList.size());
        for (int i = 0; i < gcsList.size(); i++) {
            DynamicObject gContract = gcsList.get(i).getDynamicObject("gcontract");
            if (EmptyUtil.isEmpty(gContract)) {
                continue;
            }
            BigDecimal gRatio;
            // When the amounts add up exactly to the base, the last listed row takes 100 minus the
            // other ratios; for example, three amounts of 100 on a base of 300 give 33.3333333333
            // twice and then 33.3333333334.
            if (sumAmount.compareTo(bizAmount) == 0 && i == gcsList.size() - 1) {
                // 金额之和等于业务金额时，最后一行取剩余比例
                gRatio = Constants.ONE_HUNDRED.subtract(sumRatio);
            } else {
                gRatio = Constants.ONE_HUNDRED
                        .multiply(gcsList.get(i).getBigDecimal("gamount"))
                        .divide(bizAmount, 10, RoundingMode.HALF_UP);
                sumRatio = sumRatio.add(gRatio);
            }

            // Ratios are keyed by contract id so the write-back loop below can find them by
            // contract while walking the full sub entry.
            gRatioMap.put(gContract.getLong("id"), gRatio);
        }

        // The edited row's own ratio always comes straight from its new amount, even when other
        // rows are not rewritten.
        TmcViewInputHelper.setValWithoutPropChgEvt(
                this.getView(), this.getModel(), "gratio",
                Constants.ONE_HUNDRED
                        .multiply((BigDecimal) newValue)
                        .divide(bizAmount, 10, RoundingMode.HALF_UP),
                rowIndex, parentIndex);

        // An amount total above the base only raises a tip and leaves the other rows' ratios as
        // they are; an exact match rewrites each same-creditor row from the map.
        if (sumAmount.compareTo(bizAmount) > 0) {
            getView().showTipNotification(ResManager.loadKDString("担保金额之和大于业务金额。", "InitBillGuaranteeUsePlugin_4", "tmc-cfm-formplugin"));
        } else if (sumAmount.compareTo(bizAmount) == 0) {
            // 担保金额之和等于业务金额时，按计算出的比例重新设置，以免最后一行精度丢失
            for (int i = 0; i < gcs.size(); i++) {
                DynamicObject gc = gcs.get(i);
                DynamicObject gContract = gc.getDynamicObject("gcontract");
                if (EmptyUtil.isEmpty(gContract)) {
                    continue;
                }
                // 只处理同一债权人的分录
                String creditorType = gc.getString("gcreditortype");
                Long creditor = gc.getLong("gcreditor");
                // Rows are written back only when the current row has a creditor, so without one
                // the computed map is never applied.
                if (EmptyUtil.isNoEmpty(curCreditorType) && curCreditor != null && EmptyUtil.isNoEmpty(creditorType)
                        && creditor != null && curCreditorType.equals(creditorType) && curCreditor.equals(creditor)) {

                    TmcViewInputHelper.setValWithoutPropChgEvt(
                            this.getView(),
                            this.getModel(), "gratio",
                            gRatioMap.get(gContract.getLong("id")),
                            i,
                            parentIndex);
                }
            }
        }
    }

    private int getBaseCurrencyScale() {
        DynamicObject baseCurrencyDo = (DynamicObject) this.getModel().getValue("currency");
        // Amount precision comes from the header currency; with no currency, 6 places are used.
        return EmptyUtil.isNoEmpty(baseCurrencyDo) ? baseCurrencyDo.getInt("amtprecision") : 6;
    }

    /**
     * 担保比例变化时，重新计算当前行及同一债权人其他担保分录的担保金额<br>
     *
     * @param rowIndex
     * @param newValue
     */
    private void gAmountChgEvt_init(int rowIndex, Object newValue) {

        // Mirror of gRatioChgEvt_init: a changed ratio drives guarantee amounts, rounded to the
        // header currency's precision.
        int parentIndex = this.getModel().getEntryCurrentRowIndex("loanentry");
        // 清空则设置为0
        if (EmptyUtil.isEmpty(newValue)) {
            // A cleared ratio sets this row's amount to 0.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gamount", 0, rowIndex, parentIndex);
            return;
        }
        DynamicObject parentRow = this.getModel().getEntryRowEntity("loanentry", parentIndex);
        // 提款金额
        BigDecimal bizAmount = parentRow.getBigDecimal("drawamount");
        // 当前提款的所有担保分录
        DynamicObjectCollection gcs = parentRow.getDynamicObjectCollection("gmsubentry");
        // 当前行有债权人时，只处理同一债权人的担保分录
        List<DynamicObject> gcsList = gcs.stream().collect(Collectors.toList());
        String curCreditorType = (String) getModel().getValue("gcreditortype", rowIndex, parentIndex);
        Long curCreditor = (Long) getModel().getValue("gcreditor", rowIndex, parentIndex);
        // The same creditor-specific base and same-creditor row set are used as in the ratio
        // handler.
        if (EmptyUtil.isNoEmpty(curCreditorType) && curCreditor != null) {
            Map<String, BigDecimal> bizAmountMap = InitBillCreditLinkGmHelper.getInitBankSyncMaps(this.getModel().getDataEntityType().getName(), this.getModel(), parentIndex);
            // 按债权人取业务金额
            bizAmount = bizAmountMap.containsKey(curCreditorType + curCreditor) ? bizAmountMap.get(curCreditorType + curCreditor) : bizAmount;
            gcsList = new ArrayList<>(gcs.size());
            for (DynamicObject gc : gcs) {
                String creditorType = gc.getString("gcreditortype");
                Long creditor = gc.getLong("gcreditor");
                if (EmptyUtil.isNoEmpty(creditorType) && (creditor != null) && curCreditorType.equals(creditorType) && curCreditor.equals(creditor)) {
                    gcsList.add(gc);
                }
            }
        }
        // With a zero base every amount would be 0, so the row is set to 0 and no other row is
        // recalculated.
        if (bizAmount.compareTo(BigDecimal.ZERO) == 0) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gamount", 0, rowIndex, parentIndex);
            return;
        }
        // 主币种精度
        int scale = getBaseCurrencyScale();
        // 获取比例之和
        BigDecimal sumRatio = gcsList.stream()
                .map(g -> g.getBigDecimal("gratio"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // 分配金额可能存在误差，最后一行重新计算,这里同比例处理方式保持一致
        BigDecimal sumAmount = BigDecimal.ZERO;
        Map<Long, BigDecimal> gAmountMap = new HashMap<>(gcsList.size());
        for (int i = 0; i < gcsList.size(); i++) {
            DynamicObject gContract = gcsList.get(i).getDynamicObject("gcontract");
            if (EmptyUtil.isEmpty(gContract)) {
                continue;
            }
            BigDecimal gAmount;
            // 比例之和为100%时，最后一行取剩余金额
            if (Constants.ONE_HUNDRED.compareTo(sumRatio) == 0 && i == gcsList.size() - 1) {
                gAmount = bizAmount.subtract(sumAmount);
            } else {
                // 根据比例算金额
                BigDecimal gRatio = gcsList.get(i).getBigDecimal("gratio");
                // Other rows get base × ratio ÷ 100, rounded half-up to the currency scale.
                gAmount = bizAmount
                        .multiply(gRatio)
                        .divide(Constants.ONE_HUNDRED, scale, RoundingMode.HALF_UP);
                sumAmount = sumAmount.add(gAmount);
            }
            gAmountMap.put(gContract.getLong("id"), gAmount);
        }
        // 按填写的比例设置当前行的金额
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gamount",
                bizAmount
                        .multiply((BigDecimal) newValue)
                        .divide(Constants.ONE_HUNDRED, scale, RoundingMode.HALF_UP),
                rowIndex, parentIndex);
        // A ratio total over 100 only raises a tip; an exact 100 rewrites amounts on the
        // same-creditor rows from the map.
        if (sumRatio.compareTo(Constants.ONE_HUNDRED) > 0) {
            getView().showTipNotification(ResManager.loadKDString("担保比例之和超过100%。", "InitBillGuaranteeUsePlugin_5", "tmc-cfm-formplugin"));
        } else if (sumRatio.compareTo(Constants.ONE_HUNDRED) == 0) {
            // 担保比例之和为100%时，按计算出的金额重新设置，以免最后一行精度丢失
            for (int i = 0; i < gcs.size(); i++) {
                DynamicObject gc = gcs.get(i);
                DynamicObject gContract = gc.getDynamicObject("gcontract");
                if (EmptyUtil.isEmpty(gContract)) {
                    continue;
                }
                // 只处理同一债权人的分录
                String creditorType = gc.getString("gcreditortype");
                Long creditor = gc.getLong("gcreditor");
                // As in the ratio handler, nothing is written back when the current row has no
                // creditor.
                if (EmptyUtil.isNoEmpty(curCreditorType) && curCreditor != null && EmptyUtil.isNoEmpty(creditorType)
                        && creditor != null && curCreditorType.equals(creditorType) && curCreditor.equals(creditor)) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "gamount",
                            gAmountMap.get(gContract.getLong("id")),
                            i, parentIndex
                    );
                }
            }
        }
    }

    /**
     * 保存时校验担保金额<br>
     * 1. 获取各担保分录的担保金额<br>
     * 2. 与担保合同可用金额比较<br>
     * 3. 超额则二次确认<br>
     *
     * @param args
     * @param op
     */
    private void verifyGuaranteeContractAmt(BeforeDoOperationEventArgs args, FormOperate op) {
        // A save started from confirmCallBack carries AFTER_CONFIRM and skips this check.
        if (op.getOption().getVariables().containsKey(AFTER_CONFIRM)) {
            return;
        }

        DynamicObjectCollection parentEntry = this.getModel().getEntryEntity("loanentry");
        if (EmptyUtil.isEmpty(parentEntry))
            return;

        List<String> seq = new ArrayList<>(parentEntry.size());
        for (DynamicObject parentRow : parentEntry) {
            DynamicObjectCollection subEntry = parentRow.getDynamicObjectCollection("gmsubentry");
            DynamicObject parentCreditLimit = parentRow.getDynamicObject("creditlimit");
            // Drawdown rows with no guarantees or no credit limit are not checked, because the
            // limit's org is needed to look up available amounts.
            if (EmptyUtil.isEmpty(subEntry) || EmptyUtil.isEmpty(parentCreditLimit)) continue;
            for (int i = 0; i < subEntry.size(); i++) {
                DynamicObject subRow = subEntry.get(i);
                DynamicObject gc = subRow.getDynamicObject("gcontract");
                if (EmptyUtil.isEmpty(gc)) continue;
                BigDecimal gAmount = subRow.getBigDecimal("gamount");
                // 汇率
                BigDecimal exRate = subRow.getBigDecimal("gexchrate");
                // Rows with no guarantee amount are skipped before the available-amount lookup.
                if (EmptyUtil.isEmpty(gAmount)) {
                    continue;
                }
                // The available amount is looked up per contract for the credit limit's
                // organisation.
                BigDecimal availAmt = GuaranteeUseHelper.getGContractAvailableDutyAmt(gc.getLong("id"), parentCreditLimit.getDynamicObject("org").getLong("id"));
                // 可用金额为空时不校验
                if (availAmt != null && availAmt.compareTo(gAmount.multiply(exRate)) < 0) {
                    // 行号从1开始
                    seq.add((i + 1) + "");
                }
            }
        }
        // Flagged row numbers are joined with commas into the confirmation message; with none
        // flagged, the save goes ahead unchanged.
        if (!seq.isEmpty()) {
            this.getView().showConfirm(
                    String.format(ResManager.loadResFormat("担保信息第%s行分录中的担保金额已经超出被担保金额，是否继续提交？ ",
                                    "InitBillGuaranteeUsePlugin_6",
                                    "tmc-cfm-formplugin"),
                            String.join(",", seq)),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_GUARANTEE_AMOUNT, this));

            // The current save is always cancelled here; it goes ahead only if the user answers
            // Yes and confirmCallBack starts a new save.
            args.setCancel(true);
        }
    }

    /**
     * 超链接点击时打开担保合同
     *
     * @param evt
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIdx = evt.getRowIndex();
        String fieldName = evt.getFieldName();
        // Only links on the contract column respond; the selected contract opens read-only in a
        // new main tab.
        if ("gcontract".equals(fieldName)) {
            // A row with no contract opens nothing.
            DynamicObject gContract = (DynamicObject) getModel().getValue("gcontract", rowIdx);
            if (gContract != null) {
                BillShowParameter param = new BillShowParameter();
                param.setFormId("gm_guaranteecontract");
                param.setPkId(gContract.getPkValue());
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setBillStatus(BillOperationStatus.VIEW);
                this.getView().showForm(param);
            }
        }
    }
}
