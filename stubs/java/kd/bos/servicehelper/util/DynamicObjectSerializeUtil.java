// Stand-in for the host platform (kd.bos): objects to JSON and back; a reference travels as its id
// and comes back loaded from the store.
package kd.bos.servicehelper.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] objs, DynamicObjectType type) {
        List<Object> list = new ArrayList<>();
        for (Object obj : objs) {
            list.add(toMap((DynamicObject) obj, type));
        }
        return JSON.toJSONString(list);
    }

    private static Map<String, Object> toMap(DynamicObject obj, DynamicObjectType type) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!obj.containsProperty(p.getName())) {
                continue;
            }
            Object v = obj.get(p.getName());
            if (p instanceof EntryProp) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toMap(row, ((EntryProp) p).getItemType()));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            map.put(p.getName(), v);
        }
        return map;
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray array = JSON.parseArray(text);
        Object[] objs = new Object[array.size()];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = fromMap(array.getJSONObject(i), new DynamicObject(type));
        }
        return objs;
    }

    private static DynamicObject fromMap(JSONObject map, DynamicObject obj) {
        map.forEach((k, v) -> {
            if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(k);
                for (Object row : (JSONArray) v) {
                    fromMap((JSONObject) row, rows.addNew());
                }
            } else {
                obj.set(k, v);
            }
        });
        return obj;
    }
}
