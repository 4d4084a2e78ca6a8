/* Stand-in for the kd.bos platform (not the platform itself): a check box field. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    @Override
    public Object convert(Object value) {
        return kd.bos.host.Convert.toBoolean(value);
    }

    public Object getDefValue() {
        return getDefaultValue() != null ? getDefaultValue() : Boolean.FALSE;
    }

    @Override
    public Object emptyValue() {
        return Boolean.FALSE;
    }
}
