/* Stand-in for the kd.bos platform (not the platform itself): an edit control. */
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        addListener(listener);
    }
}
