/* Stand-in for the kd.bos platform (not the platform itself): a collapsible panel; collapsing is recorded on the view. */
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.mvc.bill.BillView;

public class AdvContainer extends Control {
    public void setCollapse(boolean collapse) {
        ((BillView) view).state(key + " collapse", collapse ? "collapsed" : "expanded");
    }
}
