/*
 * Fills the check-scheme filter on the quality list page with schemes of the cached service center
 * whose status is "C", newest first. It defaults the column to the form's checkschemeid when one
 * is given.
 */
package kd.ssc.task.service.filter.impl;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.helper.FormShowParameterHelper;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;

/**
 * 质检方案
 *
 */
public class TaskQualitySchemeFilterServiceImpl implements TaskCommonFilterService {

    @Override
    public void invokeQualityList(CommonFilterDTO commonFilterDTO) {
    	String checkschemeid = (String)FormShowParameterHelper.getParameterByKey(commonFilterDTO.getFormView(), "checkschemeid");
		String sscid = commonFilterDTO.getPageCache().get("CACHE_QUALITYCHECKMANAGEMENT_SSCID");
		// Needs a numeric center id in the page cache, because Long.valueOf throws on null or on
		// non-numeric text.
		QFilter filter = new QFilter("ssccenter.id", "=", Long.valueOf(sscid));
		filter.and(new QFilter("status", "=", "C"));
		CommonFilterUtil.resetComboItems(commonFilterDTO.getPageCache(), "qualityCheckManager_schemeId", commonFilterDTO.getCommonFilterColumn(), "task_qualitycheckscheme", filter, "createtime desc",sscid,false);
		if(StringUtils.isNotEmpty(checkschemeid)){
			commonFilterDTO.getCommonFilterColumn().setDefaultValue(checkschemeid);
		}
    }

}
