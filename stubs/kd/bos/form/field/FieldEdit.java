/* Stand-in for the kd.bos platform (not the platform itself): the edit control of a field. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
}
