/* Stand-in for the kd.bos platform (not the platform itself): a property that holds rows. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface ICollectionProperty extends IDataEntityProperty {
    DynamicObjectType getDynamicCollectionItemPropertyType();
}
