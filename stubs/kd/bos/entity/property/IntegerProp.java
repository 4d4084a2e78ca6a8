/* Stand-in for the kd.bos platform (not the platform itself): an integer field. */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    @Override
    public Object convert(Object value) {
        return value == null ? null : (int) kd.bos.host.Convert.toLong(value);
    }

    @Override
    public Object emptyValue() {
        return 0;
    }
}
