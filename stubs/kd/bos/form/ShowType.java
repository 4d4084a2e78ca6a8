/* Stand-in for the kd.bos platform (not the platform itself): how a form is shown. */
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer, NewWindow
}
