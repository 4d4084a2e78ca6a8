/* Stand-in for the kd.bos platform (not the platform itself): a quantity field. */
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
}
