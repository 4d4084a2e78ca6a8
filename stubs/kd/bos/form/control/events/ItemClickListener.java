/* Stand-in for the kd.bos platform (not the platform itself): hears toolbar item clicks. */
package kd.bos.form.control.events;

import java.util.EventListener;

public interface ItemClickListener extends EventListener {
    default void itemClick(ItemClickEvent evt) {
    }
}
