/* Stand-in for the kd.bos platform (not the platform itself): the "<ref>_id" companion of a reference property. */
package kd.bos.dataentity.metadata.dynamicobject;

public class RefIdProperty extends DynamicProperty {
    private final String refProperty;

    public RefIdProperty(String refProperty) {
        super(refProperty + "_id");
        this.refProperty = refProperty;
    }

    public String getRefProperty() {
        return refProperty;
    }
}
