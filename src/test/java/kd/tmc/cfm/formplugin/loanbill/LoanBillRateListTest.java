/*
 * Tests what the loan bill list forms show by saving bills in the host, opening a list form and
 * checking the columns of each bill's row, looked up by primary key. The first test covers the
 * latest-rate column and the blanking of term and expiry date for bills with no fixed term or with
 * a perpetual-bond product, in two list forms. The second test checks that the unify-return list
 * splits a referenced loan's amounts by the share of it that is used.
 */
package kd.tmc.cfm.formplugin.loanbill;

import static kd.tmc.cfm.TestData.save;
import static kd.tmc.cfm.TestData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

class LoanBillRateListTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }



    /**
     * Builds and saves a loan bill with the given clear date and one rate-adjustment row per pair
     * in dateRates, which alternates effective date and yearly rate. An odd count fails with
     * ArrayIndexOutOfBoundsException on the missing rate. Rates go through toString into
     * BigDecimal, so "4.0" keeps scale 1.
     */
    private static DynamicObject loanWithRates(Date clearDate, Object... dateRates) {
        DynamicObject loan = BusinessDataServiceHelper.newDynamicObject("cfm_loanbill");
        loan.set("cleardate", clearDate);
        for (int i = 0; i < dateRates.length; i += 2) {
            DynamicObject row = loan.getDynamicObjectCollection("rateadjust_entry").addNew();
            row.set("ra_effectdate", dateRates[i]);
            row.set("ra_yearrate", new BigDecimal(dateRates[i + 1].toString()));
        }
        SaveServiceHelper.save(new DynamicObject[]{loan});
        return loan;
    }

    /**
     * Opens the list form through the host and keys its rows by primary key. Collectors.toMap
     * throws IllegalStateException if two rows share a key, so a bill shown twice fails the test.
     */
    private static Map<Object, DynamicObject> rows(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        ListView list = Host.showForm(parameter);
        return list.getData().stream().collect(Collectors.toMap(DynamicObject::getPkValue, Function.identity()));
    }

    @Test
    void latestRateAndTermBlanking() {
        // Thirty days ahead, so the 9.9 rate below is not yet in effect today.
        Date future = DateUtils.getNextDay(DateUtils.getCurrentDate(), 30);
        // With no clear date, the expected 4.0 is the 2021 rate, the latest one already in effect,
        // and the future 9.9 is skipped.
        Object open = loanWithRates(null, date("2020-01-01"), "3.5", date("2021-01-01"), "4.0", future, "9.9").getPkValue();
        // Cleared on 2020-06-30, when only the 2020 rate was in effect, so 3.5 is expected rather
        // than 4.0.
        Object cleared = loanWithRates(date("2020-06-30"), date("2020-01-01"), "3.5", date("2021-01-01"), "4.0").getPkValue();
        // Cleared before its only rate took effect, so the column is expected to read zero.
        Object clearedBefore = loanWithRates(date("2019-06-30"), date("2020-01-01"), "3.5").getPkValue();
        Object noFixedTerm = save("cfm_loanbill", "isnofixedterm", true, "term", "1y", "expiredate", date("2030-01-01")).getPkValue();
        DynamicObject perpetual = save("cfm_finproduct", "perpetualbond", true);
        Object perpetualBond = save("cfm_loanbill", "finproduct", perpetual, "term", "5y", "expiredate", date("2030-01-01")).getPkValue();

        Map<Object, DynamicObject> rows = rows("cfm_loanbill_b_l");
        // compareTo ignores scale, so 4.0 and 4.00 both pass.
        assertEquals(0, new BigDecimal("4.0").compareTo(rows.get(open).getBigDecimal("latestrate")));
        assertEquals(0, new BigDecimal("3.5").compareTo(rows.get(cleared).getBigDecimal("latestrate")));
        // assertEquals uses BigDecimal.equals, which checks scale, so this expects zero with scale
        // 0.
        assertEquals(BigDecimal.ZERO, rows.get(clearedBefore).getBigDecimal("latestrate"));
        assertEquals(" ", rows.get(noFixedTerm).getString("term"));
        assertNull(rows.get(noFixedTerm).getDate("expiredate"));
        assertEquals("5y", rows.get(perpetualBond).getString("term"));

        // In the bond list a perpetual product also has its term and expiry date blanked, while
        // the list above keeps its term of 5y.
        rows = rows("cfm_loanbill_bond");
        assertNull(rows.get(perpetualBond).get("term"));
        assertNull(rows.get(perpetualBond).getDate("expiredate"));
        assertEquals(" ", rows.get(noFixedTerm).getString("term"));
    }

    @Test
    void unifyReturnColumnsShareTheLoanByUse() {
        // Precision 2 is why every expected amount below has scale 2.
        DynamicObject currency = save("bd_currency", "amtprecision", 2);
        DynamicObject loan = save("cfm_loanbill", "drawamount", new BigDecimal("1000"), "repayamount", new BigDecimal("500"),
                "payinterestamount", new BigDecimal("100"), "calculaterateamount", new BigDecimal("50"));
        DynamicObject unify = BusinessDataServiceHelper.newDynamicObject("cfm_loanbill");
        unify.set("currency", currency);
        DynamicObject use = unify.getDynamicObjectCollection("unifyloanuse_entry").addNew();
        use.set("u_loanbillid", loan);
        use.set("u_useamt", new BigDecimal("300"));
        SaveServiceHelper.save(new DynamicObject[]{unify});

        // The unify bill uses 300 of a 1000 loan, so each expected share is the loan's amount
        // times 0.3: repayamount 500 gives 150.00, payinterestamount 100 gives 30.00 and
        // calculaterateamount 50 gives 15.00. The used-loan amount is also expected to be 150.00.
        // BigDecimal.equals makes the scale part of each check.
        DynamicObject row = rows("cfm_loanbill_unifyreturn").get(unify.getPkValue());
        assertEquals(new BigDecimal("150.00"), row.get("unifyloanuse_entry.u_payamt"));
        assertEquals(new BigDecimal("150.00"), row.get("unifyloanuse_entry.u_useloanamt"));
        assertEquals(new BigDecimal("30.00"), row.get("unifyloanuse_entry.u_payint"));
        assertEquals(new BigDecimal("15.00"), row.get("unifyloanuse_entry.u_notpayint"));
    }
}
