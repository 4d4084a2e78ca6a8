/* Stand-in for the kd.bos platform (not the platform itself): whether a bill is opened to add, edit or view. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
