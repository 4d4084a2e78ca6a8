/* Stand-in for the kd.bos platform (not the platform itself): a bill status field (A, B, C ...). */
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
}
