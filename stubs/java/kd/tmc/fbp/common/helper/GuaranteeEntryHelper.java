// Replacement for the maker's treasury library (kd.tmc.fbp): marks a bill's guarantee contract rows that are credit guarantees.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class GuaranteeEntryHelper {

    /**
     * Sets gcreditguarantee on every entry_gcontract row from its contract's guarantee variety
     * (guarantee.creditguarantee). Rows without a contract are left alone.
     */
    public static void setCreditGuarantee(IDataModel model) {
        for (DynamicObject row : model.getEntryEntity("entry_gcontract")) {
            DynamicObject gContract = row.getDynamicObject("gcontract");
            if (gContract == null || !row.containsProperty("gcreditguarantee")) {
                continue;
            }
            DynamicObject variety = gContract.getDynamicObject("guarantee");
            row.set("gcreditguarantee", variety != null && variety.getBoolean("creditguarantee"));
        }
    }
}
