// Stand-in for the host platform (kd.bos): a reference field's control; opening its selection list (F7) fires beforeF7Select with
// a ListShowParameter on the referenced entity, to which plug-ins add filters.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {
    private final DynamicProperty property;
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view, DynamicProperty property) {
        super(key, view);
        this.property = property;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The user opens the selection list on a row; null when a plug-in cancelled it. */
    public ListShowParameter openF7(int row) {
        ((AbstractFormDataModel) view.getModel()).focus(getKey(), row);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(property.getRefEntity());
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, property, parameter, row);
        for (BeforeF7SelectListener listener : listeners) {
            listener.beforeF7Select(evt);
            if (evt.isCancel()) {
                return null;
            }
        }
        return parameter;
    }
}
