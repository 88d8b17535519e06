/*
 * Checks the interest detail form opened by clicking a row of the batch interest bill, using the
 * pay-by-plan floating loan from InterestBillBatchEditTest. While the loan bill exists, the detail
 * splits each period's interest into a benchmark part and a float part. Once the loan bill is
 * deleted, the same show parameter still lists the periods but drops the split.
 */
package kd.tmc.cfm.formplugin.interestbill.batch;

import static kd.tmc.cfm.TestData.date;
import static kd.tmc.cfm.TestData.save;
import static kd.tmc.cfm.formplugin.interestbill.batch.IntNavAddNewPluginTest.*;
import static kd.tmc.cfm.formplugin.interestbill.batch.InterestBillBatchEditTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

class IntbillDetailEditTest {

    @BeforeEach
    void reset() {
        setUp();
    }

    @Test
    void detailRowsSortedWithFloatSplit() {
        DynamicObject loan = planLoan();
        FormView bill = batch("2024-01-30", loan);
        ((EntryGrid) bill.getControl("entry")).clickRow(0);
        // The detail form is the last form the bill showed.
        FormShowParameter parameter = bill.getShownForms().get(bill.getShownForms().size() - 1);
        FormView detail = Host.showForm(parameter);

        assertEquals(2, detail.getModel().getEntryRowCount("entry"));
        // The plan stored the periods latest first; the detail lists them by ascending start date.
        assertEquals(date("2024-01-01"), row(detail, "startdate", 0));
        assertEquals(date("2024-02-01"), row(detail, "startdate", 1));
        assertAmount("3100.00", row(detail, "totalint", 0));
        assertAmount("0.5", row(detail, "floatrate", 0));
        // The float part of the 31-day January period is 1,000,000 × 0.5 % × 31 / 360 = 430.555…,
        // rounded to 430.56. The benchmark part is the rest, 3100.00 − 430.56 = 2669.44, at 3.6 −
        // 0.5 = 3.1 %.
        assertAmount("430.56", row(detail, "floatint", 0));
        assertAmount("3.1", row(detail, "benchmarkrate", 0));
        assertAmount("2669.44", row(detail, "benchmarkint", 0));
        // The 29-day February period gives 1,000,000 × 0.5 % × 29 / 360 = 402.777…, rounded to
        // 402.78.
        assertAmount("402.78", row(detail, "floatint", 1));
        assertEquals(cny.getPkValue(), ((DynamicObject) row(detail, "currency", 0)).getPkValue());
        List<ComboItem> items = ((ComboEdit) detail.getControl("intcategory")).getComboItems();
        assertEquals(List.of("normal", "overdue", "extend"), items.stream().map(ComboItem::getValue).collect(Collectors.toList()));
        assertTrue(detail.isVisible("floatint"));

        // Without the loan bill the cached periods are shown without the float split.
        DeleteServiceHelper.delete("cfm_loanbill", new Object[]{loan.getPkValue()});
        FormView plain = Host.showForm(parameter);
        assertFalse(plain.isVisible("floatint"));
        assertEquals(2, plain.getModel().getEntryRowCount("entry"));
        assertEquals(date("2024-01-01"), row(plain, "startdate", 0));
        assertAmount("3100.00", row(plain, "totalint", 0));
    }
}
