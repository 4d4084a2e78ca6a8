/* Stand-in for the kd.bos platform (not the platform itself): the buttons of a confirm. */
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo
}
