/* Stand-in for the kd.bos platform (not the platform itself): the edit control of a field. */
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.mvc.bill.BillView;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        ((BillView) view).record("must input " + key + ": " + mustInput);
    }
}
