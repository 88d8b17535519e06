/*
 * Checks the two interest bill lists, cfm_interestbill and cfm_interestbill_b. The tests cover the
 * open parameters, which rows the data filter keeps, write-off and reverse write-off through a
 * dialog, the checks before pushing, the account change form, repayment tracking and the pay bill
 * link. Records are saved through local helpers, and lists are opened with custom parameters given
 * as name / value pairs. Results are read from what Host records: operations with their keys, pks
 * and variables, plus tips, errors, successes and shown forms. Host.reset before each test clears
 * that record.
 */
package kd.tmc.cfm.formplugin.interestbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class InterestBillListTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** Saves a row of the entity with the given values (name, value, ...) and gives its id. */
    private static long save(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row.getLong("id");
    }

    private static long bill(Object... values) {
        return save("cfm_interestbill", values);
    }

    /**
     * Saves one batch with the given status and one entry row for each interest bill id, so the
     * list filter can see which batch, and in which status, a bill sits in.
     */
    private static void batch(String status, long... intBillIds) {
        DynamicObject batch = BusinessDataServiceHelper.newDynamicObject("cfm_intbill_batch_loan");
        batch.set("billstatus", status);
        for (long id : intBillIds) {
            batch.getDynamicObjectCollection("entry").addNew().set("intbillid", id);
        }
        SaveServiceHelper.save(new DynamicObject[]{batch});
    }

    /**
     * Takes name / value pairs and sets each one as a custom parameter of the list before Host
     * shows it.
     */
    private static ListView list(String billFormId, Object... params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.showForm(parameter);
    }

    private static List<Object> column(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /**
     * Finds the common filter column for the field and throws if the list has none.
     */
    private static CommonFilterColumn filterColumn(ListView view, String field) {
        return (CommonFilterColumn) view.getFilterColumns().stream()
                .filter(c -> c.getFieldName().equals(field)).findFirst().orElseThrow();
    }

    @Test
    void openingHidesToolbarPresetsFilterAndPassesBizType() {
        long id = bill("billno", "IB1");
        // With isshowtoolbarap set to "no", the filter container and toolbar are hidden. The
        // bizdate filter has no default, and an opened bill receives the biztype parameter.
        ListView view = list("cfm_interestbill_b", "isshowtoolbarap", "no", "biztype", "loan");
        assertFalse(view.isVisible("filtercontainerap"));
        assertFalse(view.isVisible("toolbarap"));
        assertNull(filterColumn(view, "bizdate").getDefaultValue());
        assertEquals("loan", view.openBill(id).getCustomParam("biztype"));

        // A serialized QFilter on billstatus presets that filter column to B and C, and the
        // toolbar shows again.
        view = list("cfm_interestbill_b", "filter", new QFilter("billstatus", "in", new String[]{"B", "C"}).toSerializedString());
        assertTrue(view.isVisible("toolbarap"));
        assertEquals(List.of("B", "C"), filterColumn(view, "billstatus").getDefaultValues());
        assertNull(filterColumn(view, "bizdate").getDefaultValue());
    }

    @Test
    void listShowsOnlyTheRowsTheFilterKeeps() {
        // With biztype "loan,finlease", the expected ids show which bills are kept. Kept: audited
        // loans, and bills in a batch of status B or C, except the submitted one in the B batch.
        // Excluded: the sl and hidden-settlement bills, the bare finlease bill, and the
        // settlement-center bill.
        long shown = bill("loantype", "loan", "billstatus", "C");
        long otherType = bill("loantype", "sl", "billstatus", "C");
        bill("loantype", "loan", "settlestatus", "hide");
        bill("loantype", "finlease");
        long pendingSubmitted = bill("loantype", "loan", "billstatus", "B");
        long pendingSaved = bill("loantype", "loan", "billstatus", "A");
        long auditedBatch = bill("loantype", "loan", "billstatus", "B");
        long settle = bill("loantype", "loan", "creditortype", "settlecenter");
        batch("B", pendingSubmitted, pendingSaved);
        batch("C", auditedBatch);

        String bizType = "loan,finlease";
        List<Object> kept = List.of(shown, pendingSaved, auditedBatch);
        assertEquals(kept, column(list("cfm_interestbill_b", "biztype", bizType).getData(), "id"));
        List<Object> withSettle = List.of(shown, pendingSaved, auditedBatch, settle);
        // The settlement-center bill appears on cfm_interestbill, or on cfm_interestbill_b once
        // the cfm relateapp parameter is true.
        assertEquals(withSettle, column(list("cfm_interestbill", "biztype", bizType).getData(), "id"));
        SystemParamServiceHelper.setAppParameter("cfm", 0L, "relateapp", true);
        assertEquals(withSettle, column(list("cfm_interestbill_b", "biztype", bizType).getData(), "id"));
        // Without a biztype parameter, the sl bill is listed too.
        assertTrue(column(list("cfm_interestbill_b").getData(), "id").contains(otherType));
    }

    @Test
    void writeOffRunsWithTheReturnedIdsAndAmounts() {
        long audited = bill("billno", "IB1", "billstatus", "C");
        long submitted = bill("billno", "IB2", "billstatus", "B");
        ListView view = list("cfm_interestbill_b");
        // One unaudited bill in the selection stops the whole write-off with an error, and no
        // dialog opens.
        view.selectRows(audited, submitted);
        view.invokeOperation("writeoff");
        assertEquals(List.of("利息单IB2未审核，不能冲销。"), view.getErrors());
        assertTrue(view.getShownForms().isEmpty());

        view.selectRows(audited);
        view.invokeOperation("writeoff");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("cfm_interestbill_writeoff", shown.getFormId());
        assertEquals("writeoff", shown.getCustomParam("bizwriteoff"));
        FormView dialog = Host.showForm(shown);
        assertEquals(List.of(audited), dialog.getFormShowParameter().getCustomParam("intbillids"));
        DynamicObjectCollection before = view.getData();
        // The dialog hands back the ids, preintbillids and a map of amounts by id. The operation
        // then receives preintbillids unchanged and the amounts serialized as JSON, such as
        // {"id":12.50}. Afterwards the list data is a new collection, so it was reloaded.
        dialog.returnDataToParent(Map.of("intbillids", List.of(audited), "preintbillids", "[" + audited + "]",
                "writeoffamt", Map.of(String.valueOf(audited), new BigDecimal("12.50"))));
        dialog.close();

        assertEquals(1, Host.operations().size());
        Host.Operation op = Host.operations().get(0);
        assertEquals("writeoff", op.key());
        assertEquals("cfm_interestbill", op.entity());
        assertEquals(List.of(audited), op.pks());
        assertEquals(Map.of("preintbillids", "[" + audited + "]", "writeoffamt", "{\"" + audited + "\":12.50}"), op.variables());
        assertNotSame(before, view.getData());
        assertEquals(List.of("冲销成功。"), view.getSuccesses());
    }

    @Test
    void reverseWriteOffAsksFirstThenRunsOnTheBondForm() {
        long writtenOff = bill("billno", "IB1", "billstatus", "C", "iswriteoff", true);
        // With appid bdim, the reverse write-off uses the bond dialog, and only after the
        // confirmation is answered Yes.
        ListView view = list("cfm_interestbill", "appid", "bdim");
        view.selectRows(writtenOff);
        view.invokeOperation("unwriteoff");
        assertNotNull(view.getConfirmMessage());
        assertTrue(view.getShownForms().isEmpty());

        view.answerConfirm(MessageBoxResult.Yes);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("cfm_intbill_writeoff_bond", shown.getFormId());
        assertEquals("unwriteoff", shown.getCustomParam("bizwriteoff"));
        FormView dialog = Host.showForm(shown);
        dialog.returnDataToParent(Map.of("intbillids", List.of(writtenOff)));
        dialog.close();

        Host.Operation op = Host.operations().get(0);
        assertEquals("unwriteoff", op.key());
        assertEquals(List.of(writtenOff), op.pks());
        assertEquals(List.of("反冲销成功。"), view.getSuccesses());
    }

    @Test
    void failedPushChecksCancelWithAMessage() {
        long submitted = bill("billno", "IB1", "billstatus", "B");
        long paid = bill("billno", "IB2", "billstatus", "C", "paybill", save("cas_paybill", "number", "PAY1"));
        long bank = bill("billno", "IB3", "billstatus", "C", "creditortype", "finorg");
        long settle = bill("billno", "IB4", "billstatus", "C", "creditortype", "settlecenter");
        ListView view = list("cfm_interestbill_b");
        view.selectRows(submitted);
        // Each failed check returns an unsuccessful result and an error naming the bill. The three
        // cases are: not audited, a pay bill already generated, and a creditor that is not the
        // settlement center. No operation is recorded until the settlement-center bill passes.
        assertFalse(view.invokeOperation("pushandsave2pay").isSuccess());
        view.selectRows(paid);
        assertFalse(view.invokeOperation("pushandsave2pay").isSuccess());
        view.selectRows(bank);
        assertFalse(view.invokeOperation("pushbizdealbill").isSuccess());
        assertEquals(List.of("单据IB1未审核，不能生成付款单。", "单据IB2已生成付款单，不能重复生成。",
                "单据IB3的债权人不是结算中心，不能推送结算中心。"), view.getErrors());
        assertTrue(Host.operations().isEmpty());

        view.selectRows(settle);
        assertTrue(view.invokeOperation("pushbizdealbill").isSuccess());
        assertEquals(List.of(settle), Host.operations().get(0).pks());
    }

    @Test
    void accountChangeOpensForOneAuditedBillWithoutPayBill() {
        long open = bill("billstatus", "C");
        long submitted = bill("billstatus", "B");
        long paid = bill("billstatus", "C", "paybill", save("cas_paybill", "number", "PAY1"));
        ListView view = list("cfm_interestbill_b");
        // Selecting two bills and selecting none both give the one-row error, and submitted or
        // already paid bills are refused with a tip each.
        view.selectRows(open, submitted);
        view.invokeOperation("modifyinterestaccount");
        view.selectRows();
        view.invokeOperation("modifyinterestaccount");
        assertEquals(List.of("只能选择一条数据进行操作。", "只能选择一条数据进行操作。"), view.getErrors());
        for (long refused : new long[]{submitted, paid}) {
            view.selectRows(refused);
            assertFalse(view.invokeOperation("modifyinterestaccount").isSuccess());
        }
        assertEquals(2, view.getTips().size());
        assertTrue(view.getShownForms().isEmpty());

        view.selectRows(open);
        view.invokeOperation("modifyinterestaccount");
        FormView account = Host.showForm(view.getShownForms().get(0));
        assertEquals("cfm_interestaccount", account.getFormId());
        // The account form receives the bill's id as pkId and the list's form id as billFormId.
        assertEquals(open, ((Number) account.getFormShowParameter().getCustomParam("pkId")).longValue());
        assertEquals("cfm_interestbill_b", account.getFormShowParameter().getCustomParam("billFormId"));
    }

    @Test
    void trackRepaymentOpensTheBillOrAList() {
        long r1 = save("cfm_repaymentbill", "billno", "R1", "datasource", "bond");
        long r2 = save("cfm_repaymentbill", "billno", "R2", "datasource", "bond");
        long a = bill("datasource", "bond", "repaymentid", r1);
        long sameRepayment = bill("datasource", "bond", "repaymentid", r1);
        long b = bill("datasource", "bond", "repaymentid", r2);
        long none = bill("datasource", "bond");
        long loan = bill("datasource", "cfm", "repaymentid", r2);
        ListView view = list("cfm_interestbill");
        // Two bills on the same repayment open that repayment bill directly on the bond repayment
        // form.
        view.selectRows(a, sameRepayment);
        view.invokeOperation("trackrepayment");
        BillShowParameter one = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("cfm_repaymentbill_bond", one.getFormId());
        assertEquals("R1", Host.showForm(one).getModel().getValue("billno"));

        // Bills on different repayments open a list of those repayments instead.
        view.selectRows(a, b);
        view.invokeOperation("trackrepayment");
        ListView repayments = Host.showForm(view.getShownForms().get(1));
        assertEquals("cfm_repaymentbill_bond", repayments.getBillFormId());
        assertEquals(List.of("R1", "R2"), column(repayments.getData(), "billno"));

        // A bill without a repayment and a selection mixing data sources each give a tip and open
        // nothing, so only two forms are shown in total.
        view.selectRows(none);
        view.invokeOperation("trackrepayment");
        view.selectRows(a, loan);
        view.invokeOperation("trackrepayment");
        assertEquals(List.of("所选利息单没有关联的兑付单。", "所选利息单的数据来源不同，请选择同一来源的利息单。"), view.getTips());
        assertEquals(2, view.getShownForms().size());
    }

    @Test
    void payBillLinkShowsThePayBillList() {
        long pay = save("cas_paybill", "number", "PAY1");
        save("cas_paybill", "number", "PAY2");
        long id = bill("paybill", pay);
        ListView view = list("cfm_interestbill_b");
        // The link opens the pay bill list holding only the bill's own pay bill, PAY1, not PAY2.
        view.clickHyperLink("paybill_number", id);
        ListView payBills = Host.showForm(view.getShownForms().get(0));
        assertEquals("cas_paybill", payBills.getBillFormId());
        assertEquals(List.of("PAY1"), column(payBills.getData(), "number"));
    }
}
