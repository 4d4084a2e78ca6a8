/* Stand-in for the kd.bos platform (not the platform itself): an amount field. */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
