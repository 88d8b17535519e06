/*
 * Checks the columns that the loan contract and bond lists compute when shown: latest rate, end
 * date, term and composite cost rate. Each case saves its records through the local save helper,
 * opens a fresh list for the bill form through Host and reads the computed field from the row with
 * the contract's id. Rates are compared by value, so a scale difference such as 4.1 against 4.10
 * does not fail a check.
 */
package kd.tmc.cfm.formplugin.contractbill;

import static kd.tmc.cfm.TestData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

class ContractRateListTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Takes name / value pairs; any string value that matches digits, a dot and digits, such as
     * "4.10" or "50.00", is stored as a BigDecimal, while "5y" or "done" stay strings. The object
     * is returned after saving so its id can be read.
     */
    private static DynamicObject save(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1] instanceof String && ((String) pairs[i + 1]).matches("\\d+\\.\\d+")
                    ? new BigDecimal((String) pairs[i + 1]) : pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }


    /**
     * Opens a new list on every call and picks the row by id; get() throws if the contract is not
     * listed.
     */
    private static DynamicObject row(String billFormId, DynamicObject contract) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        ListView list = Host.showForm(parameter);
        return list.getData().stream().filter(r -> r.getLong("id") == contract.getLong("id")).findFirst().get();
    }

    private static void assertRate(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void latestRateAndTermColumns() {
        String loan = "cfm_loancontractbill";
        Date today = DateUtils.getCurrentDate();
        DynamicObject fixed = save(loan, "interesttype", "fixed", "interestrate", "4.10");
        // The extension with a renewal rate took effect 30 days ago, and the rate adjustment of
        // 4.50 took effect 10 days ago, after it; the expected latest rate is 4.50.
        DynamicObject extended = save(loan, "interesttype", "fixed", "interestrate", "4.00",
                "renewalexpiredate", DateUtils.getNextDay(today, 200));
        save("cfm_contractextendbill", "sourcebillid", extended.getLong("id"), "isadjustinterestrate", true,
                "prevrenewalexpiredate", DateUtils.getNextDay(today, -30), "renewalinterestrate", "4.20");
        save("cfm_rateadjustbill", "loancontractbill", extended, "adjustele", "adjustcontract",
                "adjusteffectdate", DateUtils.getNextDay(today, -10), "afterinterestrate", "4.50");
        DynamicObject lpr = save("bd_referencerate", "number", "LPR1Y");
        save("md_referrate_value", "referrate", lpr, "ratedate", date("2024-01-10"), "rate", "3.65");
        // The floating contract expects 2.95, the later reference value 3.45 less a 50.00 float
        // point in the subtract direction, which comes to 0.50.
        save("md_referrate_value", "referrate", lpr, "ratedate", date("2024-06-20"), "rate", "3.45");
        DynamicObject floating = save(loan, "interesttype", "float", "referencerate", lpr,
                "ratefloatpoint", "50.00", "ratesign", "subtract");
        // This contract was closed on 2024-03-01, and its expected rate is 3.65, the reference
        // value dated before that day, not the later 3.45.
        DynamicObject finished = save(loan, "interesttype", "float", "referencerate", lpr,
                "contractstatus", "done", "closeoffdate", date("2024-03-01"));
        // A floating contract with no reference rate gets no latest rate, even though it has a
        // start rate.
        DynamicObject noReference = save(loan, "interesttype", "float", "startinterestrate", "3.80");
        // On the loan list, the no-fixed-term flag blanks the end date and turns the term into a
        // single space.
        DynamicObject noFixedTerm = save(loan, "interesttype", "fixed", "isnofixedterm", true,
                "enddate", date("2030-01-01"), "term", "5y");

        assertRate("4.10", row(loan, fixed).get("latestrate"));
        assertRate("4.50", row(loan, extended).get("latestrate"));
        assertRate("2.95", row(loan, floating).get("latestrate"));
        assertRate("3.65", row(loan, finished).get("latestrate"));
        assertNull(row(loan, noReference).get("latestrate"));
        assertNull(row(loan, noFixedTerm).get("enddate"));
        assertEquals(" ", row(loan, noFixedTerm).get("term"));

        String bond = "cfm_loancontract_bo";
        // On the bond list, a perpetual-bond product clears both end date and term.
        DynamicObject perpetual = save(bond, "finproduct", save("cfm_finproduct", "perpetualbond", true),
                "enddate", date("2030-01-01"), "term", "5y");
        assertNull(row(bond, perpetual).get("enddate"));
        assertNull(row(bond, perpetual).get("term"));
        // On the bond list, the no-fixed-term flag alone leaves the end date and term as saved.
        DynamicObject bondNoFixedTerm = save(bond, "isnofixedterm", true, "enddate", date("2030-01-01"), "term", "5y");
        assertEquals(date("2030-01-01"), row(bond, bondNoFixedTerm).get("enddate"));
        assertEquals("5y", row(bond, bondNoFixedTerm).get("term"));
    }

    @Test
    void compositeCostRateColumn() {
        // 1,000,000 at 4.35 % for 365 days = 43,500 interest, plus 10,000 audited fees
        // = 53,500 a year: 5.35 %. The unaudited fee does not count.
        DynamicObject contract = save("cfm_loancontractbill", "amount", "1000000.00", "interestrate", "4.35",
                "startdate", date("2023-01-01"), "enddate", date("2024-01-01"));
        save("cfm_feebill", "loancontractbill", contract, "billstatus", "C", "feeamount", "10000.00");
        save("cfm_feebill", "loancontractbill", contract, "billstatus", "A", "feeamount", "5000.00");
        // A bond of 2,000 at 5 % for 730 days with 40 of fees: (200 + 40) / 2,000 / 2 years = 6 %.
        DynamicObject bond = save("cfm_loancontract_bo", "amount", "2000.00", "interestrate", "5.00",
                "startdate", date("2023-01-01"), "enddate", date("2024-12-31"));
        save("cfm_feebill", "loancontractbill", bond, "billstatus", "C", "feeamount", "40.00");
        // Without start and end dates there is no term to spread the cost over, and the column
        // stays null.
        DynamicObject noTerm = save("cfm_loancontractbill", "amount", "1000.00", "interestrate", "4.00");

        assertRate("5.35", row("cfm_loancontractbill", contract).get("compcostrate"));
        assertRate("6.00", row("cfm_loancontract_bo", bond).get("compcostrate"));
        assertNull(row("cfm_loancontractbill", noTerm).get("compcostrate"));
    }
}
