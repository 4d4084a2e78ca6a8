/* Stand-in for the kd.bos platform (not the platform itself): what a base-data form is shown with. */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
