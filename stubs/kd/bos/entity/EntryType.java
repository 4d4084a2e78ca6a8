/* Stand-in for the kd.bos platform (not the platform itself): the type of an entry's rows. */
package kd.bos.entity;

public class EntryType extends EntityType {
    private String parentEntry;

    public EntryType(String name) {
        super(name);
    }

    /** The entry this entry's rows hang under, or null for an entry of the header. */
    public String getParentEntry() {
        return parentEntry;
    }

    public void setParentEntry(String parentEntry) {
        this.parentEntry = parentEntry;
    }
}
