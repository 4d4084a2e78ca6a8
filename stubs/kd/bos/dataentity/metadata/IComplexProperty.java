/* Stand-in for the kd.bos platform (not the platform itself): a property that refers to an object of another entity. */
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
    String getBaseEntityId();
}
