/* Stand-in for the kd.bos platform (not the platform itself): an amount field. */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    private String controlPropName;

    /** The currency field whose precision the amount follows. */
    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
