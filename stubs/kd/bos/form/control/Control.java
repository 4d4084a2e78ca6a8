/* Stand-in for the kd.bos platform (not the platform itself): a control of a form, with its click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import kd.bos.form.IFormView;

public class Control {
    protected String key;
    protected IFormView view;
    private final List<EventListener> listeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(kd.bos.form.control.events.ClickListener listener) {
        listeners.add(listener);
    }

    public void addItemClickListener(kd.bos.form.control.events.ItemClickListener listener) {
        listeners.add(listener);
    }

    /** The listeners of a kind that were added to this control. */
    public <T> List<T> listeners(Class<T> kind) {
        List<T> out = new ArrayList<>();
        for (EventListener l : listeners) {
            if (kind.isInstance(l)) {
                out.add(kind.cast(l));
            }
        }
        return out;
    }

    /** Drops the listeners, before the plug-ins register them again for a new request. */
    public void clearListeners() {
        listeners.clear();
    }

    protected void addListener(EventListener listener) {
        listeners.add(listener);
    }
}
