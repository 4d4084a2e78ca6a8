/* Stand-in for the kd.bos platform (not the platform itself): the kind of a confirm. */
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
