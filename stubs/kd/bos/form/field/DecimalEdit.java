/* Stand-in for the kd.bos platform (not the platform itself): an edit control. */
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
    /** The caption a person sees over the field; recorded on the view. */
    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        ((kd.bos.mvc.bill.BillView) view).state(key + " caption", "caption " + caption);
    }
}
