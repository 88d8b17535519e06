// Stand-in for the host platform (kd.bos): the in-memory database. Each entity's rows are kept in
// its store (entities that are one table in the product share one); new rows get ids beyond the
// int range, as the platform's are.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class Store {
    private static final Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();
    private static long lastId = 3_000_000_000L;

    public static synchronized long newId() {
        return ++lastId;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(Metadata.entityType(entity).getStore(), k -> new LinkedHashMap<>());
    }

    /** Stores a copy of the object, giving it and its entry rows ids first. */
    public static DynamicObject save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDynamicObjectType().getName()).put(obj.getLong("id"), obj.copy());
        return obj;
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", newId());
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    public static DynamicObject find(String entity, Object id) {
        return id == null ? null : table(entity).get(Long.valueOf(id.toString()));
    }

    public static List<DynamicObject> all(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static void delete(String entity, Object id) {
        table(entity).remove(Long.valueOf(id.toString()));
    }

    public static void clear() {
        tables.clear();
    }
}
