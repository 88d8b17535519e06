// Stand-in for the host platform (kd.bos): the form model. A field is found in the header, an entry or a sub-entry by its name;
// an entry field without a row index means the entry's current row, a sub-entry field without a
// parent index the parent entry's current row. setValue fires propertyChanged unless the model is
// between beginInit and endInit or the value did not change.
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public abstract class AbstractFormDataModel implements IDataModel {
    public interface Listener {
        void propertyChanged(PropertyChangedArgs e);

        void afterAddRow(AfterAddRowEventArgs e);
    }

    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, DynamicProperty> props = new HashMap<>();
    private final Map<String, String> entryOf = new HashMap<>();
    private final Map<String, String> parentOf = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initCount;
    private boolean dataChanged;
    private Listener listener;

    protected AbstractFormDataModel(MainEntityType type, DynamicObject dataEntity) {
        this.type = type;
        this.dataEntity = dataEntity;
        index(type, null);
    }

    private void index(DynamicObjectType t, String entryKey) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (entryKey != null && "id".equals(p.getName())) {
                continue;
            }
            props.putIfAbsent(p.getName(), (DynamicProperty) p);
            entryOf.putIfAbsent(p.getName(), entryKey);
            if (p instanceof EntryProp) {
                parentOf.put(p.getName(), entryKey);
                index(((EntryProp) p).getItemType(), p.getName());
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    private String entryOf(String key) {
        if (!props.containsKey(key)) {
            throw new IllegalArgumentException("Field " + key + " is not in " + type.getName());
        }
        return entryOf.get(key);
    }

    private DynamicObjectCollection rows(String entryKey, int parentRow) {
        String parent = parentOf.get(entryKey);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObjectCollection parents = rows(parent, -1);
        int pr = parentRow < 0 ? getEntryCurrentRowIndex(parent) : parentRow;
        return pr < parents.size() ? parents.get(pr).getDynamicObjectCollection(entryKey)
                : new DynamicObjectCollection(((EntryProp) props.get(entryKey)).getItemType(), null);
    }

    private int row(String entryKey, int row) {
        return row < 0 ? getEntryCurrentRowIndex(entryKey) : row;
    }

    private DynamicObject target(String entryKey, int row, int parentRow) {
        if (entryKey == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = rows(entryKey, parentRow);
        int r = row(entryKey, row);
        return r < rows.size() ? rows.get(r) : null;
    }

    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    public Object getValue(String key, int row, int parentRow) {
        DynamicObject t = target(entryOf(key), row, parentRow);
        return t == null ? null : t.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    public void setValue(String key, Object value, int row, int parentRow) {
        String entryKey = entryOf(key);
        DynamicObject t = target(entryKey, row, parentRow);
        if (t == null) {
            return;
        }
        Object oldValue = t.get(key);
        t.set(key, value);
        Object newValue = t.get(key);
        dataChanged = true;
        if (initCount > 0 || listener == null || Integer.valueOf(0).equals(QFilter.compare(oldValue, newValue))
                || Objects.equals(oldValue, newValue)) {
            return;
        }
        String parent = entryKey == null ? null : parentOf.get(entryKey);
        int r = entryKey == null ? 0 : row(entryKey, row);
        int pr = parent == null ? -1 : row(parent, parentRow);
        listener.propertyChanged(new PropertyChangedArgs(props.get(key), new ChangeData[]{new ChangeData(t, r, pr, oldValue, newValue)}));
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey, -1);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryRowCount(String entryKey) {
        return rows(entryKey, -1).size();
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /** The user puts the focus on a row of the field's entry (a sub-entry's parent row stays the current one). */
    public void focus(String key, int row) {
        String entryKey = entryOf(key);
        if (entryKey != null && row >= 0) {
            setEntryCurrentRowIndex(entryKey, row);
        }
    }

    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        DynamicObject row = rows.addNew();
        int index = rows.size() - 1;
        dataChanged = true;
        fireAddRows(entryKey, new RowDataEntity[]{new RowDataEntity(index, row)});
        return index;
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        int[] indexes = new int[values.getCount()];
        RowDataEntity[] added = new RowDataEntity[values.getCount()];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = rows.addNew();
            for (Map.Entry<String, List<Object>> column : values.getColumns().entrySet()) {
                row.set(column.getKey(), column.getValue().get(i));
            }
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        dataChanged = true;
        fireAddRows(entryKey, added);
        return indexes;
    }

    private void fireAddRows(String entryKey, RowDataEntity[] rows) {
        if (initCount == 0 && listener != null && rows.length > 0) {
            listener.afterAddRow(new AfterAddRowEventArgs((EntryProp) props.get(entryKey), rows));
        }
    }

    /**
     * Fires no row-deletion events here; the platform model notifies its listeners through
     * beforeDeleteRow and afterDeleteRow.
     */
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        dataChanged = true;
    }

    public void deleteEntryData(String entryKey) {
        rows(entryKey, -1).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public IDataEntityProperty getProperty(String key) {
        return props.get(key);
    }

    public void beginInit() {
        initCount++;
    }

    public void endInit() {
        initCount--;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }
}
