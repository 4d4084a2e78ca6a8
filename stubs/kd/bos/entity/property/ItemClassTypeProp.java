/* Stand-in for the kd.bos platform (not the platform itself): the field naming the entity of an item-class field. */
package kd.bos.entity.property;

public class ItemClassTypeProp extends TextProp {
}
