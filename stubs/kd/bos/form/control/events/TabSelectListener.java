/* Stand-in for the kd.bos platform (not the platform itself): hears the pages of a tab control being selected. */
package kd.bos.form.control.events;

import java.util.EventListener;

@FunctionalInterface
public interface TabSelectListener extends EventListener {
    void tabSelected(TabSelectEvent evt);
}
