/* Stand-in for the kd.bos platform (not the platform itself): the button a person pressed on a confirm. */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
