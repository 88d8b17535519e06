// Stand-in for the host platform (kd.bos): gives a list its rows: the bill entity's rows with the list's columns (references as
// objects, one row per entry row when a column is an entry's field), after the list's filters.
package kd.bos.mvc.list;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private MainEntityType entityType;
    private List<ListField> listFields;
    private QFilter[] filters;

    public void init(MainEntityType entityType, List<ListField> listFields, QFilter[] filters) {
        this.entityType = entityType;
        this.listFields = listFields;
        this.filters = filters;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        // Columns that are not fields of the entity (added by plug-ins at run time) are not queried.
        String fields = "id," + listFields.stream().map(ListField::getFieldName)
                .filter(f -> Query.isPath(entityType, f)).collect(Collectors.joining(","));
        DynamicObjectCollection all = Query.rows(entityType.getName(), fields, filters, "id", true);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        page.addAll(all.subList(Math.min(start, all.size()), (int) Math.min((long) start + limit, all.size())));
        return page;
    }
}
