/*
 * Builds the quality-state filter options. On the quality page, the options depend on the pool
 * type cached for the page and always start with an unrestricted option whose value is empty. On
 * the quality list page, all seven states are offered. Defaults come from the form's qualitystate
 * parameter; for the sample-library source, that parameter is a list, and state "0" is the
 * fallback, which is also cached.
 */
package kd.ssc.task.service.filter.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;
import kd.ssc.task.helper.FormShowParameterHelper;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;

/**
 * 质检状态
 *
 */
public class TaskQualityStateFilterServiceImpl implements TaskCommonFilterService {

    @Override
    public void invokeQuality(CommonFilterDTO commonFilterDTO) {
    	List<ComboItem> listcomitem = commonFilterDTO.getCommonFilterColumn().getComboItems();
        listcomitem.clear();
        
        // The cached pool type picks the subset: "1" gives states 1, 2, 3 and 6; "2" gives states
        // 4 and 5; any other value, including null, gives only the unrestricted option.
        String poolType = commonFilterDTO.getPageCache().get("pooltype");
        
        List<ComboItem> cbList = getQualityStateListByPoolType(poolType);
        
        if (cbList.size()==0) {
			cbList.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "TaskQualityStateFilterServiceImpl_0", "ssc-task-formplugin")), ""));
		}
        
        commonFilterDTO.getCommonFilterColumn().setComboItems(cbList);
        // The first option is always the unrestricted one with value "", so that is the default
        // unless the form passes a qualitystate custom parameter, whose toString text replaces it.
        commonFilterDTO.getCommonFilterColumn().setDefaultValue(cbList.get(0).getValue()); 
        FormShowParameter formShowParameter = commonFilterDTO.getFormView().getFormShowParameter();
        Object qualitystate  = formShowParameter.getCustomParam("qualitystate");
        if(qualitystate != null){
        	commonFilterDTO.getCommonFilterColumn().setDefaultValue(qualitystate.toString());
        }
    }

    @Override
    public void invokeQualityList(CommonFilterDTO commonFilterDTO) {
    	String source = (String)FormShowParameterHelper.getParameterByKey(commonFilterDTO.getFormView(), "sources");
    	// Here qualitystate is read as a list, allowing several default states, whereas
    	// invokeQuality treats it as a single value.
    	List<Object> qualitystateList = (List<Object>)FormShowParameterHelper.getParameterByKey(commonFilterDTO.getFormView(), "qualitystate");
    	 List<ComboItem> poolTypeCbList = commonFilterDTO.getCommonFilterColumn().getComboItems();
    	 poolTypeCbList.clear();
         List<ComboItem> cbList = getQualityStateList();
         if (cbList.size()==0) {
 			cbList.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "TaskQualityStateFilterServiceImpl_0", "ssc-task-formplugin")), ""));
 		}
         commonFilterDTO.getCommonFilterColumn().setComboItems(cbList);
    	// Only the sample-library source sets a default here; other sources set none.
    	if("qualitysamplelibrary".equalsIgnoreCase(source)){
    		if(null != qualitystateList && qualitystateList.size() != 0){
    			commonFilterDTO.getCommonFilterColumn().setDefaultValues(qualitystateList);
    		}else{
    			// When no states are passed, "0" is both cached under
    			// CACHE_QUALITYCHECKMANAGEMENT_QUALITYSTATE and made the default.
    			commonFilterDTO.getPageCache().put("CACHE_QUALITYCHECKMANAGEMENT_QUALITYSTATE", "0");
    			commonFilterDTO.getCommonFilterColumn().setDefaultValue("0");
    		}
    	}
        commonFilterDTO.getCommonFilterColumn().setMustInput(true);
    }
    
    /**
     * Builds a new list on each call; the unrestricted option comes first in every branch, so the
     * result is never empty.
     */
    private List<ComboItem> getQualityStateListByPoolType(String poolType) { // 0:待分配，1：处理中，2：待整改，3：待复核，4：已完成，5：已关闭，6：暂挂
    	List<ComboItem> cbList = new ArrayList<>();
    	cbList.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "TaskQualityStateFilterServiceImpl_0", "ssc-task-formplugin")), ""));	 
    	if(("1").equals(poolType)) { //待处理
 			cbList.add(new ComboItem(new LocaleString(ResManager.loadKDString("处理中", "TaskQualityStateFilterServiceImpl_1", "ssc-task-formplugin")), "1"));//待处理
         	cbList.add(new ComboItem(new LocaleString(ResManager.loadKDString("待整改", "TaskQualityStateFilterServiceImpl_2", "ssc-task-formplugin")), "2"));//待处理
         	cbList.add(new ComboItem(new LocaleString(ResManager.loadKDString("待复核", "TaskQualityStateFilterServiceImpl_3", "ssc-task-formplugin")), "3"));//待处理
         	cbList.add(new ComboItem(new LocaleString(ResManager.loadKDString("暂挂", "TaskQualityStateFilterServiceImpl_4", "ssc-task-formplugin")), "6"));//待处理
    	}else if(("2").equals(poolType)) {//已处理
    		cbList.add(new ComboItem(new LocaleString(ResManager.loadKDString("已完成", "TaskQualityStateFilterServiceImpl_5", "ssc-task-formplugin")), "4"));//已完成
         	cbList.add(new ComboItem(new LocaleString(ResManager.loadKDString("已关闭", "TaskQualityStateFilterServiceImpl_6", "ssc-task-formplugin")), "5"));//已关闭
    	}
    	return cbList;
    }
    
    /**
     * Offers every state in the display order 0, 1, 2, 3, 6, 4, 5, so state 6 comes before states
     * 4 and 5.
     */
    private List<ComboItem> getQualityStateList() {
    	List<ComboItem> cbList = new ArrayList<>();
		cbList.add(new ComboItem(new LocaleString(ResManager.loadKDString("待分配", "TaskQualityStateFilterServiceImpl_7", "ssc-task-formplugin")), "0"));//待分配
		cbList.add(new ComboItem(new LocaleString(ResManager.loadKDString("处理中", "TaskQualityStateFilterServiceImpl_1", "ssc-task-formplugin")), "1"));//待处理
     	cbList.add(new ComboItem(new LocaleString(ResManager.loadKDString("待整改", "TaskQualityStateFilterServiceImpl_2", "ssc-task-formplugin")), "2"));//待处理
     	cbList.add(new ComboItem(new LocaleString(ResManager.loadKDString("待复核", "TaskQualityStateFilterServiceImpl_3", "ssc-task-formplugin")), "3"));//待处理
     	cbList.add(new ComboItem(new LocaleString(ResManager.loadKDString("暂挂", "TaskQualityStateFilterServiceImpl_4", "ssc-task-formplugin")), "6"));//待处理
     	cbList.add(new ComboItem(new LocaleString(ResManager.loadKDString("已完成", "TaskQualityStateFilterServiceImpl_5", "ssc-task-formplugin")), "4"));//已完成
     	cbList.add(new ComboItem(new LocaleString(ResManager.loadKDString("已关闭", "TaskQualityStateFilterServiceImpl_6", "ssc-task-formplugin")), "5"));//已关闭
    	return cbList;
    }
}
