/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
