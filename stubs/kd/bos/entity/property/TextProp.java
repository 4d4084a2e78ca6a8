/* Stand-in for the kd.bos platform (not the platform itself): a text field. */
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    @Override
    public Object convert(Object value) {
        return value == null ? null : kd.bos.host.Convert.toText(value);
    }

    @Override
    public Object emptyValue() {
        return "";
    }
}
