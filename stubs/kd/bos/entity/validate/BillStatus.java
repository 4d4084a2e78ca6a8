/* Stand-in for the kd.bos platform (not the platform itself): the status of a bill; A is saved (not submitted); asset books of status D are left out of the asset-card import. */
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C, D
}
