/* Stand-in for the kd.bos platform (not the platform itself): a quantity field. */
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
    private String relatedUnit;

    /** The unit field the quantity is counted in. */
    public String getRelatedUnit() {
        return relatedUnit;
    }

    public void setRelatedUnit(String relatedUnit) {
        this.relatedUnit = relatedUnit;
    }
}
