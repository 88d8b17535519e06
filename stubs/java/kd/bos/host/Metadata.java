// Stand-in for the host platform (kd.bos): reads form and entity metadata from
// metadata/<id>.json on the classpath and builds the entity types.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class Metadata {
    private static final List<String> SIMPLE = Arrays.asList("text", "long", "int", "decimal", "boolean", "date", "combo", "mulcombo");
    private static final Map<String, JSONObject> forms = new HashMap<>();
    private static final Map<String, MainEntityType> types = new HashMap<>();

    public static synchronized JSONObject form(String id) {
        return forms.computeIfAbsent(id, k -> {
            try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + k + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("No metadata for " + k);
                }
                return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The entity a form or entity id stands for. */
    public static synchronized MainEntityType entityType(String id) {
        MainEntityType type = types.get(id);
        if (type != null) {
            return type;
        }
        JSONObject json = form(id);
        if (!json.containsKey("fields") && !json.containsKey("extends")) {
            type = entityType(json.getString("entity"));
        } else {
            String base = json.getString("extends");
            String store = json.getString("store");
            if (store == null) {
                store = base != null ? entityType(base).getStore() : id;
            }
            type = new MainEntityType(id, store);
            addProp(type, "id", "long");
            if (base != null) {
                addFields(type, form(base).getJSONObject("fields"));
            }
            addFields(type, json.getJSONObject("fields"));
        }
        types.put(id, type);
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields != null) {
            fields.forEach((name, spec) -> addProp(type, name, spec));
        }
    }

    private static void addProp(DynamicObjectType type, String name, Object spec) {
        DynamicProperty prop;
        if (spec instanceof JSONObject) {
            EntryProp entry = new EntryProp();
            DynamicObjectType item = new DynamicObjectType(name);
            item.setParent(type);
            addProp(item, "id", "long");
            addFields(item, (JSONObject) spec);
            entry.setItemType(item);
            prop = entry;
        } else if (SIMPLE.contains(spec.toString())) {
            prop = new DynamicSimpleProperty();
            prop.setKind(spec.toString());
        } else {
            prop = new BasedataProp();
            prop.setRefEntity(spec.toString());
        }
        prop.setName(name);
        type.getProperties().remove(type.getProperties().get(name));
        type.getProperties().add(prop);
    }
}
