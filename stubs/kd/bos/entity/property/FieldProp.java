/* Stand-in for the kd.bos platform (not the platform itself): a field of a form's entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
}
