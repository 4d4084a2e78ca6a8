/* Stand-in for the kd.bos platform (not the platform itself): hears a lookup (F7) opening. */
package kd.bos.form.field.events;

import java.util.EventListener;

public interface BeforeF7SelectListener extends EventListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
