/* Stand-in for the kd.bos platform (not the platform itself): hears button clicks. */
package kd.bos.form.control.events;

import java.util.EventListener;
import java.util.EventObject;

public interface ClickListener extends EventListener {
    default void click(EventObject evt) {
    }
}
