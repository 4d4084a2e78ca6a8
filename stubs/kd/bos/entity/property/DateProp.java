/* Stand-in for the kd.bos platform (not the platform itself): a date field. */
package kd.bos.entity.property;

public class DateProp extends FieldProp {
    @Override
    public Object convert(Object value) {
        return kd.bos.host.Convert.toDate(value);
    }
}
