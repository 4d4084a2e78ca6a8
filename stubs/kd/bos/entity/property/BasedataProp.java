/* Stand-in for the kd.bos platform (not the platform itself): a field referring to an object of another entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.host.Convert;

public class BasedataProp extends FieldProp implements IComplexProperty {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The type of the objects the field refers to. */
    public Object getComplexType(String entity) {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(entity);
    }

    /** The type of the entity the field refers to. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getDynamicComplexPropertyType() {
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    @Override
    public Object convert(Object value) {
        return Convert.toRef(baseEntityId, value);
    }

    @Override
    public boolean same(Object a, Object b) {
        return a == null || b == null ? a == b
                : String.valueOf(((DynamicObject) a).getPkValue()).equals(String.valueOf(((DynamicObject) b).getPkValue()));
    }
}
