// Replacement for the maker's treasury library (kd.tmc.fbp): base of the treasury list plug-ins (selected ids, the list's entity).
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcListPlugin extends AbstractListPlugin {

    /**
     * The primary keys of the selected rows, each once, in selection order.
     */
    public List<Long> getSelectedIdList() {
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        Set<Long> ids = new LinkedHashSet<>();
        if (rows != null) {
            for (Object pk : rows.getPrimaryKeyValues()) {
                if (pk != null) {
                    ids.add(pk instanceof Long ? (Long) pk : Long.valueOf(pk.toString()));
                }
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * The entity the list shows, e.g. "cfm_interestbill" for the bill form cfm_interestbill_b.
     */
    public String getDataEntityName() {
        String billFormId = ((IListView) getView()).getBillFormId();
        return EntityMetadataCache.getDataEntityType(billFormId).getName();
    }
}
