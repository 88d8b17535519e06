/*
 * Checks the batch interest bill built from the navigation dialog's result. It covers the bill's
 * rows and amounts, pay-by-plan rows, edits to currency, rate, amount and account, adding and
 * deleting loans, the detail form a row click opens, and the currency and account F7 filters. Each
 * test builds loans with the helpers of IntNavAddNewPluginTest and opens the bill through batch,
 * so every figure rests on 1,000,000 at 3.6 % over a 360-day year. The static helpers here are
 * also imported by IntbillDetailEditTest.
 */
package kd.tmc.cfm.formplugin.interestbill.batch;

import static kd.tmc.cfm.TestData.date;
import static kd.tmc.cfm.TestData.save;
import static kd.tmc.cfm.formplugin.interestbill.batch.IntNavAddNewPluginTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class InterestBillBatchEditTest {

    @BeforeEach
    void reset() {
        setUp();
    }

    static BigDecimal dec(String text) {
        return new BigDecimal(text);
    }

    static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "3.6" matches 3.60 and "6000" matches 6000.00. An actual
        // value that is not a BigDecimal throws ClassCastException, and a null one throws
        // NullPointerException.
        assertEquals(0, dec(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    static Object row(FormView view, String key, int row) {
        // Reads the cell of the given entry row through the view's model.
        return view.getModel().getValue(key, row);
    }

    /** The batch bill reads the loans back from a hash map, so a loan's row, of two, is looked up by its number. */
    static int rowOf(FormView bill, String loanBillNo) {
        // Valid only for a bill with exactly two rows: any number other than the one in row 0
        // yields row 1.
        return loanBillNo.equals(row(bill, "loanbillno", 0)) ? 0 : 1;
    }

    /**
     * A floating loan (+50 bp) paid by plan (cfm012 on): a paid plan, the due plan of 21 March whose
     * two periods are kept latest first (2900 + 3100), and a later plan.
     */
    static DynamicObject planLoan() {
        // With cfm012 on, the dialog and the bill take interest from the loan's payment plans.
        SystemParamServiceHelper.setAppParameter("cfm", (Long) org.getPkValue(), "cfm012", true);
        // A floating rate with 50 basis points added, which the detail form shows as a 0.5 % float
        // over a 3.1 % benchmark.
        DynamicObject loan = loan("LB-P", "2024-01-01", "interesttype", "float", "ratesign", "add", "ratefloatpoint", dec("50"));
        DynamicObjectCollection plans = loan.getDynamicObjectCollection("interest_entry");
        // Each row holds a plan date, an intstate and a planned amount. The first plan is in state
        // 1 and is passed over, so the 21 March plan is the earliest one in state 0.
        Object[][] values = {{"2024-01-21", 1, "500"}, {"2024-03-21", 0, "6000"}, {"2024-06-21", 0, "6100"}};
        for (Object[] v : values) {
            DynamicObject plan = plans.addNew();
            plan.set("interesdate", date((String) v[0]));
            plan.set("intstate", v[1]);
            plan.set("interestcalamount", dec((String) v[2]));
        }
        // Only the 21 March plan carries a covered span and sub-periods; its 6000 is the sum of
        // the 2900.00 and 3100.00 below.
        plans.get(1).set("intstartdate", date("2024-01-01"));
        plans.get(1).set("intenddate", date("2024-02-29"));
        // Each period holds a start, an end, a day count and an amount: 1,000,000 × 3.6 % × 29 /
        // 360 = 2900.00, and 31 days gives 3100.00.
        Object[][] periods = {{"2024-02-01", "2024-02-29", 29, "2900.00"}, {"2024-01-01", "2024-01-31", 31, "3100.00"}};
        for (Object[] p : periods) {
            DynamicObject sub = plans.get(1).getDynamicObjectCollection("interest_subentry").addNew();
            sub.set("intereststartdate", date((String) p[0]));
            sub.set("interestenddate", date((String) p[1]));
            sub.set("interestdate", p[2]);
            sub.set("interestamount", dec((String) p[3]));
            sub.set("interestrate", dec("3.6"));
            sub.set("interestbalance", dec("1000000"));
            // 360 is the year basis stored with each period.
            sub.set("interestdays", 360);
        }
        SaveServiceHelper.save(new DynamicObject[]{loan});
        return loan;
    }

    @Test
    void rowsFromTheDialogWithSyndicateShares() {
        DynamicObject acct = save("am_accountbank", "number", "A-1");
        // The account's balance of 5000 becomes the row's current balance.
        save("fbp_accountbalance", "account", acct, "currency", cny, "amount", dec("5000"), "balancedate", date("2024-01-01"));
        DynamicObject a = loan("LB-A", "2024-01-01", "accountbank", acct);
        // LB-B starts on 21 January, so up to 30 January it has 10 days and 1000.00 of interest;
        // the loan type "sl" gives it the syndicate shares below.
        DynamicObject b = loan("LB-B", "2024-01-21", "loantype", "sl");
        for (String bank : new String[]{"B1", "B2", "B3"}) {
            DynamicObject share = b.getDynamicObjectCollection("banksyndicate_entry").addNew();
            share.set("e_bank", save("bd_finorginfo", "number", bank));
            share.set("e_shareamount", dec("100"));
        }
        SaveServiceHelper.save(new DynamicObject[]{b});

        // The bill lists the loans in no fixed order, hence rowOf.
        FormView bill = batch("2024-01-30", a, b);
        IDataModel m = bill.getModel();
        assertEquals(2, m.getEntryRowCount("entry"));
        int rowA = rowOf(bill, "LB-A");
        assertEquals(30, row(bill, "intdays", rowA));
        assertAmount("3000.00", row(bill, "interestamt", rowA));
        // The actual interest starts out equal to the calculated 3000.00.
        assertAmount("3000.00", row(bill, "actualinstamt", rowA));
        assertAmount("3.6", row(bill, "intyearrate", rowA));
        assertAmount("5000", row(bill, "curbalance", rowA));
        assertEquals(date("2024-01-30"), row(bill, "payintdate", rowA));
        assertEquals("LB-A interest to 2024-01-30: 3000.00 CNY", row(bill, "intcomment", rowA));
        assertAmount("1000.00", row(bill, "interestamt", 1 - rowA));
        assertEquals("loan", m.getValue("loantype"));
        assertEquals(date("2024-01-30"), m.getValue("bizdate"));
        // sourcebillids joins the loan keys with commas; they are compared as a set because their
        // order is not fixed.
        assertEquals(Set.of(a.getPkValue().toString(), b.getPkValue().toString()), Set.of(((String) m.getValue("sourcebillids")).split(",")));
        // LB-B's 1000.00 is split over three equal shares as 333.33, 333.33 and a remainder of
        // 333.34 on the last share, so the parts add back to 1000.00.
        assertEquals(List.of(dec("333.33"), dec("333.33"), dec("333.34")),
                m.getEntryEntity("slentryentity").stream().map(r -> r.getBigDecimal("s_repayinst")).collect(Collectors.toList()));
        assertTrue(bill.isVisible("sl_entry"));
    }

    @Test
    void payByPlanTakesTheEarliestUnpaidPlan() {
        // The end date given is 30 January, yet the row follows the earliest state-0 plan.
        FormView bill = batch("2024-01-30", planLoan());
        assertEquals(1, bill.getModel().getEntryRowCount("entry"));
        // The pay date is the plan's 21 March, not the dialog's end date.
        assertEquals(date("2024-03-21"), row(bill, "payintdate", 0));
        assertAmount("6000", row(bill, "actualinstamt", 0));
        assertAmount("6000.00", row(bill, "interestamt", 0));
        // The 60 days are the 31 + 29 of the plan's two periods from 1 January, and both amounts
        // are the plan's 6000.
        assertEquals(60, row(bill, "intdays", 0));
        assertEquals(date("2024-01-01"), row(bill, "startdate", 0));
    }

    @Test
    void currencyRateAndAmountEdits() {
        DynamicObject usd = save("bd_currency", "number", "USD", "name", "USD", "amtprecision", 2);
        DynamicObject eur = save("bd_currency", "number", "EUR", "name", "EUR", "amtprecision", 2);
        // One USD is worth 7.2 CNY; no rate is saved for EUR.
        save("bd_exrate", "orgcur", usd, "cur", cny, "excval", dec("7.2"), "effectdate", date("2024-01-01"));
        DynamicObject acct = save("am_accountbank", "number", "A-1");
        save("fbp_accountbalance", "account", acct, "currency", cny, "amount", dec("5000"), "balancedate", date("2024-01-01"));
        // LB-A runs 10 days to 30 January, giving 1000.00 CNY.
        FormView bill = batch("2024-01-30", loan("LB-A", "2024-01-21", "accountbank", acct));
        IDataModel m = bill.getModel();

        // Switching the row to USD looks up 7.2 and converts the actual interest to 1000 / 7.2 =
        // 138.888…, shown as 138.89. The converted amount stays at 1000, the rate becomes editable
        // and the CNY account is cleared.
        m.setValue("currency", usd, 0);
        assertAmount("7.2", row(bill, "convertrate", 0));
        assertAmount("138.89", row(bill, "actualinstamt", 0));
        assertAmount("1000", row(bill, "convertintamt", 0));
        assertTrue(bill.isEnable("convertrate", 0));
        assertNull(row(bill, "accountbank", 0));

        // Editing the actual interest recomputes the converted amount (150 × 7.2 = 1080), the
        // comment and the year rate (150 × 360 / 10 days / 1,000,000 = 0.54 %).
        m.setValue("actualinstamt", dec("150"), 0);
        assertAmount("1080", row(bill, "convertintamt", 0));
        assertEquals("LB-A interest to 2024-01-30: 150.00 USD", row(bill, "intcomment", 0));
        assertAmount("0.54", row(bill, "intyearrate", 0));

        // With no CNY–EUR rate, the form reports an error and keeps the previous rate of 7.2.
        m.setValue("currency", eur, 0);
        assertEquals(List.of("请先维护Org 1CNY兑EUR汇率。"), bill.getErrors());
        assertAmount("7.2", row(bill, "convertrate", 0));

        // Back in CNY, the rate is 1 and locked.
        m.setValue("currency", cny, 0);
        assertAmount("1", row(bill, "convertrate", 0));
        assertFalse(bill.isEnable("convertrate", 0));
        // Setting the account fetches its CNY balance of 5000.
        m.setValue("accountbank", acct, 0);
        assertAmount("5000", row(bill, "curbalance", 0));
        // With the currency cleared, an account is still taken, with no balance to fetch.
        m.setValue("currency", null, 0);
        m.setValue("accountbank", save("am_accountbank", "number", "A-2"), 0);
        assertEquals("A-2", ((DynamicObject) row(bill, "accountbank", 0)).getString("number"));
    }

    @Test
    void addAndDeleteLoans() {
        FormView bill = batch("2024-01-30", loan("LB-A", "2024-01-01"));
        DynamicObject c = loan("LB-C", "2024-01-21");
        // addentryloans opens the navigation dialog from the bill itself; LB-C was saved after the
        // bill was built.
        bill.invokeOperation("addentryloans");
        FormShowParameter navParam = bill.getShownForms().get(bill.getShownForms().size() - 1);
        assertEquals("cfm_navigate_addnew", navParam.getFormId());
        FormView nav = Host.showForm(navParam);
        // Confirmed without setting an end date, LB-C still gets 10 days of interest to 30
        // January, 1000.00, and is appended as the second row.
        nav.invokeOperation("confirm");
        assertEquals(2, bill.getModel().getEntryRowCount("entry"));
        assertEquals("LB-C", row(bill, "loanbillno", 1));
        assertAmount("1000.00", row(bill, "interestamt", 1));

        Object intBillId = save("cfm_interestbill", "billno", "IB-C", "billstatus", "B").getPkValue();
        // Links row 1 to an interest bill in status B, which deleting that row has to remove.
        bill.getModel().setValue("intbillid", intBillId, 1);
        EntryGrid grid = bill.getControl("entry");
        grid.selectRows(0, 1);
        // Deleting every row is refused with a tip and nothing is removed, since at least one row
        // must remain.
        bill.invokeOperation("deleteentryloans");
        assertEquals(List.of("至少有一条分录。"), bill.getTips());
        assertEquals(2, bill.getModel().getEntryRowCount("entry"));

        grid.selectRows(1);
        bill.invokeOperation("deleteentryloans");
        // Deleting row 1 unsubmits its interest bill before deleting it; after that the row is
        // gone and the stored batch bill holds only LB-A.
        assertEquals(List.of("unsubmit", "delete"), Host.operations().stream()
                .filter(o -> o.entity().equals("cfm_interestbill")).map(Host.Operation::key).collect(Collectors.toList()));
        assertFalse(QueryServiceHelper.exists("cfm_interestbill", intBillId));
        assertEquals(1, bill.getModel().getEntryRowCount("entry"));
        assertEquals(List.of("LB-A"), QueryServiceHelper.query("cfm_intbill_batch_loan", "entry.loanbillno", null)
                .stream().map(r -> r.getString("entry.loanbillno")).collect(Collectors.toList()));
    }

    @Test
    void rowClickShowsTheDetail() {
        // LB-S has issofrrate set, and the two rows come in no fixed order.
        FormView bill = batch("2024-01-30", loan("LB-A", "2024-01-01"), loan("LB-S", "2024-01-01", "issofrrate", true));
        EntryGrid grid = bill.getControl("entry");
        int sofr = rowOf(bill, "LB-S");
        grid.clickRow(sofr);
        FormShowParameter detail = bill.getShownForms().get(bill.getShownForms().size() - 1);
        // A row whose loan has issofrrate set opens ifm_intbillsofr_detail, and the header's
        // loannum follows the clicked row.
        assertEquals("ifm_intbillsofr_detail", detail.getFormId());
        assertEquals("LB-S", bill.getModel().getValue("loannum"));
        grid.clickRow(1 - sofr);
        detail = bill.getShownForms().get(bill.getShownForms().size() - 1);
        assertEquals("ifm_intbill_detail", detail.getFormId());
        assertEquals("LB-A", bill.getModel().getValue("loannum"));
        // The detail receives the row's intdetail_tag as its intdetail parameter, and the clicks
        // leave the model unchanged.
        assertEquals(row(bill, "intdetail_tag", 1 - sofr), detail.getCustomParam("intdetail"));
        assertFalse(bill.getModel().getDataChanged());
    }

    @Test
    void currencyAndAccountF7() {
        DynamicObject usd = save("bd_currency", "number", "USD");
        // EUR exists but is not among the product's currencies, so the F7 must not offer it.
        save("bd_currency", "number", "EUR");
        DynamicObject product = save("cfm_productfactory", "number", "P1", "iscallint", true);
        product.getDynamicObjectCollection("currency").addNew().set("fbasedataid", cny);
        product.getDynamicObjectCollection("currency").addNew().set("fbasedataid", usd);
        SaveServiceHelper.save(new DynamicObject[]{product});
        DynamicObject cnyAcct = save("am_accountbank", "number", "A-CNY");
        cnyAcct.getDynamicObjectCollection("currency").addNew().set("fbasedataid", cny);
        DynamicObject usdAcct = save("am_accountbank", "number", "A-USD");
        usdAcct.getDynamicObjectCollection("currency").addNew().set("fbasedataid", usd);
        SaveServiceHelper.save(new DynamicObject[]{cnyAcct, usdAcct});
        // LB-A's product lists CNY and USD, and LB-U is in USD.
        FormView bill = batch("2024-01-30", loan("LB-A", "2024-01-01", "productfactory", product), loan("LB-U", "2024-01-01", "currency", usd));

        int rowA = rowOf(bill, "LB-A");
        // Row A's currency F7 offers only its product's currencies, and its account F7 offers only
        // the accounts that hold the row's currency.
        assertEquals(List.of("CNY", "USD"), offered(bill, "currency", "bd_currency", rowA));
        assertEquals(List.of("A-CNY"), offered(bill, "accountbank", "am_accountbank", rowA));
        // The F7 opened on the other row, after row A was current, offers the accounts of that row's currency.
        assertEquals(List.of("A-USD"), offered(bill, "accountbank", "am_accountbank", 1 - rowA));
    }

    /**
     * Opens the F7 of the given field on one row, runs its filters against the entity and returns
     * the numbers it would list.
     */
    private static List<String> offered(FormView bill, String key, String entity, int row) {
        ListShowParameter f7 = ((BasedataEdit) bill.getControl(key)).openF7(row);
        List<QFilter> filters = f7.getListFilterParameter().getQFilters();
        return QueryServiceHelper.query(entity, "number", filters.toArray(new QFilter[0]))
                .stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }
}
