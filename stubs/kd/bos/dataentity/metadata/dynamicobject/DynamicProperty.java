/*
 * Stand-in for the kd.bos platform (not the platform itself): a stored property. convert() turns a
 * value given to set() into the kind the property holds; emptyValue() is what a new object holds.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private String name;
    private String alias;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private Object defaultValue;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object convert(Object value) {
        return value;
    }

    public Object emptyValue() {
        return null;
    }

    /** Whether two held values count as the same (decimals by value, references by key). */
    public boolean same(Object a, Object b) {
        return java.util.Objects.equals(a, b) || isEmpty(a) && isEmpty(b);
    }

    /** Whether a held value is empty: null or what a new object holds. */
    protected boolean isEmpty(Object value) {
        return value == null || value.equals(emptyValue());
    }

    @Override
    public String toString() {
        return name;
    }
}
