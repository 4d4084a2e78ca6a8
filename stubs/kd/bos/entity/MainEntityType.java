/*
 * Stand-in for the kd.bos platform (not the platform itself): an entity with its entries, built from
 * a shipped schema; for a form it also names the plug-ins and the controls that are not fields.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private final List<String> plugins = new ArrayList<>();
    private final Map<String, String> controls = new LinkedHashMap<>();
    private final List<String> saves = new ArrayList<>();
    private String store;

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    /** The property of that name in the header or any entry. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType t : allEntities.values()) {
            IDataEntityProperty p = t.getProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** The fields of the header and of every entry, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType t : allEntities.values()) {
            for (IDataEntityProperty p : t.getProperties()) {
                fields.putIfAbsent(p.getName(), p);
            }
        }
        return fields;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public Map<String, String> getControls() {
        return controls;
    }

    /** Paths ("entry.field") of references whose objects this bill's save stores too (its own cards). */
    public List<String> getSaves() {
        return saves;
    }

    /** The entity whose stored objects this one shows (a list entity over a bill), else its own name. */
    public String getStore() {
        return store == null ? getName() : store;
    }

    public void setStore(String store) {
        this.store = store;
    }
}
