/* Stand-in for the kd.bos platform (not the platform itself): an edit control. */
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
}
