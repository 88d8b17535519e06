/*
 * Keeps the guarantee sub-entry rows ("gmsubentry") of the current loan entry in step with the
 * credit limit chosen on it. When the value changes, dealInitGmContract removes rows built from
 * the old credit limit's guarantee use bills. It then creates rows from the new credit limit's
 * guarantee use bills, scaling each guarantee ratio by a credit ratio cached per row and splitting
 * an amount by those ratios. getInitBankSyncMap supplies the creditor and amount of a syndicate
 * bank or bond investor row; when it is empty, the loan's draw amount is split and no creditor is
 * set. setEnable runs last and locks the rows flagged as credit guarantees.
 */
package kd.tmc.cfm.formplugin.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class InitBillCreditLinkGmHelper {
    public static void dealInitGmContract(IFormView iFormView, IDataModel iDataModel, IPageCache iPageCache, Object newValue,
                                          Object oldValue, int rowIdx) {
        // With no loan entry rows there is no parent row to attach guarantee rows to.
        if (EmptyUtil.isEmpty(iDataModel.getEntryEntity("loanentry"))) {
            return;
        }
        // The current loan entry row is the parent of every sub-entry row written below, and its
        // drawamount is the default amount to split.
        int parentIndex = iDataModel.getEntryCurrentRowIndex("loanentry");
        DynamicObject parentRow = iDataModel.getEntryRowEntity("loanentry", parentIndex);
        BigDecimal bizAmount = parentRow.getBigDecimal("drawamount");
        String entityName = iDataModel.getDataEntityType().getName();
        // rowIdx indexes the syndicate or investor entry; the map is empty for other entity types
        // and for non-syndicate loans, which switches both removal and creation to single-creditor
        // behaviour.
        Map<String, Object> initBankSyncMap = getInitBankSyncMap(entityName, iDataModel, rowIdx);
        if (EmptyUtil.isNoEmpty(oldValue)) {
            // The previous credit limit's guarantee use bills identify the contracts whose rows
            // were generated for it.
            DynamicObjectCollection guaranteeUseBills = GuaranteeUseHelper.getGuaranteeUseBills(((DynamicObject) oldValue).getLong("id"));
            if (EmptyUtil.isNoEmpty(guaranteeUseBills)) {
                //重新选择授信额度，先取出原授信额度对应的合同id，删除对应的担保分录
                Set<Long> ids = guaranteeUseBills.stream().map(o -> o.getLong("gcontract")).collect(Collectors.toSet());
                List<Integer> removeIndexes = new ArrayList<>();
                for (int index = 0; index < iDataModel.getEntryRowCount("gmsubentry"); index++) {
                    DynamicObject gContract = (DynamicObject) iDataModel.getValue("gcontract", index);
                    if (gContract != null && ids.contains(gContract.getLong("id"))) {
                        // For a syndicate bank or investor, only rows whose creditor type and
                        // creditor both match this row are removed, so rows of other creditors
                        // that share a contract are kept.
                        if (!initBankSyncMap.isEmpty()) {
                            String creditorType = (String) iDataModel.getValue("gcreditortype", index);
                            Long creditor = (Long) iDataModel.getValue("gcreditor", index);
                            if (EmptyUtil.isNoEmpty(creditorType) && creditorType.equals(initBankSyncMap.get("gcreditortype")) && creditor != null && creditor.equals(initBankSyncMap.get("gcreditor"))) {
                                removeIndexes.add(index);
                            }
                        } else {
                            removeIndexes.add(index);
                        }
                    }
                }
                // The flag goes into the page cache before the rows are deleted, and it is set
                // even when no row matched.
                iFormView.getPageCache().put("isDeleteGuaranteeEntry", "yes");
                iDataModel.deleteEntryRows("gmsubentry", removeIndexes.stream().mapToInt(i -> i).toArray());
            }
        }
        if (EmptyUtil.isNoEmpty(newValue)) {
            // A ratio of 1 leaves the guarantee ratios unchanged when no usage bean is cached for
            // this row.
            BigDecimal creditRatio = BigDecimal.ONE;
            String useBeanStr = iPageCache.get("cache_usebean" + rowIdx);
            if (EmptyUtil.isNoEmpty(useBeanStr)) {
                CreditLimitF7ResBean res = SerializationUtils.fromJsonString(useBeanStr, CreditLimitF7ResBean.class);
                // The cached credit ratio is a percentage: 80 becomes 0.8, so a 50 guarantee ratio
                // turns into 40.
                creditRatio = res.getCreditRatio().divide(Constants.ONE_HUNDRED);
            }
            //计算担保分录
            DynamicObjectCollection guaranteeUseBills = GuaranteeUseHelper.getGuaranteeUseBills(((DynamicObject) newValue).getLong("id"));
            if (EmptyUtil.isNoEmpty(guaranteeUseBills)) {
                createNewEntryRow(iDataModel, guaranteeUseBills, creditRatio, bizAmount, initBankSyncMap, parentIndex);
            }
        }
        setEnable(iFormView, iDataModel);
    }

    private static void createNewEntryRow(IDataModel iDataModel, DynamicObjectCollection guaranteeUseBills,
                                           BigDecimal creditRatio, BigDecimal bizAmount, Map<String, Object> initBankSyncMap, int parentIndex) {
        // In syndicate or bond context the creditor's share or investment amount is split instead
        // of the loan's draw amount.
        if (!initBankSyncMap.isEmpty()) {
            bizAmount = (BigDecimal) initBankSyncMap.get("gsrcbizamount");
        }
        //分录根据币别精度计算金额
        DynamicObject bizCcy = (DynamicObject) iDataModel.getValue(GuaranteeUseHelper.getBizPropName(iDataModel.getDataEntityType().getName(), "bizcurrency"));
        // Amounts are rounded to the business currency's precision, or to 6 places when no
        // currency is set.
        int scale = EmptyUtil.isNoEmpty(bizCcy) ? bizCcy.getInt("amtprecision") : 6;
        // The total of the scaled ratios decides below whether the last row absorbs rounding.
        BigDecimal sumRatio = guaranteeUseBills.stream().map(g -> g.getBigDecimal("gratio").multiply(creditRatio)).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal sumAmount = BigDecimal.ZERO;
        for (int i = 0; i < guaranteeUseBills.size(); i++) {
            DynamicObject guaranteeUseBill = guaranteeUseBills.get(i);
            int index = iDataModel.createNewEntryRow("gmsubentry");
            iDataModel.setValue("gcontract", guaranteeUseBill.get("gcontract"), index, parentIndex);
            if (!initBankSyncMap.isEmpty()) {
                iDataModel.setValue("gcreditortype", initBankSyncMap.get("gcreditortype"), index, parentIndex);
                iDataModel.setValue("gcreditor", initBankSyncMap.get("gcreditor"), index, parentIndex);
                iDataModel.setValue("gcreditortext", initBankSyncMap.get("gcreditortext"), index, parentIndex);
            }
            BigDecimal gRatio = guaranteeUseBill.getBigDecimal("gratio").multiply(creditRatio);
            iDataModel.setValue("gratio", gRatio, index, parentIndex);
            BigDecimal gAmount;
            // When the scaled ratios total exactly 100, the last row takes the remainder so the
            // rows add up to bizAmount. Example: bizAmount 10.00 at scale 2 with ratios 33.33,
            // 33.33 and 33.34 gives 3.33, 3.33, then 10.00 - 6.66 = 3.34. compareTo treats 100.00
            // as equal to 100.
            if (Constants.ONE_HUNDRED.compareTo(sumRatio) == 0 && i == guaranteeUseBills.size() - 1) {
                gAmount = bizAmount.subtract(sumAmount);
            } else {
                // Each other row is bizAmount × ratio / 100, rounded half-up; with ratios not
                // totalling 100, every row is computed this way.
                gAmount = bizAmount.multiply(gRatio).divide(Constants.ONE_HUNDRED, scale, RoundingMode.HALF_UP);
                sumAmount = sumAmount.add(gAmount);
            }
            iDataModel.setValue("gamount", gAmount, index, parentIndex);
            iDataModel.setValue("gcomment", guaranteeUseBill.get("gcomment"), index, parentIndex);
            //判断业务币别和担保合同币别是否一致
            Long gCcyId = guaranteeUseBill.getLong("gcontract.currency");
            // A rate is looked up only when the business currency is set and differs from the
            // contract's currency; otherwise the rate is 1.
            boolean diffCurrency = bizCcy != null && !gCcyId.equals(bizCcy.getPkValue());
            BigDecimal rate;
            if (diffCurrency) {
                String gOrgPropName = GuaranteeUseHelper.getBizPropName(iDataModel.getDataEntityType().getName(), "debtor");
                DynamicObject company = (DynamicObject) iDataModel.getValue(gOrgPropName);
                Long debtorId;
                // The debtor org comes from the entity-specific property; if that is empty, the
                // "debtor" field is read directly as an id.
                if (EmptyUtil.isNoEmpty(company)) {
                    debtorId = company.getLong("id");
                } else {
                    debtorId = (Long) iDataModel.getValue("debtor");
                }
                // Rate from business currency to contract currency for the debtor org, as of the
                // current date.
                rate = TmcBusinessBaseHelper.getExchangeRate(bizCcy.getLong("id"), gCcyId, debtorId,
                        DateUtils.getCurrentDate());
            } else {
                rate = BigDecimal.ONE;
            }
            iDataModel.setValue("gexchrate", rate, index, parentIndex);
            // Every row created here is marked as generated automatically.
            iDataModel.setValue("gautoshow", Boolean.TRUE, index, parentIndex);
        }
    }

    public static Map<String, Object> getInitBankSyncMap(String entityName, IDataModel iDataModel, int rowIdx) {
        Map<String, Object> bankSyncMap = new HashMap<>(4);
        // Only syndicate loans of "cfm_initbill" and every "cfm_initbill_bond" bill fill the map.
        // For a syndicate, the creditor id and name are added only when the row has a bank.
        if ("cfm_initbill".equals(entityName) && LoanTypeEnum.isBanksLoan((String) iDataModel.getValue("loantype"))) {
            bankSyncMap.put("gsrcbizamount", iDataModel.getValue("e_shareamount", rowIdx));
            bankSyncMap.put("gcreditortype", iDataModel.getValue("e_bankrole", rowIdx));
            DynamicObject bankDo = (DynamicObject) iDataModel.getValue("e_bank", rowIdx);
            if (EmptyUtil.isNoEmpty(bankDo)) {
                bankSyncMap.put("gcreditor", bankDo.getLong("id"));
                bankSyncMap.put("gcreditortext", bankDo.getString("name"));
            }
        } else if ("cfm_initbill_bond".equals(entityName)) {
            bankSyncMap.put("gcreditortype", iDataModel.getValue("e_investortype", rowIdx));
            bankSyncMap.put("gcreditor", iDataModel.getValue("e_investorid", rowIdx));
            bankSyncMap.put("gcreditortext", iDataModel.getValue("e_investorname", rowIdx));
            bankSyncMap.put("gsrcbizamount", iDataModel.getValue("e_investamount", rowIdx));
        }
        return bankSyncMap;
    }

    /**
     * Keys join the creditor type and id as text: type "bank" with id 123 gives "bank123", and a
     * null part becomes "null".
     */
    public static Map<String, BigDecimal> getInitBankSyncMaps(String entityName, IDataModel iDataModel, int parentIndex) {
        Map<String, BigDecimal> bizAmountMap = new HashMap<>(16);
        // The loan's own creditor maps to the draw amount of the given loan row. Syndicate rows
        // are added only when role, bank and credit limit are all set, and a row with an equal key
        // overwrites the earlier amount.
        if ("cfm_initbill".equals(entityName)) {
            // 业务原币金额
            String creditorType = (String) iDataModel.getValue("creditortype");
            Long creditor = (Long) iDataModel.getValue("creditor");
            bizAmountMap.put("" + creditorType + creditor, (BigDecimal) iDataModel.getValue("drawamount", parentIndex));
            if (LoanTypeEnum.isBanksLoan((String) iDataModel.getValue("loantype"))) {
                for (DynamicObject bankSyncEntry : iDataModel.getEntryEntity("banksyndicate_entry")) {
                    String srcBankRole = bankSyncEntry.getString("e_bankrole");
                    DynamicObject bankDo = bankSyncEntry.getDynamicObject("e_bank");
                    DynamicObject creditLimitDo = bankSyncEntry.getDynamicObject("e_creditlimit");
                    if (!EmptyUtil.isEmpty(srcBankRole) && !EmptyUtil.isEmpty(bankDo) && !EmptyUtil.isEmpty(creditLimitDo)) {
                        Long srcBankId = bankDo.getLong("id");
                        bizAmountMap.put("" + srcBankRole + srcBankId, bankSyncEntry.getBigDecimal("e_shareamount"));
                    }
                }
            }
        } else if ("cfm_initbill_bond".equals(entityName)) {
            // Bond bills have no main creditor entry; only investors that have a credit limit are
            // added.
            for (DynamicObject investorEntry : iDataModel.getEntryEntity("investor_entry")) {
                String srcBankRole = investorEntry.getString("e_investortype");
                Long srcBankId = investorEntry.getLong("e_investorid");
                DynamicObject creditLimitDo = investorEntry.getDynamicObject("e_vrcreditlimit");
                if (!EmptyUtil.isEmpty(srcBankRole) && srcBankId != null && !EmptyUtil.isEmpty(creditLimitDo)) {
                    bizAmountMap.put("" + srcBankRole + srcBankId, investorEntry.getBigDecimal("e_investamount"));
                }
            }
        }
        return bizAmountMap;
    }

    public static void setEnable(IFormView iFormView, IDataModel iDataModel) {
        for (int rowIndex = 0; rowIndex < iDataModel.getEntryRowCount("gmsubentry"); rowIndex++) {
            // Rows flagged as credit guarantees get contract, exchange rate and comment disabled;
            // other rows are left as they are and are not re-enabled here.
            if ((Boolean) iDataModel.getValue("gcreditguarantee", rowIndex)) {
                iFormView.setEnable(Boolean.FALSE, rowIndex, "gcontract", "gexchrate", "gcomment");
            }
        }
    }
}
