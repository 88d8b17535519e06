/*
 * Checks that a new loan bill pushed from a loan contract fills its guarantee rows from the
 * guarantee uses recorded against that contract. In the expected rows, the syndicate bank's
 * guarantee is sized from that bank's share amount, while the other guarantees split the draw
 * amount by ratio. Editing the share amount or clearing the contract number keeps the rows in
 * step.
 */
package kd.tmc.cfm.formplugin.loanbill;

import static kd.tmc.cfm.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class LoanBillGuaranteePluginTest {


    @Test
    void newLoanBillBuildsGuaranteeRowsFromTheContract() {
        Host.reset();
        DynamicObject cny = save("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject plain = save("gm_guaranteevarieties", "creditguarantee", false);
        DynamicObject credit = save("gm_guaranteevarieties", "creditguarantee", true);
        DynamicObject bank = save("bd_finorginfo", "name", "Bank 0");
        DynamicObject otherBank = save("bd_finorginfo", "name", "Bank 3");
        DynamicObject syndicateBank = save("bd_finorginfo", "name", "Bank 1");
        DynamicObject contract = save("cfm_loancontractbill", "billno", "LC-1");
        // contract no, its variety, ratio, creditor type and creditor of each guarantee use of the contract
        Object[][] uses = {{"G1", plain, "50", "finorg", bank}, {"G2", plain, "50", "finorg", bank},
                {"G5", plain, "0", "finorg", bank}, {"G3", credit, "100", "finorg", otherBank},
                {"G4", credit, "100", "agentbank", syndicateBank}};
        for (Object[] use : uses) {
            // Every guarantee contract is 500 CNY; its variety decides the row's gcreditguarantee.
            DynamicObject g = save("gm_guaranteecontract", "billno", use[0], "currency", cny, "amount", new BigDecimal("500"),
                    "guarantee", use[1], "guaranteevarieties", use[1]);
            // Each use links its guarantee contract to the loan contract by source bill type and
            // id, with a ratio, an exchange rate of 1 and a creditor.
            save("gm_guaranteeuse", "gcontract", g, "gratio", new BigDecimal((String) use[2]), "gexchrate", BigDecimal.ONE,
                    "gsrcbilltype", "cfm_loancontractbill", "gsrcbillid", contract.getPkValue(),
                    "gcreditortype", use[3], "gcreditor", ((DynamicObject) use[4]).getPkValue());
        }

        // The user pushes a loan bill from the loan list; the platform's conversion fills it from the contract.
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setBillFormId("cfm_loanbill_b_l");
        ListView list = Host.showForm(listParameter);
        DynamicObject pushed = BusinessDataServiceHelper.newDynamicObject("cfm_loanbill");
        pushed.set("loancontractbill", contract);
        pushed.set("contractbillno", "LC-1");
        pushed.set("currency", cny);
        // 100.01 does not split evenly, since 50 % of it is 50.005.
        pushed.set("drawamount", new BigDecimal("100.01"));
        DynamicObject share = pushed.getDynamicObjectCollection("banksyndicate_entry").addNew();
        share.set("e_bankrole", "agentbank");
        share.set("e_bank", syndicateBank);
        // The agent bank's share of 60 is what its 100 % guarantee G4 is sized against.
        share.set("e_shareamount", new BigDecimal("60"));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cfm_loanbill");
        parameter.setStatus(OperationStatus.ADDNEW);
        // The bill form is opened from the list and then shown with the pushed object as its data.
        list.showForm(parameter);
        BillView view = Host.showForm(parameter, pushed);
        IDataModel model = view.getModel();

        // The syndicate creditor's group comes first; the header creditor's group still splits the draw amount.
        assertEquals(List.of("G4 60.00", "G1 50.01", "G2 50.00"), rows(model));
        assertEquals(true, model.getValue("gcreditguarantee", 0));
        assertEquals(false, model.getValue("gcreditguarantee", 1));
        assertEquals(contract.getPkValue(), model.getValue("gsrcbillid", 0));
        assertEquals(syndicateBank.getPkValue(), model.getValue("gcreditor", 0));

        // Raising the share to 80 resizes G4 only.
        model.setValue("e_shareamount", new BigDecimal("80"), 0);
        assertEquals(List.of("G4 80.00", "G1 50.01", "G2 50.00"), rows(model));

        // Clearing the contract number empties both the guarantee entry and the syndicate entry.
        model.setValue("contractbillno", "");
        assertEquals(0, model.getEntryRowCount("entry_gcontract"));
        assertEquals(0, model.getEntryRowCount("banksyndicate_entry"));
    }

    private static List<String> rows(IDataModel model) {
        // Renders each row as contract number and amount at scale 2. setScale without a rounding
        // mode throws ArithmeticException if an amount has more than two non-zero decimals.
        return model.getEntryEntity("entry_gcontract").stream()
                .map(r -> r.getDynamicObject("gcontract").getString("billno") + " " + r.getBigDecimal("gamount").setScale(2))
                .collect(Collectors.toList());
    }
}
