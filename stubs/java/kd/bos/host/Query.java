// Stand-in for the host platform (kd.bos): runs queries on the store. Paths go through references
// and entries; an entry path has one value per row unless a row of that entry is pinned (a query
// that selects an entry's field gives one row per entry row; conditions on an entry hold on one row).
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class Query {

    /** The values a path has on a row, or null when its first name is no property. */
    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> pinned) {
        String[] names = path.split("\\.");
        if (!obj.containsProperty(names[0])) {
            return null;
        }
        List<Object> current = Collections.singletonList(obj);
        for (String name : names) {
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (!(o instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject row = (DynamicObject) o;
                if (!row.containsProperty(name)) {
                    throw new IllegalArgumentException("Property " + path + " is not in " + obj.getDynamicObjectType().getName());
                }
                Object v = row.get(name);
                if (v instanceof DynamicObjectCollection) {
                    DynamicObject pin = pinned.get(name);
                    next.addAll(pinned.containsKey(name) ? Collections.singletonList(pin) : (DynamicObjectCollection) v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        return current;
    }

    /** Conditions on one entry hold on one row of it, as when the query joins that entry. */
    public static boolean matches(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> pinned) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            for (String path : f == null ? Collections.<String>emptyList() : f.getPaths()) {
                String name = path.split("\\.")[0];
                if (!pinned.containsKey(name) && obj.containsProperty(name) && obj.get(name) instanceof DynamicObjectCollection) {
                    List<DynamicObject> rows = obj.getDynamicObjectCollection(name);
                    for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
                        Map<String, DynamicObject> more = new HashMap<>(pinned);
                        more.put(name, row);
                        if (matches(obj, filters, more)) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        }
        for (QFilter f : filters) {
            if (f != null && !f.test(p -> resolve(obj, p, pinned))) {
                return false;
            }
        }
        return true;
    }

    /** The stored objects of an entity that match the filters, in store order. */
    public static List<DynamicObject> objects(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = Store.all(entity).stream()
                .filter(o -> matches(o, filters, Collections.emptyMap())).collect(Collectors.toList());
        sort(list, orderBy);
        return list;
    }

    /**
     * Flat rows keyed by the selected names. A reference gives its id, or the referenced object
     * when refAsObject is set (list rows).
     */
    public static DynamicObjectCollection rows(String entity, String fields, QFilter[] filters, String orderBy, boolean refAsObject) {
        MainEntityType type = Metadata.entityType(entity);
        List<String> names = Arrays.stream(fields.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String> selected = new ArrayList<>();
        String entryKey = null;
        for (String name : names) {
            DynamicProperty leaf = leaf(type, name);
            if (leaf instanceof EntryProp) {
                continue;
            }
            if (name.contains(".") && type.getProperty(name.split("\\.")[0]) instanceof EntryProp && entryKey == null) {
                entryKey = name.split("\\.")[0];
            }
            DynamicProperty p = refAsObject && leaf instanceof BasedataProp ? new BasedataProp() : new DynamicSimpleProperty();
            p.setName(name);
            p.setKind(leaf instanceof BasedataProp ? (refAsObject ? "ref" : "long") : leaf.getKind());
            p.setRefEntity(leaf.getRefEntity());
            rowType.getProperties().add(p);
            selected.add(name);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        // Ordered by fields that are not selected: the stored objects are put in that order first.
        List<DynamicObject> all = Store.all(entity);
        boolean orderSelected = orderBy == null
                || Arrays.stream(orderBy.split(",")).allMatch(o -> selected.contains(o.trim().split("\\s+")[0]));
        if (!orderSelected) {
            sort(all, orderBy);
        }
        for (DynamicObject obj : all) {
            List<DynamicObject> pins = entryKey == null ? Collections.singletonList(null) : obj.getDynamicObjectCollection(entryKey);
            if (pins.isEmpty()) {
                pins = Collections.singletonList(null);
            }
            for (DynamicObject pin : pins) {
                Map<String, DynamicObject> pinned = entryKey == null ? Collections.emptyMap() : Collections.singletonMap(entryKey, pin);
                if (!matches(obj, filters, pinned)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String name : selected) {
                    List<Object> values = resolve(obj, name, pinned);
                    Object v = values.isEmpty() ? null : values.get(0);
                    row.set(name, v instanceof DynamicObject && !refAsObject ? ((DynamicObject) v).getPkValue() : v);
                }
                rows.add(row);
            }
        }
        if (orderSelected) {
            sort(rows, orderBy);
        }
        return rows;
    }

    public static boolean isPath(DynamicObjectType type, String path) {
        try {
            leaf(type, path);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static DynamicProperty leaf(DynamicObjectType type, String path) {
        DynamicProperty p = null;
        for (String name : path.split("\\.")) {
            p = type == null ? null : type.getProperty(name);
            if (p == null) {
                throw new IllegalArgumentException("Property " + path + " is not in " + type);
            }
            type = p instanceof EntryProp ? ((EntryProp) p).getItemType()
                    : p instanceof BasedataProp ? Metadata.entityType(p.getRefEntity()) : null;
        }
        return p;
    }

    private static void sort(List<DynamicObject> list, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> {
                Integer r = QFilter.compare(a.get(words[0]), b.get(words[0]));
                return r == null ? 0 : r;
            };
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        list.sort(order);
    }
}
