/* Stand-in for the kd.bos platform (not the platform itself): a tab control; selecting one of its pages goes to its listeners. */
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    public void addTabSelectListener(TabSelectListener listener) {
        addListener(listener);
    }
}
