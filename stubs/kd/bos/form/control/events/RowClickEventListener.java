/* Stand-in for the kd.bos platform (not the platform itself): hears clicks on the rows of an entry. */
package kd.bos.form.control.events;

import java.util.EventListener;

public interface RowClickEventListener extends EventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
