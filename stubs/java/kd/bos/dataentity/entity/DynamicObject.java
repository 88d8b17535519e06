// Stand-in for the host platform (kd.bos): a row of an entity, entry or query. Values are read by
// property name or by a dotted path through references; setting a reference by id loads it from
// the store, and numbers are converted to the field's type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /**
     * Always a Long read from the id field here, 0 when that field is unset; the platform reads
     * the type's primary key property, which may hold another type.
     */
    @Override
    public Object getPkValue() {
        return getLong("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object get(String name) {
        DynamicProperty prop = type.getProperty(name);
        if (prop != null) {
            if (!values.containsKey(name) && prop instanceof EntryProp) {
                values.put(name, new DynamicObjectCollection(((EntryProp) prop).getItemType(), this));
            }
            return values.containsKey(name) ? values.get(name) : prop.getDefaultValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("Property " + name + " is not in " + type.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            throw new IllegalArgumentException("Property " + name + " is not in " + type.getName());
        }
        if (value == null && prop instanceof EntryProp) {
            // An entry or multi-select field set to nothing is emptied.
            getDynamicObjectCollection(name).clear();
            return;
        }
        values.put(name, convert(prop, value));
    }

    private static Object convert(DynamicProperty prop, Object value) {
        if (value == null) {
            return null;
        }
        switch (prop.getKind()) {
            case "ref":
                if (value instanceof DynamicObject) {
                    return value;
                }
                long id = Long.parseLong(value.toString());
                return id == 0L ? null : Store.find(prop.getRefEntity(), id);
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "long":
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : Long.valueOf(value.toString());
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
            case "boolean":
                return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
            case "date":
                return value instanceof Number ? new Date(((Number) value).longValue()) : value;
            case "text":
            case "combo":
            case "mulcombo":
                return value.toString();
            default:
                return value;
        }
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : (v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString());
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && Boolean.parseBoolean(v.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        // A query row holds a reference's id; the row's type remembers the referenced entity.
        DynamicProperty prop = type.getProperty(name);
        long id = Long.parseLong(v.toString());
        return prop == null || prop.getRefEntity() == null || id == 0L ? null : Store.find(prop.getRefEntity(), id);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** A copy whose entries are copied too; references stay shared. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        c.parent = parent;
        values.forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection cRows = new DynamicObjectCollection(rows.getDynamicObjectType(), c);
                rows.forEach(r -> {
                    DynamicObject cr = r.copy();
                    cr.parent = c;
                    cRows.add(cr);
                });
                c.values.put(k, cRows);
            } else {
                c.values.put(k, v);
            }
        });
        return c;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
