/*
 * Drives the loan bill list's push-to-interest-bill dialog end to end: what it hands back on
 * confirm, which loans pay-by-plan mode keeps, and the tips it shows when it refuses. The static
 * helpers form a chain. loan saves a bill, push opens the list and selects the loans, confirm
 * opens the dialog the list showed first and confirms it, and batch opens the form the list showed
 * second. The static fields are rebuilt by setUp before each test and are shared with the other
 * batch test classes, which import these helpers and call setUp themselves.
 */
package kd.tmc.cfm.formplugin.interestbill.batch;

import static kd.tmc.cfm.TestData.save;
import static kd.tmc.cfm.TestData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

class IntNavAddNewPluginTest {
    /**
     * Rebuilt by every setUp call and referenced by every loan that loan saves.
     */
    static DynamicObject cny, org, contract;
    /**
     * Holds the list opened by the latest push; batch reads its second shown form, so it only
     * works right after a confirm.
     */
    static ListView list;

    @BeforeEach
    void reset() {
        // Delegates to the static setUp so that classes importing these helpers can rebuild the
        // same data before each of their own tests.
        setUp();
    }

    static void setUp() {
        // Runs before any record is saved, so the records below are created after the reset.
        Host.reset();
        cny = save("bd_currency", "number", "CNY", "name", "CNY", "amtprecision", 2);
        org = save("bos_org", "number", "O1", "name", "Org 1");
        contract = save("cfm_loancontractbill", "billno", "C-1", "number", "C-1", "contractno", "HT-1");
    }



    /** An audited, drawn bank loan of 1,000,000 at 3.6 % whose interest starts on the given day. */
    static DynamicObject loan(String billNo, String startIntDate, Object... kv) {
        // Every loan has the same 1,000,000 unpaid amount and 3.6 % rate. The expected figures
        // match 1,000,000 × 3.6 % × days / 360; for 2024-01-01 to 2024-01-30, counting both ends,
        // that is 30 days and 3000.00.
        DynamicObject o = save("cfm_loanbill", "billno", billNo, "billstatus", "C", "datasource", "cfm", "loantype", "loan", "creditortype", "finorg",
                "drawtype", "drawed", "org", org, "currency", cny, "loancontractbill", contract,
                "notrepayamount", new BigDecimal("1000000"), "interestrate", new BigDecimal("3.6"), "startintdate", date(startIntDate));
        // kv holds field/value pairs set over the defaults above; an odd length makes kv[i + 1]
        // run past the end and throw.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        // Saved again because the overrides were set after the first save.
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /** The loan bill list with the loans selected after a successful pushtointerestbill. */
    static ListView push(DynamicObject... loans) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("cfm_loanbill_b_l");
        list = Host.showForm(parameter);
        // Rows are selected by primary key, in the order the loans were given.
        list.selectRows(Arrays.stream(loans).map(DynamicObject::getPkValue).toArray());
        // A refused push fails the calling test here, so callers pass only loans the list accepts.
        assertTrue(list.invokeOperation("pushtointerestbill").isSuccess());
        return list;
    }

    /** The navigation dialog the list opened, end interest date set, confirmed. */
    static FormView confirm(String endIntDate, DynamicObject... loans) {
        // Index 0 of the list's shown forms is the navigation dialog that the push opened.
        FormView nav = Host.showForm(push(loans).getShownForms().get(0));
        nav.getModel().setValue("endintdate", date(endIntDate));
        nav.invokeOperation("confirm");
        return nav;
    }

    /** The batch interest bill the list opened with the dialog's result. */
    static FormView batch(String endIntDate, DynamicObject... loans) {
        confirm(endIntDate, loans);
        // Index 1 is the batch interest bill the list showed after the dialog returned its data;
        // it exists only when the confirm succeeded.
        return Host.showForm(list.getShownForms().get(1));
    }

    @Test
    void confirmHandsBackTheInterest() {
        DynamicObject loan = loan("LB-1", "2024-01-01");
        FormView nav = confirm("2024-01-30", loan);

        Map<?, ?> result = (Map<?, ?>) nav.getReturnData();
        assertTrue(nav.isClosed());
        // calcIntResult is a JSON string keyed by the loan's primary key as text; 3000.00 is 30
        // days at 3.6 % on 1,000,000 over a 360-day year.
        Map<?, ?> intInfo = (Map<?, ?>) JSON.parseObject((String) result.get("calcIntResult")).get(loan.getPkValue().toString());
        assertEquals(new BigDecimal("3000.00"), new BigDecimal(intInfo.get("amount").toString()));
        assertEquals(List.of(loan.getPkValue()), result.get("loanbill"));
        assertEquals("2024-01-30", result.get("endintdate"));
        // The flags come back as the strings "true" and "false", not as booleans.
        assertEquals("true", result.get("calcOverInt"));
        assertEquals("false", result.get("payplan"));
        assertEquals("cfm_intbill_batch_b", result.get("formid"));
        assertEquals("cfm_intbill_batch_b", list.getShownForms().get(1).getFormId());
    }

    @Test
    void planModeTakesLoansWithAnUnpaidPlanInTheRange() {
        // Turning on cfm012 for the organization makes the dialog work from each loan's interest
        // payment plans.
        SystemParamServiceHelper.setAppParameter("cfm", (Long) org.getPkValue(), "cfm012", true);
        DynamicObject paid = loan("LB-P", "2024-01-01");
        DynamicObject due = loan("LB-D", "2024-01-01");
        // Each entry holds a loan, a plan date and an intstate. LB-P's June plan is in state 1 and
        // its only state-0 plan falls in July, outside the range chosen below; LB-D has a state-0
        // plan on 21 June.
        Object[][] plans = {{paid, "2024-06-21", 1}, {paid, "2024-07-21", 0}, {due, "2024-06-21", 0}};
        for (Object[] p : plans) {
            DynamicObject plan = ((DynamicObject) p[0]).getDynamicObjectCollection("interest_entry").addNew();
            plan.set("interesdate", date((String) p[1]));
            plan.set("intstate", p[2]);
        }
        SaveServiceHelper.save(new DynamicObject[]{paid, due});
        FormView nav = Host.showForm(push(paid, due).getShownForms().get(0));
        nav.getModel().setValue("payplan", true);
        nav.getModel().setValue("startdate", date("2024-06-01"));
        nav.getModel().setValue("enddate", date("2024-06-30"));
        nav.invokeOperation("confirm");
        // Only LB-D remains, so a loan is kept only if it has a state-0 plan dated between
        // startdate and enddate.
        assertEquals(List.of(due.getPkValue()), ((Map<?, ?>) nav.getReturnData()).get("loanbill"));
    }

    @Test
    void tipsAndPayPlanToggle() {
        DynamicObject repaid = loan("LB-R", "2024-01-01", "lastrepaydate", date("2024-02-05"));
        // The last repayment, on 2024-02-05, falls after the 2024-01-30 end date, so the dialog
        // refuses with this tip.
        assertEquals(List.of("计息日期应大于等于最近还款日。"), confirm("2024-01-30", repaid).getTips());

        DynamicObject settled = loan("LB-S", "2024-01-01", "endinstdate", date("2024-01-30"));
        // Interest already settled up to the end date leaves nothing to settle.
        assertEquals(List.of("没有可结息的数据。"), confirm("2024-01-30", settled).getTips());

        DynamicObject onWay = loan("LB-W", "2024-01-01");
        // A batch interest bill in status B whose entry points at LB-W makes that loan count as
        // being processed.
        DynamicObject batch = BusinessDataServiceHelper.newDynamicObject("cfm_intbill_batch_loan");
        batch.set("billno", "PB-1");
        batch.set("billstatus", "B");
        batch.getDynamicObjectCollection("entry").addNew().set("loanbillid", onWay.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{batch});
        FormView nav = confirm("2024-01-30", onWay);
        assertEquals(List.of("LB-W存在正在处理的批量利息单:PB-1，请先完成后再操作。"), nav.getTips());
        // After a refusing tip the dialog stays open and keeps its selection.
        assertFalse(nav.isClosed());

        assertFalse(((Collection<?>) nav.getModel().getValue("loanbill")).isEmpty());
        nav.getModel().setValue("payplan", true);
        // Switching to plan mode clears the selected loans, shows the date range and hides the
        // single end date; startdate defaults to today.
        assertTrue(((Collection<?>) nav.getModel().getValue("loanbill")).isEmpty());
        assertTrue(nav.isVisible("payintdaterange"));
        assertFalse(nav.isVisible("endintdate"));
        assertEquals(DateUtils.getCurrentDate(), nav.getModel().getValue("startdate"));
    }
}
