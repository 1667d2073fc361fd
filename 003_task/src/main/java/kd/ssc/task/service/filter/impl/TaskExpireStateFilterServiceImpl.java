/*
 * Presets the is-overdue filter column of the audit admin list.
 */
package kd.ssc.task.service.filter.impl;

import kd.ssc.task.common.Expirestate;
import kd.ssc.task.helper.FormShowParameterHelper;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;

/**
 * 是否超期筛选
 */
public class TaskExpireStateFilterServiceImpl implements TaskCommonFilterService {

    /**
     * 任务审核管理 - 是否超期
     */
    @Override
    public void invokeAuditAdmin(CommonFilterDTO commonFilterDTO){
        String isFirst = "true";
        String isFirstFromIndex = commonFilterDTO.getPageCache().get("is_firsttime_from_index");
        // Only when the cache flag equals "true" and the form's expire parameter equals "2" is the
        // default set to Expirestate.Yes and made mandatory; otherwise the column is left as
        // configured.
        if (isFirst.equals(isFirstFromIndex) && "2".equals(FormShowParameterHelper.getParameterByKey(commonFilterDTO.getFormView(), "expire"))) {
            commonFilterDTO.getCommonFilterColumn().setDefaultValue(Expirestate.Yes.getValue());
            commonFilterDTO.getCommonFilterColumn().setMustInput(true);
        }
    }
}
