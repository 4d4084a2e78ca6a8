/*
 * Part of the stand-in host for the kd.bos platform (not the platform itself): the one in-memory
 * store. Stored objects hold references by key; loaded copies fill them from the store when read.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.RefIdProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;

public class Store {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(900000000L);

    public static synchronized void clear() {
        TABLES.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        String store = EntityMetadataCache.getDataEntityType(entity).getStore();
        return TABLES.computeIfAbsent(store, k -> new LinkedHashMap<>());
    }

    /** The stored objects of an entity, as stored (not copies). */
    public static synchronized List<DynamicObject> stored(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized boolean exists(String entity, Object pk) {
        return pk != null && table(entity).containsKey(Convert.key(pk));
    }

    /** A copy of the stored object as the entity's type, marked as read from the store; null if none. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = table(entity).get(Convert.key(pk));
        if (stored == null) {
            return null;
        }
        DynamicObject copy = copy(stored, EntityMetadataCache.getDataEntityType(entity));
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    public static synchronized List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> all = new ArrayList<>();
        for (Object pk : table(entity).keySet()) {
            all.add(load(entity, pk));
        }
        return all;
    }

    /** Stores the object (new keys for it and its new rows) and returns it. */
    public static synchronized DynamicObject save(DynamicObject o) {
        assignIds(o);
        if (o.getDataEntityType() instanceof MainEntityType) {
            for (String path : ((MainEntityType) o.getDataEntityType()).getSaves()) {
                saveHeld(o, path.split("\\."), 0);
            }
        }
        table(o.getDataEntityType().getName()).put(Convert.key(o.getPkValue()), copy(o, o.getDataEntityType()));
        o.getDataEntityState().setFromDatabase(true);
        return o;
    }

    /** Stores the objects held (read or made, not mere keys) at a path of references below an object. */
    private static void saveHeld(Object v, String[] path, int i) {
        if (v instanceof Collection) {
            for (Object row : (Collection<?>) v) {
                saveHeld(row, path, i);
            }
        } else if (v instanceof DynamicObject && !((DynamicObject) v).isPending()) {
            if (i == path.length) {
                save((DynamicObject) v);
            } else {
                saveHeld(((DynamicObject) v).values().get(path[i]), path, i + 1);
            }
        }
    }

    public static synchronized void delete(String entity, Object pk) {
        table(entity).remove(Convert.key(pk));
    }

    private static void assignIds(DynamicObject o) {
        if (Convert.key(o.getPkValue()) == null) {
            o.set("id", newId());
        }
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof ICollectionProperty && !(p instanceof MulBasedataProp)) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    /** Fills a reference made from a key with its stored values. */
    public static synchronized void fill(DynamicObject ref) {
        DynamicObjectType type = ref.getDataEntityType();
        DynamicObject stored = type instanceof MainEntityType ? table(type.getName()).get(Convert.key(ref.getPkValue())) : null;
        ref.fill(stored == null ? null : copy(stored, type));
    }

    /** A deep copy as the given type: rows copied, references kept as references by key. */
    public static DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        if (src.isPending()) {
            fill(src);
        }
        DynamicObject dst = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (p instanceof RefIdProperty || !src.getDataEntityType().getProperties().containsKey(name)) {
                continue;
            }
            Object v = src.values().get(name);
            if (p instanceof ICollectionProperty) {
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(name);
                DynamicObjectType rowType = ((ICollectionProperty) p).getDynamicCollectionItemPropertyType();
                if (v != null) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        rows.add(copy(row, rowType));
                    }
                }
            } else if (p instanceof IComplexProperty && v != null) {
                DynamicObject ref = (DynamicObject) v;
                dst.values().put(name, DynamicObject.ref(ref.getDataEntityType(), ref.getPkValue()));
            } else {
                dst.values().put(name, v);
            }
        }
        return dst;
    }

    /** Builds an object of the type from a record (basedata as a key or {"number": ...}, entries as lists). */
    public static DynamicObject fromMap(DynamicObjectType type, Map<String, Object> record) {
        return fromMap(type, record, false);
    }

    /** As above; a lenient build skips the keys that name no field (as an import file's extra columns). */
    public static DynamicObject fromMap(DynamicObjectType type, Map<String, Object> record, boolean lenient) {
        return setAll(new DynamicObject(type), record, lenient);
    }

    /** Sets a record's fields onto an object (a stored one that an import row updates) and returns it. */
    public static DynamicObject setAll(DynamicObject o, Map<String, Object> record, boolean lenient) {
        DynamicObjectType type = o.getDataEntityType();
        for (Map.Entry<String, Object> e : record.entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            if (p == null && lenient) {
                continue;
            }
            if (p == null) {
                throw new IllegalArgumentException("no field " + e.getKey() + " on " + type.getName());
            }
            Object v = e.getValue();
            if (p instanceof ICollectionProperty && !(p instanceof MulBasedataProp) && v instanceof List) {
                List<DynamicObject> rows = new ArrayList<>();
                for (Object row : (List<?>) v) {
                    rows.add(fromMap(((ICollectionProperty) p).getDynamicCollectionItemPropertyType(), (Map<String, Object>) row, lenient));
                }
                v = rows;
            }
            o.set(e.getKey(), v);
        }
        return o;
    }

    /** Stores a record of the entity as a scenario or the preset data gives it. */
    public static DynamicObject insert(String entity, Map<String, Object> record) {
        return save(fromMap(EntityMetadataCache.getDataEntityType(entity), record));
    }

    /** The key of the stored object that a map names: {"number": ...}, {"id": ...} or {"importprop": field, field: ...}. */
    public static synchronized Object findId(String entity, Map<?, ?> ref) {
        String field = ref.containsKey("importprop") ? String.valueOf(ref.get("importprop"))
                : ref.containsKey("number") ? "number" : "id";
        Object wanted = ref.get(field);
        if ("id".equals(field)) {
            return Convert.key(wanted);
        }
        for (DynamicObject o : table(entity).values()) {
            if (String.valueOf(wanted).equals(o.getString(field))) {
                return o.getPkValue();
            }
        }
        return null;
    }
}
