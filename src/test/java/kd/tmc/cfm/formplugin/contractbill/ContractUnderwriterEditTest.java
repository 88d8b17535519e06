/*
 * Checks the underwriter entry of the bond contract form: the defaults given to new rows, how each
 * row's ratio and amount follow each other and the header amount, the single bookrunner rule,
 * required fields and how the guarantee way field expands. Each test opens a fresh form that
 * already has two underwriter rows.
 */
package kd.tmc.cfm.formplugin.contractbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.host.Host;
import kd.bos.mvc.bill.BillView;

class ContractUnderwriterEditTest {
    private BillView view;
    private IDataModel model;

    @BeforeEach
    void openBondContract() {
        Host.reset();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cfm_loancontract_bo");
        view = Host.showForm(parameter);
        model = view.getModel();
        // The first new row is expected to become the lead bookrunner and the second a joint
        // underwriter without the flag.
        model.createNewEntryRow("underwriter_entry");
        model.createNewEntryRow("underwriter_entry");
    }

    @Test
    void underwriterRowsFollowRatioAmountAndTotal() {
        assertEquals("lead", model.getValue("e_underwritertype", 0));
        assertEquals(true, model.getValue("e_isbookrunner", 0));
        assertEquals("joint", model.getValue("e_underwritertype", 1));
        assertEquals(false, model.getValue("e_isbookrunner", 1));

        model.setValue("amount", new BigDecimal("1000"));
        // The amount follows the ratio against the total: 30 % of 1000 is 300.
        model.setValue("e_underwriteratio", new BigDecimal("30"), 0);
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) model.getValue("e_underwriteamount", 0)));

        // The row whose amount is the remainder takes the remaining ratio, so the ratios add up to exactly 100.
        model.createNewEntryRow("underwriter_entry");
        String[] amounts = {"333.33", "333.33", "333.34"};
        for (int row = 0; row < 3; row++) {
            // 333.33 / 1000 gives 33.33 % for the first two rows; the last row takes 100 − 66.66 =
            // 33.34 rather than 33.334.
            model.setValue("e_underwriteamount", new BigDecimal(amounts[row]), row);
        }
        assertEquals(0, new BigDecimal("33.33").compareTo((BigDecimal) model.getValue("e_underwriteratio", 1)));
        assertEquals(0, new BigDecimal("33.34").compareTo((BigDecimal) model.getValue("e_underwriteratio", 2)));

        // A new total recomputes the amounts from the kept ratios: 33.33 % of 2000 is 666.60, and
        // 33.34 % is 666.80.
        model.setValue("amount", new BigDecimal("2000"));
        assertEquals(0, new BigDecimal("666.60").compareTo((BigDecimal) model.getValue("e_underwriteamount", 0)));
        assertEquals(0, new BigDecimal("666.80").compareTo((BigDecimal) model.getValue("e_underwriteamount", 2)));
    }

    @Test
    void zeroTotalGivesZeroAmount() {
        // With a zero total, any ratio gives an amount of 0.
        model.setValue("amount", BigDecimal.ZERO);
        model.setValue("e_underwriteratio", new BigDecimal("40"), 0);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("e_underwriteamount", 0)));
        // Clearing the total recomputes the rows as a zero total does.
        model.setValue("amount", new BigDecimal("1000"));
        model.setValue("amount", null);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("e_underwriteamount", 0)));
    }

    @Test
    void oneBookrunnerMustInputAndAllGuaranteeWays() {
        // Only one row may be bookrunner, so setting the flag on row 1 clears it on row 0.
        model.setValue("e_isbookrunner", true, 1);
        assertEquals(false, model.getValue("e_isbookrunner", 0));

        assertTrue(((Control) view.getControl("e_underwriter")).isMustInput());
        assertTrue(((Control) view.getControl("e_underwriteamount")).isMustInput());

        model.setValue("guarantee", ",0,");
        // Choosing code 0 makes the field hold every code from 0 to 5.
        assertEquals(",0,1,2,3,4,5,", model.getValue("guarantee"));
    }
}
