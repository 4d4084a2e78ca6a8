/* Stand-in for the kd.bos platform (not the platform itself): a date field, holding a timestamp as the platform's do. */
package kd.bos.entity.property;

import java.sql.Timestamp;
import java.util.Date;

public class DateProp extends FieldProp {
    @Override
    public Object convert(Object value) {
        Date date = kd.bos.host.Convert.toDate(value);
        return date == null || date instanceof Timestamp ? date : new Timestamp(date.getTime());
    }
}
