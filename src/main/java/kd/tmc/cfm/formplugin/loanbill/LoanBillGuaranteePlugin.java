/*
 * Builds and maintains the guarantee contract rows (entry_gcontract) of a loan-type bill from the
 * guarantee-use records of its selected loan contract. When a new bill opens from one of a fixed
 * set of parent forms, and again whenever contractbillno gets a value, buildGuaranteeEntry queries
 * those records, groups them by creditor type plus creditor and splits each group's amount across
 * its contracts by guarantee ratio. A change to e_shareamount re-splits amounts only for the rows
 * matching that share row's creditor. Both splits use one rule: amount × ratio / 100, rounded
 * HALF_UP to the currency's amtprecision, with the last contract taking the remainder when the
 * group's ratios sum to exactly 100.
 */
package kd.tmc.cfm.formplugin.loanbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.GuaranteeEntryHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 担保信息页签插件
 * 新增单据时根据借款合同的担保使用记录生成担保合同分录，并按担保比例分配担保金额。
 */
public class LoanBillGuaranteePlugin extends AbstractBillPlugIn {
    // 担保使用查询字段
    private final String[] GUARANTEE_USE_PROPS = {"gcomment", "gcontract", "gamount", "gcontract.amount", "gcontract.currency", "gratio", "gexchrate",
            "gsrcbilltype", "gsrcbillid", "gcreditortype", "gcreditor", "gcreditortext"};

    /**
     * Runs once data is bound, so model values such as loancontractbill, drawamount and currency
     * can be read.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // getParentViewFormId returns null for a parent that is neither a bill nor a list view,
        // and null matches none of the ids below, so such bills exit early.
        String parentViewFormId = getParentViewFormId();
        // 仅处理从指定合同或单据页面打开的单据
        if (!"cfm_loancontract_bl_l".equals(parentViewFormId) && !"cfm_loancontract_ic_l".equals(parentViewFormId) && !"cim_invest_contract".equals(parentViewFormId)  &&
                !"ifm_loancontractbill".equals(parentViewFormId) && !"cim_invest_loanbill".equals(parentViewFormId)  &&
                !"cfm_loanbill_b_l".equals(parentViewFormId) && !"cfm_loanbill_e_l".equals(parentViewFormId) && !"cfm_loancontract_bo".equals(parentViewFormId)
                && !"cfm_loanbill_bond".equals(parentViewFormId) && !"ifm_loanbill".equals(parentViewFormId) && !"fl_leasecontractbill".equals(parentViewFormId)
        ) {
            // Bills opened from any other page keep their bound guarantee rows unchanged.
            return;
        }

        // 只在新建单据的时候生成担保分录
        int operationStatus = this.getView().getFormShowParameter().getStatus().getValue();
        // Only a new bill is filled, so opening a saved bill for edit or view never regenerates
        // its stored guarantee rows.
        if (OperationStatus.ADDNEW.getValue() == operationStatus) {
            // The credit guarantee helper runs after the rows are filled, on the same model.
            buildGuaranteeEntry();
            // 设置授信担保信息
            GuaranteeEntryHelper.setCreditGuarantee(this.getModel());
        }
    }

    /**
     * 属性值改变事件,处理担保金额
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change in the change set is read; rowIndex is the entry row that changed,
        // used for e_shareamount.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propertyName) {
            // 合同号
            case "contractbillno":
                // A non-empty contract number rebuilds the rows and breaks out before any
                // deletion.
                if (EmptyUtil.isNoEmpty(newValue)) {
                    buildGuaranteeEntry();
                    break;
                } else if ("cfm_loanbill".equals(this.getModel().getDataEntityType().getName())) {
                    this.getModel().deleteEntryData("banksyndicate_entry");
                } else if ("cfm_loanbill_bond".equals(this.getModel().getDataEntityType().getName())) {
                    this.getModel().deleteEntryData("investor_entry");
                }
                // Whichever bill type it is, an emptied contract number clears the guarantee rows;
                // the creditor entry is cleared only for the two bill types checked above.
                this.getModel().deleteEntryData("entry_gcontract");
                break;
            // 分配到借款行的金额
            case "e_shareamount":
                // Only the creditor of the changed share row is recalculated; rows of other
                // creditors keep their amounts.
                setGuaranteeEntry(rowIndex);
                break;
        }
    }

    /**
     * 自动计算授信担保分录金额
     */
    private void setGuaranteeEntry(int rowIdx) {
        // 借款合同或担保分录为空时不进行金额计算
        DynamicObject loanContractBill = (DynamicObject) this.getModel().getValue("loancontractbill");
        DynamicObjectCollection gcs = this.getModel().getEntryEntity("entry_gcontract");
        // Without a loan contract or existing guarantee rows there is nothing to split.
        if (EmptyUtil.isEmpty(loanContractBill) || EmptyUtil.isEmpty(gcs)) {
            return;
        }
        // 获取当前行对应的债权人及金额
        Map<String, Object> bizAmountMap = GuaranteeUseHelper.getBankSyncMap(this.getModel().getDataEntityType().getName(), this.getModel(), rowIdx);
        // An empty map means the changed row has no creditor amount, so nothing is recalculated.
        if (bizAmountMap.isEmpty()) {
            return;
        }

        String curCreditorType = (String) bizAmountMap.get("gcreditortype");
        Long curCreditor = (Long) bizAmountMap.get("gcreditor");
        BigDecimal bizAmount = (BigDecimal) bizAmountMap.get("gsrcbizamount");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // 过滤出与当前债权人一致的授信担保分录集合
        List<DynamicObject> gcsList = gcs.stream().filter(use -> {
                    return EmptyUtil.isNoEmpty(use.getString("gcreditortype")) && EmptyUtil.isNoEmpty(use.getLong("gcreditor"))
                            && curCreditorType.equals(use.getString("gcreditortype")) && curCreditor.equals(use.getLong("gcreditor"));
                }
        ).collect(Collectors.toList());
        // 担保比例之和
        BigDecimal sumRatio = gcsList.stream()
                .map(use -> use.getBigDecimal("gratio"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal sumAmount = BigDecimal.ZERO;
        // 使用map，装载担保合同ID与金额的对应关系
        Map<Long, BigDecimal> gAmountMap = new HashMap<>(gcsList.size());
        BigDecimal gAmount;
        for (int i = 0; i < gcsList.size(); i++) {
            // Worked example with amtprecision 2, bizAmount 10.01 and ratios 30, 30, 40: the first
            // two get 3.003 rounded to 3.00 each, and the last gets 10.01 − 6.00 = 4.01, so the
            // parts add up exactly. If ratios sum to anything else, such as 50 and 30 of 1000,
            // every row takes its plain share: 500.00 and 300.00.
            if (Constants.ONE_HUNDRED.compareTo(sumRatio) == 0 && i == gcsList.size() - 1) {
                // 取剩余金额
                gAmount = bizAmount.subtract(sumAmount);
            } else {
                BigDecimal gRatio = gcsList.get(i).getBigDecimal("gratio");
                // 赋值当前的担保合同的占用金额，保留币种精度的位数
                gAmount = bizAmount.multiply(gRatio).divide(Constants.ONE_HUNDRED, currency.getInt("amtprecision"), RoundingMode.HALF_UP);
                sumAmount = sumAmount.add(gAmount);
            }
            // Amounts are keyed by guarantee contract id; if two matching rows share one contract
            // id, the later amount overwrites the earlier and both rows receive it.
            gAmountMap.put(gcsList.get(i).getDynamicObject("gcontract").getLong("id"), gAmount);
        }
        // 遍历原授信担保分录，获取对应ID的金额，进行赋值
        for (int i = 0; i < gcs.size(); i++) {
            Long gContractId = gcs.get(i).getDynamicObject("gcontract").getLong("id");
            String creditorType = gcs.get(i).getString("gcreditortype");
            Long creditor = gcs.get(i).getLong("gcreditor");
            // Rows without creditor data are skipped here too; genRowMap leaves these fields out
            // for lease contract and receipt bills.
            if (EmptyUtil.isEmpty(creditorType) || EmptyUtil.isEmpty(creditor)) {
                continue;
            }
            // Only rows of the changed row's creditor are written, at their original index i in
            // the full entry.
            if (creditorType.equals(bizAmountMap.get("gcreditortype")) && creditor.equals(bizAmountMap.get("gcreditor"))) {
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "gamount", gAmountMap.get(gContractId), i);
            }
        }
    }

    /**
     * 创建授信担保分录
     */
    private void buildGuaranteeEntry() {
        // 借款合同为空时不生成
        DynamicObject contractBillF7 = (DynamicObject) this.getModel().getValue("loancontractbill");
        // No loan contract selected means no rows are generated and existing rows are left as they
        // are.
        if (EmptyUtil.isEmpty(contractBillF7)) {
            return;
        }

        // 查询以借款合同为来源单据的担保使用记录
        QFilter idFilter = new QFilter("gsrcbillid", "=", contractBillF7.getPkValue());
        // Ordering by id fixes which record ends up last in each group, and so which one receives
        // the remainder amount.
        DynamicObjectCollection gcs = QueryServiceHelper.query("gm_guaranteeuse", String.join(",", GUARANTEE_USE_PROPS),
                new QFilter[]{idFilter}, "id");
        if (EmptyUtil.isEmpty(gcs)) {
            return;
        }

        // 获取担保合同是否为授信类型
        Map<Long, Boolean> creditMap = getCreditGuarantee(gcs.stream().map(use -> use.getLong("gcontract")).collect(Collectors.toSet()));

        // 按债权人类型和债权人分组，跳过比例为0的记录
        Map<String, List<DynamicObject>> sumGcMap = new TreeMap<>();
        for (DynamicObject gc : gcs) {
            // Zero-ratio records produce no row and add nothing to the ratio sum.
            if (BigDecimal.ZERO.compareTo(gc.getBigDecimal("gratio")) == 0) {
                continue;
            }
            String creditorType = gc.getString("gcreditortype");
            Long creditor = gc.getLong("gcreditor");

            // The group key is creditor type and creditor joined as one string; the TreeMap orders
            // groups by that string, which sets the order of the generated rows.
            List<DynamicObject> gcTemp = sumGcMap.get(creditorType + creditor);
            if (gcTemp == null) {
                gcTemp = new ArrayList<>(gcs.size());
            }
            gcTemp.add(gc);
            sumGcMap.put(creditorType + creditor, gcTemp);
        }

        // Default amount; it is replaced per group in the loop below.
        BigDecimal bizAmount = (BigDecimal) this.getModel().getValue("drawamount");

        // 按债权人取分配金额；不存在时使用提款金额
        Map<String, BigDecimal> bizAmountMap = GuaranteeUseHelper.getBankSyncMap(this.getModel().getDataEntityType().getName(), this.getModel());
        // 币别、精度
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // 构建授信担保分录内容
        List<Map<String, Object>> gcEntryList = new ArrayList<>(gcs.size());
        for (Map.Entry<String, List<DynamicObject>> entry : sumGcMap.entrySet()) {
            List<DynamicObject> gcsList = entry.getValue();
            if (EmptyUtil.isEmpty(gcsList)) {
                continue;
            }
            // 根据债权人取分配金额，还是占用单据金额
            bizAmount = bizAmountMap.containsKey(entry.getKey()) ? bizAmountMap.get(entry.getKey()) : (BigDecimal) this.getModel().getValue("drawamount");
            // 比例之和
            BigDecimal sumRatio = gcsList.stream()
                    .map(use -> use.getBigDecimal("gratio"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // 已累计的担保金额
            BigDecimal sumAmount = BigDecimal.ZERO;
            BigDecimal gAmount;
            for (int i = 0; i < gcsList.size(); i++) {
                DynamicObject gc = gcsList.get(i);
                // 授信类担保合同仅在收款单或存在对应分配金额时生成分录
                if (!"fl_receiptbill".equals(this.getModel().getDataEntityType().getName()) && creditMap.get(gc.getLong("gcontract"))
                && !bizAmountMap.containsKey(entry.getKey())) {
                    continue;
                }
                // Same split rule as setGuaranteeEntry: ratio share rounded to currency precision,
                // remainder to the last record when ratios total 100.
                if (Constants.ONE_HUNDRED.compareTo(sumRatio) == 0 && i == gcsList.size() - 1) {
                    // 最后一条担保合同，取剩余金额
                    gAmount = bizAmount.subtract(sumAmount);
                } else {
                    // 不为最后一条担保合同，按比例
                    BigDecimal gRatio = gc.getBigDecimal("gratio");
                    // 赋值当前的担保合同的占用金额，保留币种精度的位数
                    gAmount = bizAmount.multiply(gRatio).divide(Constants.ONE_HUNDRED, currency.getInt("amtprecision"), RoundingMode.HALF_UP);
                    sumAmount = sumAmount.add(gAmount);
                }
                Map<String, Object> gcEntry = genRowMap(gc, gAmount);
                gcEntryList.add(gcEntry);
            }
        }

        // 批量填充担保合同分录
        TmcViewInputHelper.batchFillEntity("entry_gcontract", (AbstractFormDataModel) this.getModel(), gcEntryList);
    }

    /**
     * 获取担保合同是否为授信类型
     */
    private Map<Long, Boolean> getCreditGuarantee(Set<Long> gContractIdSet) {
        // Loads each contract with its guarantee's credit flag; ids without a loaded contract are
        // absent from the returned map.
        DynamicObject[] guaranteeContracts = BusinessDataServiceHelper.load("gm_guaranteecontract", "id,guarantee,guarantee.creditguarantee", new QFilter[]{new QFilter("id", "in", gContractIdSet)});
        return Arrays.stream(guaranteeContracts).collect(Collectors.toMap(contract -> contract.getLong("id"), contract -> contract.getBoolean("guarantee.creditguarantee")));
    }

    /**
     * 获取父页面FormId
     *
     * @return 父页面FormId
     */
    private String getParentViewFormId() {
        // The parent page is found by the parent page id from the show parameters, fetched without
        // its plugins.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView instanceof BillView) {
            return ((BillView) parentView).getFormId();
        } else if (parentView instanceof ListView) {
            return ((ListView) parentView).getBillFormId();
        }
        // Any other kind of parent, or none, gives null, which the caller treats as an unsupported
        // parent.
        return null;
    }

    /**
     * 生成授信分配分录行记录
     *
     * @param guaranteeUseBill 担保使用
     * @param gAmount          担保金额
     * @return Map
     */
    private Map<String, Object> genRowMap(DynamicObject guaranteeUseBill, BigDecimal gAmount) {
        // Turns one guarantee-use record and its computed amount into a field map for one
        // entry_gcontract row.
        Map<String, Object> gcEntry = new HashMap<>(16);
        gcEntry.put("gcontract", guaranteeUseBill.get("gcontract"));
        gcEntry.put("gamount", gAmount);
        gcEntry.put("gratio", guaranteeUseBill.get("gratio"));
        gcEntry.put("gcontractamount", guaranteeUseBill.get("gcontract.amount"));
        gcEntry.put("gcontractcurrency", guaranteeUseBill.get("gcontract.currency"));
        gcEntry.put("gexchrate", guaranteeUseBill.get("gexchrate"));
        gcEntry.put("gcomment", guaranteeUseBill.get("gcomment"));
        // 来源单据信息
        gcEntry.put("gsrcbilltype", guaranteeUseBill.get("gsrcbilltype"));
        gcEntry.put("gsrcbillid", guaranteeUseBill.get("gsrcbillid"));
        // Lease contract and receipt bills get no creditor fields, so setGuaranteeEntry skips
        // their rows when re-splitting.
        if (!Arrays.asList("fl_leasecontractbill", "fl_receiptbill").contains(this.getModel().getDataEntityType().getName())) {
            // 债权人信息
            gcEntry.put("gcreditortype", guaranteeUseBill.getString("gcreditortype"));
            gcEntry.put("gcreditor", guaranteeUseBill.getLong("gcreditor"));
            // 债权人文本
            gcEntry.put("gcreditortext", guaranteeUseBill.getString("gcreditortext"));
        }

        return gcEntry;
    }
}
