// Stand-in for the host platform (kd.bos): the host's own part: it opens forms and lists as the platform does (creating the
// plug-ins that the metadata lists and calling their events in the host's order), runs
// operations on the store and records them, and keeps the opened pages.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class Host {
    /** An operation run on stored bills. */
    public record Operation(String key, String entity, List<Object> pks, Map<String, String> variables) {
    }

    private static final Map<String, FormView> views = new HashMap<>();
    private static final List<Operation> operations = new ArrayList<>();

    /**
     * Opens a form, bill or list. Custom parameters reach the form through JSON, as the platform
     * passes them.
     */
    public static <T extends FormView> T showForm(FormShowParameter parameter) {
        return showForm(parameter, null);
    }

    /**
     * Opens a new bill with the data the platform's conversion made from a source bill (a push
     * from a contract or loan list), or an empty one when newData is null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends FormView> T showForm(FormShowParameter parameter, DynamicObject newData) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString());
        }
        parameter.setCustomParams(JSON.parseObject(JSON.toJSONString(parameter.getCustomParams(), SerializerFeature.DisableCircularReferenceDetect)));
        FormView view;
        JSONArray plugins;
        boolean isNew = true;
        if (parameter instanceof ListShowParameter) {
            JSONObject meta = Metadata.form(((ListShowParameter) parameter).getBillFormId());
            view = new ListView((ListShowParameter) parameter, meta);
            plugins = meta.getJSONArray("listPlugins");
        } else {
            JSONObject meta = Metadata.form(parameter.getFormId());
            MainEntityType type = Metadata.entityType(parameter.getFormId());
            DynamicObject data = newData != null ? newData : new DynamicObject(type);
            Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
            if (pk != null) {
                data = Store.find(type.getName(), pk).copy();
                isNew = false;
            }
            FormModel model = new FormModel(type, data);
            view = parameter instanceof BillShowParameter ? new BillView(parameter, meta, model) : new FormView(parameter, meta, model);
            model.setListener(view);
            plugins = meta.getJSONArray("plugins");
        }
        for (Object name : plugins == null ? new JSONArray() : plugins) {
            try {
                view.addPlugin((AbstractFormPlugin) Class.forName(name.toString()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + name, e);
            }
        }
        views.put(parameter.getPageId(), view);
        view.open(isNew);
        return (T) view;
    }

    public static FormView view(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** Runs an operation on stored bills: status operations change billstatus, delete removes. */
    public static OperationResult runOperation(String key, String entity, Object[] pks, OperateOption option) {
        operations.add(new Operation(key, entity, Arrays.asList(pks), option == null ? new HashMap<>() : new HashMap<>(option.getVariables())));
        for (Object pk : pks) {
            DynamicObject bill = Store.find(entity, pk);
            if (bill == null) {
                continue;
            }
            if ("delete".equals(key)) {
                Store.delete(entity, pk);
                continue;
            }
            String status = Map.of("save", "A", "unsubmit", "A", "unaudit", "B", "submit", "B", "audit", "C").get(key);
            if (status != null && bill.containsProperty("billstatus") && !("save".equals(key) && !bill.getString("billstatus").isEmpty())) {
                bill.set("billstatus", status);
            }
        }
        return new OperationResult(true, "");
    }

    public static List<Operation> operations() {
        return operations;
    }

    /** Empties the store, the pages, the operation log and the app parameters. */
    public static void reset() {
        Store.clear();
        views.clear();
        operations.clear();
        SystemParamServiceHelper.clear();
    }
}
