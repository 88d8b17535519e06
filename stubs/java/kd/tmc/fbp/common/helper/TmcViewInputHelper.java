// Replacement for the maker's treasury library (kd.tmc.fbp): setting form values quietly (no change event, no dirty flag) and filling entries.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class TmcViewInputHelper {

    /**
     * Marks each control that the form has as must-input; keys the form lacks are skipped.
     */
    public static void registerMustInput(IFormView view, String... keys) {
        for (String key : keys) {
            Control control = view.getControl(key);
            if (control != null) {
                control.setMustInput(true);
            }
        }
    }

    /**
     * Sets a header value without firing propertyChanged, then refreshes the field.
     */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
        view.updateView(key);
    }

    /**
     * Sets an entry row's value without firing propertyChanged, then refreshes the cell.
     */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        model.beginInit();
        try {
            model.setValue(key, value, row);
        } finally {
            model.endInit();
        }
        view.updateView(key, row);
    }

    /**
     * Sets a sub-entry row's value (row under parentRow) without firing propertyChanged, then
     * refreshes the cell.
     */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row, int parentRow) {
        model.beginInit();
        try {
            model.setValue(key, value, row, parentRow);
        } finally {
            model.endInit();
        }
        view.updateView(key, row);
    }

    /**
     * Sets a header value and leaves the model's data-changed flag as it was.
     */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        boolean changed = model.getDataChanged();
        model.setValue(key, value);
        model.setDataChanged(changed);
    }

    /**
     * Appends one row to the entry per map (map keys are field names), without change events.
     */
    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        Set<String> fieldSet = new LinkedHashSet<>();
        for (Map<String, Object> row : rows) {
            fieldSet.addAll(row.keySet());
        }
        String[] fields = fieldSet.toArray(new String[0]);
        TableValueSetter setter = new TableValueSetter(fields);
        for (Map<String, Object> row : rows) {
            List<Object> values = new ArrayList<>(fields.length);
            for (String field : fields) {
                values.add(row.get(field));
            }
            setter.addRow(values.toArray());
        }
        model.beginInit();
        try {
            model.batchCreateNewEntryRow(entryKey, setter);
        } finally {
            model.endInit();
        }
    }
}
