// Replacement for the maker's treasury library (kd.tmc.fbp): guarantee use records (gm_guaranteeuse), what a guarantee contract has left, and creditor shares of a bill.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.GuaUseStatusEnum;

public class GuaranteeUseHelper {

    private static final String GUARANTEE_USE = "gm_guaranteeuse";

    /** Generic business property -> field of the bill; the same for every bill entity. */
    private static final Map<String, String> BIZ_PROPS = new HashMap<>(8);

    static {
        BIZ_PROPS.put("bizcurrency", "currency");
        BIZ_PROPS.put("debtor", "org");
        BIZ_PROPS.put("bizguaranteeway", "guaranteeway");
        BIZ_PROPS.put("bizamount", "drawamount");
    }

    /**
     * The guarantee use records whose source bill is the given one, in id order, as flat rows
     * (references as ids): id, gcontract, gcontract.currency, gratio, gamount, gexchrate, gcomment,
     * gsrcbilltype, gsrcbillid, gcreditortype, gcreditor, gcreditortext, gstatus.
     */
    public static DynamicObjectCollection getGuaranteeUseBills(Long srcBillId) {
        return QueryServiceHelper.query(GUARANTEE_USE,
                "id,gcontract,gcontract.currency,gratio,gamount,gexchrate,gcomment,gsrcbilltype,gsrcbillid,gcreditortype,gcreditor,gcreditortext,gstatus",
                new QFilter[]{new QFilter("gsrcbillid", "=", srcBillId)}, "id");
    }

    /**
     * The bill's field for a generic business property (bizcurrency, debtor, bizguaranteeway,
     * bizamount); any other name is returned unchanged.
     */
    public static String getBizPropName(String entityName, String prop) {
        return BIZ_PROPS.getOrDefault(prop, prop);
    }

    /**
     * The contract's amount minus what its guarantee use records that are not relieved take up
     * (gamount × gexchrate, in the contract's currency; a record without a rate counts 1:1).
     * Null when the contract does not exist.
     */
    public static BigDecimal getGContractAvailableDutyAmt(Long gContractId, Long orgId) {
        DynamicObject contract = QueryServiceHelper.queryOne("gm_guaranteecontract", "id,amount",
                new QFilter[]{new QFilter("id", "=", gContractId)});
        if (contract == null) {
            return null;
        }
        BigDecimal available = contract.getBigDecimal("amount") == null ? BigDecimal.ZERO : contract.getBigDecimal("amount");
        QFilter filter = new QFilter("gcontract", "=", gContractId);
        for (DynamicObject use : QueryServiceHelper.query(GUARANTEE_USE, "id,gamount,gexchrate,gstatus", filter.toArray())) {
            if (GuaUseStatusEnum.RELIEVED.getValue().equals(use.getString("gstatus")) || use.getBigDecimal("gamount") == null) {
                continue;
            }
            BigDecimal rate = use.getBigDecimal("gexchrate");
            if (rate == null || rate.signum() == 0) {
                rate = BigDecimal.ONE;
            }
            available = available.subtract(use.getBigDecimal("gamount").multiply(rate));
        }
        return available;
    }

    /**
     * One creditor row of the bill as guarantee creditor info: gcreditortype, gcreditor (Long),
     * gcreditortext and gsrcbizamount. On a bond loan bill (cfm_loanbill_bond) the row is an
     * investor_entry row, on other loan bills a banksyndicate_entry row. Empty when the bill has
     * no such row or the row has no creditor type or creditor.
     */
    public static Map<String, Object> getBankSyncMap(String entityName, IDataModel model, int rowIdx) {
        Map<String, Object> map = new HashMap<>(4);
        String entry = creditorEntry(entityName, model);
        if (entry == null || rowIdx < 0 || rowIdx >= model.getEntryRowCount(entry)) {
            return map;
        }
        DynamicObject row = model.getEntryRowEntity(entry, rowIdx);
        Object[] creditor = readCreditor(entry, row);
        if (creditor != null) {
            map.put("gcreditortype", creditor[0]);
            map.put("gcreditor", creditor[1]);
            map.put("gcreditortext", creditor[2]);
            map.put("gsrcbizamount", creditor[3]);
        }
        return map;
    }

    /**
     * The share of every creditor row (as in getBankSyncMap), keyed by creditor type joined with
     * the creditor id, e.g. "leadbank" + 5 gives "leadbank5"; a repeated key keeps the last row.
     */
    public static Map<String, BigDecimal> getBankSyncMap(String entityName, IDataModel model) {
        Map<String, BigDecimal> map = new HashMap<>(8);
        String entry = creditorEntry(entityName, model);
        if (entry == null) {
            return map;
        }
        for (DynamicObject row : model.getEntryEntity(entry)) {
            Object[] creditor = readCreditor(entry, row);
            if (creditor != null) {
                map.put("" + creditor[0] + creditor[1], (BigDecimal) creditor[3]);
            }
        }
        return map;
    }

    private static String creditorEntry(String entityName, IDataModel model) {
        DynamicObject bill = model.getDataEntity();
        if ("cfm_loanbill_bond".equals(entityName) && bill.containsProperty("investor_entry")) {
            return "investor_entry";
        }
        if (!"cfm_loanbill_bond".equals(entityName) && bill.containsProperty("banksyndicate_entry")) {
            return "banksyndicate_entry";
        }
        return null;
    }

    /** {type, creditor id, creditor name, amount}, or null when the row has no type or creditor. */
    private static Object[] readCreditor(String entry, DynamicObject row) {
        String type;
        Long creditorId;
        String name;
        BigDecimal amount;
        if ("investor_entry".equals(entry)) {
            type = row.getString("e_investortype");
            creditorId = row.getLong("e_investorid");
            name = row.getString("e_investorname");
            amount = row.getBigDecimal("e_investamount");
        } else {
            DynamicObject bank = row.getDynamicObject("e_bank");
            type = row.getString("e_bankrole");
            creditorId = bank == null ? 0L : bank.getLong("id");
            name = bank == null ? "" : bank.getString("name");
            amount = row.getBigDecimal("e_shareamount");
        }
        if (type == null || type.isEmpty() || creditorId == 0L) {
            return null;
        }
        return new Object[]{type, creditorId, name, amount};
    }
}
