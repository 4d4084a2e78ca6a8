/* Stand-in for the kd.bos platform (not the platform itself): a sub-entry (rows of an entry row). */
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
