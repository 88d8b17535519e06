/*
 * Checks the guarantee sub-entry under each loan row of the initial bill: which contracts the
 * contract F7 offers, how a picked contract fills the row, how amounts and ratios follow each
 * other and the draw amount, what a new loan row copies, and the over-limit check on save. Before
 * each test, two currencies, an org and two guarantee varieties (one non-credit, one credit) are
 * saved. The form is then opened with header values and one loan row that draws 300. The sub
 * helper reads sub-entry values from loan row 0.
 */
package kd.tmc.cfm.formplugin.initbill;

import static kd.tmc.cfm.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.Host;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

class InitBillGuaranteeUsePluginTest {
    /**
     * Recreated before each test along with the form, so no state carries over between tests.
     */
    private DynamicObject cny, usd, org, variety, creditVariety;
    private BillView view;
    private IDataModel model;


    /**
     * Saves a guarantee contract with the given bill number, status, comma-wrapped way list,
     * variety and currency, a fixed amount of 1000 and one guaranteed-org row. It returns the new
     * id, which the tests set straight into the gcontract field.
     */
    private long contract(String no, String status, DynamicObject org, String ways, DynamicObject variety, DynamicObject ccy) {
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject("gm_guaranteecontract");
        c.set("billno", no);
        c.set("billstatus", status);
        c.set("guaranteeway", ways);
        c.set("guaranteevarieties", variety);
        c.set("currency", ccy);
        c.set("amount", new BigDecimal("1000"));
        c.getDynamicObjectCollection("entry_guaranteedorg").addNew().set("b_guaranteedorg", org);
        SaveServiceHelper.save(new DynamicObject[]{c});
        return c.getLong("id");
    }

    @BeforeEach
    void openInitBill() {
        Host.reset();
        cny = save("bd_currency", "number", "CNY", "amtprecision", 2);
        usd = save("bd_currency", "number", "USD", "amtprecision", 2);
        org = save("bos_org", "number", "O1");
        variety = save("gm_guaranteevarieties", "number", "ensure", "creditguarantee", false);
        creditVariety = save("gm_guaranteevarieties", "number", "credit", "creditguarantee", true);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cfm_initbill");
        view = Host.showForm(parameter);
        model = view.getModel();
        model.setValue("org", org);
        model.setValue("currency", cny);
        // The header ways limit which contracts the F7 offers; the empty value set later makes the
        // F7 refuse to open.
        model.setValue("guaranteeway", ",2,4,");
        model.setValue("creditortype", "finorg");
        model.setValue("creditor", 77L);
        model.setValue("textcreditor", "Bank A");
        model.createNewEntryRow("loanentry");
        model.setValue("drawamount", new BigDecimal("300"), 0);
    }

    private BigDecimal sub(String field, int row) {
        return (BigDecimal) model.getValue(field, row, 0);
    }

    @Test
    void contractF7FiltersByStatusOrgWayRowAndCredit() {
        // Of these, only A and B are expected in the F7. C has status A, D belongs to another org,
        // E's only way is pledge, F has the credit variety, and G is already picked on row 0.
        contract("A", "C", org, ",ensure,pledge,", variety, cny);
        contract("B", "C", org, ",mortgage,", variety, cny);
        contract("C", "A", org, ",ensure,", variety, cny);
        contract("D", "C", save("bos_org", "number", "O2"), ",ensure,", variety, cny);
        contract("E", "C", org, ",pledge,", variety, cny);
        contract("F", "C", org, ",ensure,", creditVariety, cny);
        long onRow = contract("G", "C", org, ",ensure,", variety, cny);
        model.createNewEntryRow("gmsubentry");
        model.setValue("gcontract", onRow, 0);

        BasedataEdit f7 = view.getControl("gcontract");
        // The F7 is opened for row 1, so G, which is already on row 0, is left out.
        ListView list = Host.showForm(f7.openF7(1));
        assertEquals(Set.of("A", "B"), list.getData().stream().map(r -> r.getString("billno")).collect(Collectors.toSet()));

        model.setValue("guaranteeway", "");
        // Each missing precondition returns no F7 and adds a tip, so the tip list grows by one per
        // refusal.
        assertNull(f7.openF7(1));
        assertEquals("请先选择担保方式", view.getTips().get(0));
        model.setValue("org", null);
        assertNull(f7.openF7(1));
        assertEquals("请先选择“org”", view.getTips().get(1));
    }

    @Test
    void pickingAContractFillsTheRow() {
        // The CNY to USD rate of 0.14, effective today, is what a USD contract row takes as its
        // exchange rate.
        save("bd_exrate", "orgcur", cny, "cur", usd, "excval", new BigDecimal("0.14"), "effectdate", DateUtils.getCurrentDate());
        long a = contract("A", "C", org, ",ensure,", variety, cny);
        long b = contract("B", "C", org, ",ensure,", variety, usd);
        long credit = contract("F", "C", org, ",ensure,", creditVariety, usd);
        for (long c : new long[]{a, b, credit}) {
            model.setValue("gcontract", c, model.createNewEntryRow("gmsubentry"));
        }
        // A same-currency contract takes rate 1, the full 300 draw amount and a 100 % ratio. Its
        // creditor type, creditor and creditor text are copied from the header.
        assertEquals(0, new BigDecimal("1000").compareTo(sub("gcontractamount", 0)));
        assertEquals(0, BigDecimal.ONE.compareTo(sub("gexchrate", 0)));
        assertEquals(0, new BigDecimal("300").compareTo(sub("gamount", 0)));
        assertEquals(0, new BigDecimal("100").compareTo(sub("gratio", 0)));
        assertEquals("finorg", model.getValue("gcreditortype", 0, 0));
        assertEquals(77L, model.getValue("gcreditor", 0, 0));
        assertEquals("Bank A", model.getValue("gcreditortext", 0, 0));
        assertEquals(usd, model.getValue("gcontractcurrency", 1, 0));
        assertEquals(0, new BigDecimal("0.14").compareTo(sub("gexchrate", 1)));
        // The rate is editable on the row whose contract is in another currency.
        assertFalse(view.isEnable("gexchrate", 0));
        assertTrue(view.isEnable("gexchrate", 1));
        // A credit guarantee brings only the contract's amount, currency and flag.
        assertEquals(true, model.getValue("gcreditguarantee", 2, 0));
        assertEquals(0, BigDecimal.ZERO.compareTo(sub("gamount", 2)));
        assertEquals("", model.getValue("gcreditortype", 2, 0));
    }

    @Test
    void amountsRatiosAndRowsFollowEachOther() {
        for (String no : new String[]{"A", "B", "C"}) {
            int row = model.createNewEntryRow("gmsubentry");
            model.setValue("gcontract", contract(no, "C", org, ",ensure,", variety, cny), row);
        }
        for (int row = 0; row < 3; row++) {
            // Three rows of 100 against the 300 draw each get 33.3333333333 at ten decimal places.
            // The last row takes the remainder, 33.3333333334, so the ratios add up to exactly
            // 100.
            model.setValue("gamount", new BigDecimal("100"), row);
        }
        assertEquals(new BigDecimal("33.3333333333"), sub("gratio", 0));
        assertEquals(new BigDecimal("33.3333333333"), sub("gratio", 1));
        assertEquals(new BigDecimal("33.3333333334"), sub("gratio", 2));

        // Marking a row relieved zeroes both its ratio and its amount.
        model.setValue("gstatus", "relieved", 2);
        assertEquals(0, BigDecimal.ZERO.compareTo(sub("gratio", 2)));
        assertEquals(0, BigDecimal.ZERO.compareTo(sub("gamount", 2)));

        // A new draw amount recomputes amounts from the kept ratios: one third of 600 is 200.
        model.setValue("drawamount", new BigDecimal("600"), 0);
        assertEquals(0, new BigDecimal("200").compareTo(sub("gamount", 0)));

        // A zero ratio from the client is refused with a tip, and the previous ratio stays on the
        // row.
        view.postBack("gratio", "0", 0);
        assertEquals("“担保比例(%)”必须大于0。", view.getTips().get(view.getTips().size() - 1));
        assertEquals(new BigDecimal("33.3333333333"), sub("gratio", 0));

        model.setValue("gcontract", contract("F", "C", org, ",ensure,", creditVariety, cny), model.createNewEntryRow("gmsubentry"));
        // A new loan row copies the three ordinary guarantee rows with their ratios; the credit
        // guarantee row added just before is not among the copies.
        model.createNewEntryRow("loanentry");
        DynamicObjectCollection copied = model.getEntryRowEntity("loanentry", 1).getDynamicObjectCollection("gmsubentry");
        assertEquals(3, copied.size());
        assertEquals("A", copied.get(0).getDynamicObject("gcontract").getString("billno"));
        assertEquals(new BigDecimal("33.3333333333"), copied.get(0).getBigDecimal("gratio"));

        // Changing the bill currency clears all loan rows, along with their guarantee rows.
        model.setValue("currency", usd);
        assertEquals(0, model.getEntryRowCount("loanentry"));
    }

    @Test
    void overLimitSaveAsksAndSavesAfterYes() {
        long a = contract("A", "C", org, ",ensure,", variety, cny);
        // Contract A already has 800 in use; together with this row's 300 that is 1100, above the
        // contract amount of 1000.
        save("gm_guaranteeuse", "gcontract", a, "gamount", new BigDecimal("800"), "gexchrate", BigDecimal.ONE, "gstatus", "using");
        model.setValue("creditlimit", save("cfm_creditlimit", "org", org), 0);
        model.setValue("gcontract", a, model.createNewEntryRow("gmsubentry"));

        // The first save stops at a confirmation naming row 1 and writes nothing; answering Yes
        // runs save again with afterConfirm set to "true" and stores the bill.
        view.invokeOperation("save");
        assertTrue(view.getConfirmMessage().contains("第1行"));
        assertEquals(0, BusinessDataServiceHelper.load("cfm_initbill", "id", null).length);

        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, BusinessDataServiceHelper.load("cfm_initbill", "id", null).length);
        assertEquals("true", Host.operations().get(0).variables().get("afterConfirm"));
    }

    @Test
    void contractLinkOpensTheContractReadOnlyInANewTab() {
        long a = contract("A", "C", org, ",ensure,", variety, cny);
        model.setValue("gcontract", a, model.createNewEntryRow("gmsubentry"));
        ((EntryGrid) view.getControl("gmsubentry")).clickHyperLink("gcontract", 0);

        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals(a, shown.getPkId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals(BillOperationStatus.VIEW, shown.getBillStatus());
        BillView contractView = Host.showForm(shown);
        assertEquals("A", contractView.getModel().getValue("billno"));
    }
}
