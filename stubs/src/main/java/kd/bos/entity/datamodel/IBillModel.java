/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    Object getPKValue();

    void setPKValue(Object pk);

    void load(Object pk);
}
