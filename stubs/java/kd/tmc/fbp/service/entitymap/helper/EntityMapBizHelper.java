// Replacement for the maker's treasury library (kd.tmc.fbp): records on a bill made without a conversion rule which source bills it came from.
package kd.tmc.fbp.service.entitymap.helper;

import java.util.Collection;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class EntityMapBizHelper {

    /**
     * Writes sourcebilltype = the source entity and sourcebillids = the source ids joined by
     * commas (e.g. "11,12") on the model's bill, for each of the two fields the bill has.
     */
    public static void dealNoneBotpPush(Collection<?> srcIds, String srcEntity, IDataModel model) {
        DynamicObject bill = model.getDataEntity();
        if (bill == null || srcIds == null) {
            return;
        }
        if (bill.containsProperty("sourcebilltype")) {
            bill.set("sourcebilltype", srcEntity);
        }
        if (bill.containsProperty("sourcebillids")) {
            bill.set("sourcebillids", srcIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
    }
}
