/*
 * Declares a pluggable credit matcher that takes a base task filter and a log switch, prepares
 * data and tests single records.
 */
package kd.ssc.task.business.service.credit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface CreditDelayService {

    /**
     * The default body ignores the array, so implementations need not override it.
     */
    default void setUnDisTaskCol(DynamicObject[] unDisTaskCol) {
    }

    void setTaskBaseFilter( QFilter taskBaseFilter);
    void prepareData();

    boolean match(DynamicObject dynObj);
    void setPrintLog(boolean printLog);

}
