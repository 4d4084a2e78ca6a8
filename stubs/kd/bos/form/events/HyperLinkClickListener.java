/* Stand-in for the kd.bos platform (not the platform itself): hears clicks on fields shown as links. */
package kd.bos.form.events;

import java.util.EventListener;

public interface HyperLinkClickListener extends EventListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
