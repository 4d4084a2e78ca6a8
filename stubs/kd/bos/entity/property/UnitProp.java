/* Stand-in for the kd.bos platform (not the platform itself): a measure unit field. */
package kd.bos.entity.property;

public class UnitProp extends BasedataProp {
}
