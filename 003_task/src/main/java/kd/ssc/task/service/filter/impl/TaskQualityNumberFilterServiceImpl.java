/*
 * Fills the sample-library filter on the quality list page with libraries of the cached service
 * center, narrowed to a check scheme when one is known. The chosen scheme id is cached back before
 * the options are reset.
 */
package kd.ssc.task.service.filter.impl;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.ssc.task.cache.CacheKey;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.helper.FormShowParameterHelper;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;

/**
 * 质检样本库
 *
 */
public class TaskQualityNumberFilterServiceImpl implements TaskCommonFilterService {

    @Override
    public void invokeQualityList(CommonFilterDTO commonFilterDTO) {
    	String sampleLibid = (String)FormShowParameterHelper.getParameterByKey(commonFilterDTO.getFormView(), "sampleLibid");
    	String checkschemeId = (String)FormShowParameterHelper.getParameterByKey(commonFilterDTO.getFormView(), "checkschemeid");
    	String sscid = commonFilterDTO.getPageCache().get("CACHE_QUALITYCHECKMANAGEMENT_SSCID");
    	String schemeId = commonFilterDTO.getPageCache().get(CacheKey.getSOMKey("qualityCheckManager_schemeId"));
    	// Long.valueOf throws if the cached center id is null or not numeric, so the center filter
    	// must have cached an id first; its no-permission value "-1" still parses.
    	QFilter filter = new QFilter("checkscheme.ssccenter.id", "=", Long.valueOf(sscid));
    	// The form's checkschemeid is used only when the cache has no entry at all; once an empty
    	// string is cached below, the parameter no longer applies.
    	if(schemeId == null && StringUtils.isNotEmpty(checkschemeId)){
    		schemeId = checkschemeId;
    	}
    	if(StringUtils.isNotEmpty(schemeId)){
    		QFilter schemeIdFilter = new QFilter("checkscheme", "=", Long.valueOf(schemeId));
    		filter.and(schemeIdFilter);
    		commonFilterDTO.getPageCache().put(CacheKey.getSOMKey("qualityCheckManager_schemeId"), schemeId);
    	}else{
    		commonFilterDTO.getPageCache().put(CacheKey.getSOMKey("qualityCheckManager_schemeId"), "");
    	}
		// The scheme id is part of the key, so each scheme gets its own entry; for example, scheme
		// 42 gives "qualityCheckManager_libraryId-42".
		String somSchemeIdKey = "qualityCheckManager_libraryId-" + schemeId;
    	CommonFilterUtil.resetComboItems(commonFilterDTO.getPageCache(),  somSchemeIdKey, commonFilterDTO.getCommonFilterColumn(), "task_qualitysamplelibrary", filter,  "createtime desc",sscid,false);
		if(StringUtils.isNotEmpty(sampleLibid)){
			commonFilterDTO.getCommonFilterColumn().setDefaultValue(sampleLibid);
		}
    }

}
