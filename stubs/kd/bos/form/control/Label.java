/* Stand-in for the kd.bos platform (not the platform itself): a label; the text it shows is recorded on the view. */
package kd.bos.form.control;

import kd.bos.mvc.bill.BillView;

public class Label extends Control {
    public void setText(String text) {
        ((BillView) view).record("label " + key + ": " + text);
    }
}
