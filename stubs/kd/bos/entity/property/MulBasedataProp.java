/* Stand-in for the kd.bos platform (not the platform itself): a multi-basedata field; its rows hold "fbasedataid". */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends FieldProp implements ICollectionProperty {
    private String baseEntityId;
    private DynamicObjectType itemType;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public boolean same(Object a, Object b) {
        return kd.bos.host.Convert.keys(a).equals(kd.bos.host.Convert.keys(b));
    }
}
