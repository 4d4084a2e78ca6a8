/* Stand-in for the kd.bos platform (not the platform itself): a lookup (F7) field; its listeners shape the list it opens. */
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(listener);
    }
}
