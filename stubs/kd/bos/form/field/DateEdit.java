/* Stand-in for the kd.bos platform (not the platform itself): an edit control. */
package kd.bos.form.field;

import java.util.Date;

import kd.bos.host.Convert;
import kd.bos.mvc.bill.BillView;

public class DateEdit extends FieldEdit {
    /** The earliest date a person can pick; recorded on the view. */
    public void setMinDate(Date date) {
        ((BillView) view).state(key + " min date", "min date " + Convert.show(date));
    }

    /** The latest date a person can pick; recorded on the view. */
    public void setMaxDate(Date date) {
        ((BillView) view).state(key + " max date", "max date " + Convert.show(date));
    }
}
