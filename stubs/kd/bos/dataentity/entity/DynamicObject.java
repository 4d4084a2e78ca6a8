/*
 * Stand-in for the kd.bos platform (not the platform itself): a data object of an entity type.
 * Reads dotted paths ("org.number") and "<ref>_id" names; a reference made from a key alone is
 * filled from the stand-in store the first time one of its other fields is read.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.RefIdProperty;
import kd.bos.host.Convert;
import kd.bos.host.Store;

public class DynamicObject implements Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private boolean pending;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty && !(p instanceof RefIdProperty) && !(p instanceof ICollectionProperty)) {
                DynamicProperty d = (DynamicProperty) p;
                values.put(p.getName(), d.getDefaultValue() != null ? d.getDefaultValue() : d.emptyValue());
            }
        }
    }

    /** A reference to a stored object by its key; the rest is read from the store when needed. */
    public static DynamicObject ref(DynamicObjectType type, Object pk) {
        DynamicObject o = new DynamicObject(type);
        o.values.put("id", pk);
        o.pending = true;
        return o;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** Whether the object is a reference not yet read from the store. */
    public boolean isPending() {
        return pending;
    }

    /** Fills a pending reference with the stored values (called by the stand-in store). */
    public void fill(DynamicObject stored) {
        pending = false;
        if (stored != null) {
            values.putAll(stored.values);
            state.setFromDatabase(true);
        }
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            if (p instanceof RefIdProperty) {
                DynamicObject ref = (DynamicObject) get(((RefIdProperty) p).getRefProperty());
                return ref == null ? 0L : ref.getPkValue();
            }
            if (pending && !"id".equals(name)) {
                Store.fill(this);
            }
            if (p instanceof ICollectionProperty && values.get(name) == null) {
                values.put(name, Convert.collection((ICollectionProperty) p, null));
            }
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("no property " + name + " on " + type.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("no property " + name + " on " + type.getName());
        }
        if (pending) {
            Store.fill(this);
        }
        if (p instanceof RefIdProperty) {
            // the key of the object already held keeps that object (new or changed, not yet stored)
            DynamicObject held = (DynamicObject) values.get(((RefIdProperty) p).getRefProperty());
            if (held == null || !java.util.Objects.equals(Convert.key(held.getPkValue()), Convert.key(value))) {
                set(((RefIdProperty) p).getRefProperty(), value);
            }
        } else if (p instanceof ICollectionProperty) {
            values.put(name, Convert.collection((ICollectionProperty) p, value));
        } else {
            values.put(name, ((DynamicProperty) p).convert(value));
        }
    }

    public String getString(String name) {
        return Convert.toText(get(name));
    }

    public long getLong(String name) {
        return Convert.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Convert.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Convert.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Convert.toDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public Date getDate(String name) {
        return Convert.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The held values by property name (references as objects, entries as collections). */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
