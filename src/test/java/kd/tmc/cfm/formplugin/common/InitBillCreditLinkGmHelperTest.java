/*
 * Checks that switching a loan row's credit limit on an initial bill replaces the guarantee
 * sub-rows tied to the old limit with those tied to the new one, while a manually picked guarantee
 * row stays. The setup saves guarantee-use records whose gsrcbillid points at a credit limit. The
 * test then calls InitBillCreditLinkGmHelper.dealInitGmContract twice on an open cfm_initbill
 * view: first with no old limit, then from the old limit to the new one. Before the second call,
 * the page cache holds the share the new limit takes.
 */
package kd.tmc.cfm.formplugin.common;

import static kd.tmc.cfm.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class InitBillCreditLinkGmHelperTest {


    @Test
    void creditLimitChangeSwapsTheGuaranteeRows() {
        Host.reset();
        DynamicObject cny = save("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject credit = save("gm_guaranteevarieties", "creditguarantee", true);
        DynamicObject plain = save("gm_guaranteevarieties", "creditguarantee", false);
        DynamicObject manual = save("gm_guaranteecontract", "billno", "M", "currency", cny, "guaranteevarieties", plain);
        DynamicObject oldLimit = save("cfm_creditlimit", "org", org);
        DynamicObject newLimit = save("cfm_creditlimit", "org", org);
        // Each triple holds the credit limit the use belongs to, the contract bill number and the
        // use's ratio: C1 carries 100 % of the old limit, and C2 and C3 split the new one 60 / 40.
        Object[][] uses = {{oldLimit, "C1", "100"}, {newLimit, "C2", "60"}, {newLimit, "C3", "40"}};
        for (Object[] use : uses) {
            DynamicObject c = save("gm_guaranteecontract", "billno", use[1], "currency", cny, "guaranteevarieties", credit);
            // Every contract here has the credit variety, and gsrcbillid is what links the use to
            // its limit; gcomment is read back later to show the use's comment reaches the row.
            save("gm_guaranteeuse", "gcontract", c, "gratio", new BigDecimal((String) use[2]),
                    "gsrcbillid", ((DynamicObject) use[0]).getPkValue(), "gcomment", "from " + use[1]);
        }

        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cfm_initbill");
        BillView view = Host.showForm(parameter);
        IDataModel model = view.getModel();
        model.setValue("org", org);
        model.setValue("currency", cny);
        model.setValue("creditortype", "finorg");
        model.setValue("creditor", 77L);
        model.createNewEntryRow("loanentry");
        model.setValue("drawamount", new BigDecimal("1000"), 0);
        // Row 0 uses a contract of the non-credit variety, so neither helper call is expected to
        // remove or change it.
        model.setValue("gcontract", manual, model.createNewEntryRow("gmsubentry"));

        model.setValue("creditlimit", oldLimit, 0);
        // With a null old limit nothing is removed, and the single use of the old limit is
        // appended after M as C1.
        InitBillCreditLinkGmHelper.dealInitGmContract(view, model, view.getPageCache(), model.getValue("creditlimit", 0), null, 0);
        assertEquals(List.of("M", "C1"), billNos(model));

        // The credit limit F7 keeps the share the new limit takes (50 %) for the loan row.
        view.getPageCache().put("cache_usebean0", "{\"creditLimitId\":" + newLimit.getPkValue() + ",\"creditRatio\":50}");
        model.setValue("creditlimit", newLimit, 0);
        InitBillCreditLinkGmHelper.dealInitGmContract(view, model, view.getPageCache(), newLimit, oldLimit, 0);
        // C1 is gone because it belongs to the limit being replaced, and the two uses of the new
        // limit follow M in their saved order.
        assertEquals(List.of("M", "C2", "C3"), billNos(model));
        // Each linked ratio is scaled by the cached 50 % share, 60 × 0.5 = 30 and 40 × 0.5 = 20,
        // and the amounts are those ratios of the 1000 draw amount, giving 300 and 200.
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) model.getValue("gratio", 1)));
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) model.getValue("gamount", 1)));
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) model.getValue("gratio", 2)));
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) model.getValue("gamount", 2)));
        assertEquals("from C3", model.getValue("gcomment", 2));
        assertEquals(true, model.getValue("gcreditguarantee", 2));
        // Linked rows take the use's comment and the credit flag, and their contract cell is
        // locked so the link cannot be edited by hand.
        assertFalse(view.isEnable("gcontract", 2));
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) model.getValue("gamount", 0)));
    }

    /**
     * Gives the contract bill numbers of the guarantee sub-rows in row order, so a whole swap is
     * checked with one list comparison.
     */
    private static List<String> billNos(IDataModel model) {
        return model.getEntryEntity("gmsubentry").stream()
                .map(r -> r.getDynamicObject("gcontract").getString("billno")).collect(Collectors.toList());
    }
}
