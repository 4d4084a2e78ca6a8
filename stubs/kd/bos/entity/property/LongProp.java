/* Stand-in for the kd.bos platform (not the platform itself): a long field. */
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    @Override
    public Object convert(Object value) {
        return value == null ? null : kd.bos.host.Convert.toLong(value);
    }

    @Override
    public Object emptyValue() {
        return 0L;
    }
}
