/*
 * Base for in-place sorts of a DynamicObjectCollection by a named time field, exposing rows
 * through 1-based positions that map to index minus one.
 */
package kd.ssc.monitor.sort;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 实体集合排序操作类
 **/
public abstract class EntitySort {
    private DynamicObjectCollection data;
    /**
     * Size is captured at construction, so rows added or removed later are not reflected.
     */
    private int length;

    protected String timeField;

    public EntitySort(DynamicObjectCollection data, String timeField) {
        this.data = data;
        this.length = this.data.size();
        this.timeField = timeField;
    }

    public int getLength() {
        return length;
    }

    protected DynamicObject getElement(int index) {
        return data.get(index - 1);
    }

    protected void setElement(int index, DynamicObject value) {
        data.set(index - 1, value);
    }

    protected void swapElement(int left, int right) {
        DynamicObject temp = getElement(left);
        setElement(left, getElement(right));
        setElement(right, temp);
    }

    public abstract void handle();
}
