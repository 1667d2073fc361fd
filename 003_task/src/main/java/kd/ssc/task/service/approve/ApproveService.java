/*
 * Declares two extension hooks that run before and after an intelligent-approval operation. Both
 * have empty default bodies, so an implementation overrides only the hook it needs.
 */
package kd.ssc.task.service.approve;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 智能审核扩展service
 */
public interface ApproveService {

    default void beforeApproveOperation(String key, DynamicObject billData,
                                                        Map<String, String> map,
                                                        IFormView view,
                                                        IDataModel model, IFormView subView,
                                                        boolean flag) {}

    /**
     * Receives the same arguments as beforeApproveOperation plus the id of the history task
     * created by the operation.
     */
    default void afterApproveOperation(String key, DynamicObject billData, Map<String, String> map, IFormView view,
                                                       IDataModel model, IFormView subView,
                                                       boolean flag, long hisTaskId) {}
}
