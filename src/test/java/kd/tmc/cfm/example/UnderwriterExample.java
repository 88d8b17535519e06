/*
 * Builds a bond contract's underwriter entry through the data model and prints what each row holds
 * afterwards. It saves two bank records to use as underwriters and opens a new form. It then makes
 * the same edits a user would and reads the entry back.
 */
package kd.tmc.cfm.example;

import java.math.BigDecimal;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Opens a new bond contract on the host stand-in and works its underwriter entry as a user would
 * (J3): two underwriters, a total amount of 1000, a ratio of 30 % on the first row.
 */
public class UnderwriterExample {
    public static void main(String[] args) {
        DynamicObject leadBank = bank("B01", "Lead Bank");
        DynamicObject jointBank = bank("B02", "Joint Bank");

        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("cfm_loancontract_bo");
        BillView view = Host.showForm(parameter);
        IDataModel model = view.getModel();

        // The row index that createNewEntryRow returns tells setValue which row gets the
        // underwriter, so each bank goes on its own new row.
        model.setValue("e_underwriter", leadBank, model.createNewEntryRow("underwriter_entry"));
        model.setValue("e_underwriter", jointBank, model.createNewEntryRow("underwriter_entry"));
        model.setValue("amount", new BigDecimal("1000"));
        // Row 0 gets a ratio and row 1 gets an amount, so the printout shows what the form holds
        // on each row after these edits.
        model.setValue("e_underwriteratio", new BigDecimal("30"), 0);
        model.setValue("e_underwriteamount", new BigDecimal("700"), 1);

        for (DynamicObject row : model.getEntryEntity("underwriter_entry")) {
            // Type, bookrunner and the fields not set above are printed as the form holds them;
            // the example sets none of them itself.
            System.out.printf("%-10s type=%-5s bookrunner=%-5s ratio=%s amount=%s%n",
                    row.getDynamicObject("e_underwriter").getString("name"), row.getString("e_underwritertype"),
                    row.getBoolean("e_isbookrunner"), row.getBigDecimal("e_underwriteratio"), row.getBigDecimal("e_underwriteamount"));
        }
    }

    /**
     * The saved object itself is returned and used directly as the underwriter reference value.
     */
    private static DynamicObject bank(String number, String name) {
        DynamicObject bank = BusinessDataServiceHelper.newDynamicObject("bd_finorginfo");
        bank.set("number", number);
        bank.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{bank});
        return bank;
    }
}
