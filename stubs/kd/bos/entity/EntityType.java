/* Stand-in for the kd.bos platform (not the platform itself): the type of an entity or of an entry's rows. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }
}
