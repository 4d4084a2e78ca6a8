/*
 * Stand-in for the kd.bos platform (not the platform itself): entity types read from the schemas
 * shipped in src/main/resources/schema/<name>.json. A field is written "kind[:ref][=default][#column][ display name]".
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.RefIdProperty;
import kd.bos.entity.property.*;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            type = read(name);
            TYPES.put(name, type);
        }
        return type;
    }

    public static boolean exists(String name) {
        return EntityMetadataCache.class.getResource("/schema/" + name + ".json") != null;
    }

    private static MainEntityType read(String name) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/schema/" + name + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no schema for entity " + name);
            }
            JSONObject schema = withBase(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
            MainEntityType type = new MainEntityType(name);
            type.setStore(schema.getString("store"));
            if (schema.containsKey("caption")) {
                type.setDisplayName(new LocaleString(schema.getString("caption")));
            }
            fill(type, type, schema, null);
            if (schema.containsKey("plugins")) {
                type.getPlugins().addAll(schema.getJSONArray("plugins").toJavaList(String.class));
            }
            if (schema.containsKey("saves")) {
                type.getSaves().addAll(schema.getJSONArray("saves").toJavaList(String.class));
            }
            if (schema.containsKey("controls")) {
                schema.getJSONObject("controls").forEach((k, v) -> type.getControls().put(k, (String) v));
            }
            return type;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A schema naming a "base" schema gets the base's keys, its own added over them (fields, entries, an entry's fields and controls merged). */
    private static JSONObject withBase(JSONObject schema) throws IOException {
        String base = (String) schema.remove("base");
        if (base == null) {
            return schema;
        }
        JSONObject merged;
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/schema/" + base + ".json")) {
            merged = withBase(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField));
        }
        merge(merged, schema);
        return merged;
    }

    private static void merge(JSONObject merged, JSONObject schema) {
        schema.forEach((k, v) -> {
            if (v instanceof JSONObject && merged.get(k) instanceof JSONObject) {
                merge(merged.getJSONObject(k), (JSONObject) v);
            } else {
                merged.put(k, v);
            }
        });
    }

    private static void fill(MainEntityType main, EntityType type, JSONObject schema, String entryName) {
        type.setAlias(schema.getString("table"));
        add(type, new LongProp(), "id", "fid", null);
        if (entryName != null || type instanceof EntryType) {
            add(type, new IntegerProp(), "seq", "fseq", null);
        }
        JSONObject fields = schema.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                field(type, f.getKey(), (String) f.getValue());
            }
        }
        JSONObject entries = schema.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                EntryType entryType = new EntryType(e.getKey());
                entryType.setParentEntry(type instanceof EntryType ? type.getName() : null);
                fill(main, entryType, (JSONObject) e.getValue(), e.getKey());
                EntryProp prop = type instanceof EntryType ? new SubEntryProp() : new EntryProp();
                prop.setItemType(entryType);
                add(type, prop, e.getKey(), null, null);
                main.getAllEntities().put(e.getKey(), entryType);
            }
        }
    }

    /**
     * The platform takes a field's kind, column and default from designed metadata, while this
     * stub parses them from one string, cutting the display name off at the first space, then the
     * column at '#', the default at '=', and the reference at ':'. For example, name "amt" with
     * spec "decimal:2=1.5#famt Amount" gives display "Amount", column "famt", default "1.5", kind
     * "decimal" and scale 2. Without '#', the column is "f" plus the name.
     */
    private static void field(EntityType type, String name, String spec) {
        String display = null;
        int space = spec.indexOf(' ');
        if (space > 0) {
            display = spec.substring(space + 1);
            spec = spec.substring(0, space);
        }
        String column = "f" + name;
        int hash = spec.indexOf('#');
        if (hash > 0) {
            column = spec.substring(hash + 1);
            spec = spec.substring(0, hash);
        }
        String def = null;
        int eq = spec.indexOf('=');
        if (eq > 0) {
            def = spec.substring(eq + 1);
            spec = spec.substring(0, eq);
        }
        String kind = spec;
        String ref = null;
        int colon = spec.indexOf(':');
        if (colon > 0) {
            kind = spec.substring(0, colon);
            ref = spec.substring(colon + 1);
        }
        DynamicProperty prop;
        switch (kind) {
            case "text": prop = new TextProp(); break;
            case "combo": prop = new ComboProp(); break;
            case "billstatus": prop = new BillStatusProp(); break;
            case "itemclasstype": prop = new ItemClassTypeProp(); break;
            case "integer": prop = new IntegerProp(); break;
            case "long": prop = new LongProp(); break;
            case "decimal": prop = new DecimalProp(); ((DecimalProp) prop).setScale(ref == null ? -1 : Integer.parseInt(ref)); break;
            case "amount": prop = new AmountProp(); ((AmountProp) prop).setControlPropName(ref); break;
            case "qty": prop = new QtyProp(); ((QtyProp) prop).setRelatedUnit(ref); break;
            case "boolean": prop = new BooleanProp(); break;
            case "date": prop = new DateProp(); break;
            case "datetime": prop = new DateTimeProp(); break;
            case "basedata": prop = ref(new BasedataProp(), ref); break;
            case "org": prop = ref(new OrgProp(), ref == null ? "bos_org" : ref); break;
            case "user": prop = ref(new UserProp(), ref == null ? "bos_user" : ref); break;
            case "assistant": prop = ref(new AssistantProp(), ref == null ? "bd_assistantdata" : ref); break;
            case "unit": prop = ref(new UnitProp(), ref == null ? "bd_measureunits" : ref); break;
            case "itemclass": {
                ItemClassProp p = new ItemClassProp();
                p.setTypePropName(ref);
                prop = p;
                break;
            }
            case "mulbasedata": {
                MulBasedataProp p = new MulBasedataProp();
                p.setBaseEntityId(ref);
                EntityType item = new EntityType(name);
                BasedataProp target = new BasedataProp();
                target.setBaseEntityId(ref);
                add(item, target, "fbasedataid", "fbasedataid", null);
                item.addProperty(new RefIdProperty("fbasedataid"));
                p.setItemType(item);
                prop = p;
                break;
            }
            default: throw new IllegalArgumentException("unknown field kind " + kind + " of " + name);
        }
        add(type, prop, name, column, display);
        if (def != null) {
            prop.setDefaultValue(prop.convert(def));
        }
        if (prop instanceof BasedataProp) {
            RefIdProperty id = new RefIdProperty(name);
            id.setAlias(column);
            type.addProperty(id);
        }
    }

    private static DynamicProperty ref(BasedataProp prop, String entity) {
        prop.setBaseEntityId(entity);
        return prop;
    }

    private static void add(DynamicObjectType type, DynamicProperty prop, String name, String column, String display) {
        prop.setName(name);
        prop.setAlias(column);
        if (display != null) {
            prop.setDisplayName(new LocaleString(display));
        }
        type.addProperty(prop);
    }

}
