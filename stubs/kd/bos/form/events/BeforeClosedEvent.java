/* Stand-in for the kd.bos platform (not the platform itself): a form about to close; whether unsaved changes are asked about. */
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public void setCheckDataChange(boolean checkDataChange) {
    }
}
