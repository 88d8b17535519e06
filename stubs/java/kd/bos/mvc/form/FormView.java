// Stand-in for the host platform (kd.bos): an opened form. It hands events to its plug-ins and keeps what a user would see:
// notifications, the pending confirmation, visibility and enabled marks, the child forms shown.
// The methods under "the user" are the host's part, called by the example and the tests.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Store;

public class FormView implements IFormView, AbstractFormDataModel.Listener {
    protected final FormShowParameter parameter;
    protected final JSONObject meta;
    protected final AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> successes = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private String confirmMessage;
    private ConfirmCallBackListener confirmListener;
    private Object returnData;
    private boolean closed;

    public FormView(FormShowParameter parameter, JSONObject meta, AbstractFormDataModel model) {
        this.parameter = parameter;
        this.meta = meta;
        this.model = model;
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    /** Opens the form as the host does; false when a plug-in cancelled the opening. */
    public boolean open(boolean isNew) {
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            return false;
        }
        bindData(isNew);
        return true;
    }

    protected void bindData(boolean isNew) {
        if (isNew) {
            fire(p -> p.afterCreateNewData(new EventObject(model)));
        }
        model.setDataChanged(false);
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    protected Control createControl(String key) {
        if (meta.getJSONArray("controls") != null && meta.getJSONArray("controls").contains(key)) {
            return new Control(key, this);
        }
        IDataEntityProperty p = model == null ? null : model.getProperty(key);
        if (p == null) {
            return null;
        }
        if (p instanceof EntryProp) {
            return new EntryGrid(key, this);
        }
        if (p instanceof BasedataProp) {
            return new BasedataEdit(key, this, (DynamicProperty) p);
        }
        String kind = ((DynamicProperty) p).getKind();
        return "combo".equals(kind) || "mulcombo".equals(kind) ? new ComboEdit(key, this) : new Control(key, this);
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public IFormView getParentView() {
        return Host.view(parameter.getParentPageId());
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    /**
     * Each call wraps this view's own map, so the values last only as long as this view object;
     * the platform keeps the page cache on the server, outside the view.
     */
    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        successes.add(message);
    }

    /**
     * Recorded with the tip notifications here, while the platform opens a message box.
     */
    @Override
    public void showMessage(String message) {
        tips.add(message);
    }

    /**
     * The options are ignored and nothing is shown, unlike the platform's message box: the message
     * and listener only wait for answerConfirm, and a second call replaces a pending one.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmMessage = message;
        confirmListener = listener;
    }

    /**
     * The confirm types are ignored as well.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    /**
     * The child is only recorded, with this page as its parent, and is not opened and none of its
     * plug-ins run; the platform opens it.
     */
    @Override
    public void showForm(FormShowParameter child) {
        child.setParentPageId(getPageId());
        shownForms.add(child);
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void setEnable(Boolean on, String... keys) {
        for (String key : keys) {
            enable.put(key, on);
        }
    }

    @Override
    public void setEnable(Boolean on, int row, String... keys) {
        for (String key : keys) {
            enable.put(key + "#" + row, on);
        }
    }

    /**
     * Empty here, as are the two overloads below; on the platform these send the model's current
     * values to the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public OperationResult invokeOperation(String key) {
        return invokeOperation(key, OperateOption.create());
    }

    /**
     * Unlike the platform, no validators or operation plug-ins run here. An operation that
     * beforeDoOperation does not cancel reports success, because doOperation's own branches and
     * Host.runOperation all return a successful result.
     */
    @Override
    public OperationResult invokeOperation(String key, OperateOption option) {
        FormOperate op = new FormOperate(key, option, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return new OperationResult(false, "cancelled");
        }
        OperationResult result = doOperation(key, option);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, key, result)));
        return result;
    }

    /** Runs an operation on the bill: saving stores it, the others also change its status. */
    protected OperationResult doOperation(String key, OperateOption option) {
        DynamicObject data = model.getDataEntity();
        String entity = getEntityId();
        if ("refresh".equals(key)) {
            DynamicObject stored = Store.find(entity, data.getPkValue());
            if (stored != null) {
                model.setDataEntity(stored.copy());
            }
            return new OperationResult(true, "");
        }
        // An operation of type deleteentry (metadata "operations") removes the selected rows of its entry.
        JSONObject op = meta.getJSONObject("operations") == null ? null : meta.getJSONObject("operations").getJSONObject(key);
        if (op != null && "deleteentry".equals(op.getString("type"))) {
            EntryGrid grid = getControl(op.getString("entry"));
            model.deleteEntryRows(grid.getKey(), grid.getSelectRows());
            grid.selectRows();
            return new OperationResult(true, "");
        }
        if ("save".equals(key) || "submit".equals(key) || "audit".equals(key)) {
            Store.save(data);
        }
        OperationResult result = Host.runOperation(key, entity, new Object[]{data.getPkValue()}, option);
        DynamicObject stored = Store.find(entity, data.getPkValue());
        if (stored != null && data.containsProperty("billstatus")) {
            data.set("billstatus", stored.get("billstatus"));
        }
        return result;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        closed = true;
        FormView parent = Host.view(parameter.getParentPageId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent evt = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
            parent.fire(p -> {
                if (callBack.getPlugin() == null || callBack.getPlugin() == p) {
                    p.closedCallBack(evt);
                }
            });
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        fire(p -> p.afterAddRow(e));
    }

    // ---- the user ----

    /** The user types a value into a field: beforeFieldPostBack may refuse it. */
    public void postBack(String key, Object value, int row) {
        model.focus(key, row);
        BeforeFieldPostBackEvent evt = new BeforeFieldPostBackEvent(getControl(key), key, value, row);
        fire(p -> p.beforeFieldPostBack(evt));
        if (!evt.isCancel()) {
            model.setValue(key, value, row);
        }
    }

    /** The user clicks a button. */
    public void click(String key) {
        fire(p -> p.click(new EventObject(getControl(key))));
    }

    /** The user answers the pending confirmation. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        confirmMessage = null;
        confirmListener = null;
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        fire(p -> {
            if (listener.getPlugin() == null || listener.getPlugin() == p) {
                p.confirmCallBack(evt);
            }
        });
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getSuccesses() {
        return successes;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnable(String key) {
        return enable.getOrDefault(key, true);
    }

    public boolean isEnable(String key, int row) {
        return enable.getOrDefault(key + "#" + row, isEnable(key));
    }

    public boolean isClosed() {
        return closed;
    }
}
