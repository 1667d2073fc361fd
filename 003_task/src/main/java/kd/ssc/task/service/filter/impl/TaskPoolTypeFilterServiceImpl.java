/*
 * Sets up the pool-type filter column for the audit, audit-administration, quality and
 * quality-list pages. Each entry point edits the column's options, picks a default and marks the
 * column required. The flags it reads, such as "pooltype", "isSchemeFilter" and
 * "is_firsttime_from_index", come from the page cache or the form parameters. Within a method,
 * later default assignments overwrite earlier ones, so the order of the checks decides which
 * source wins. Only the quality-list path for the sample-library source writes "pooltype" back to
 * the cache.
 */
package kd.ssc.task.service.filter.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboItem;
import kd.bos.util.StringUtils;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.task.helper.FormShowParameterHelper;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;

/**
 * 任务池类型
 */
public class TaskPoolTypeFilterServiceImpl implements TaskCommonFilterService {

    @Override
    public void invokeAudit(CommonFilterDTO commonFilterDTO) {
        // Removes the TO_BE_DIS and TO_UPLOAD_IMAGE entries from the audit options; removeIf edits
        // the list returned by getComboItems in place.
        commonFilterDTO.getCommonFilterColumn().getComboItems().removeIf(
        		t -> t.getValue().equals(TaskPoolTypeEnum.TO_BE_DIS.getValue()) || t.getValue().equals(
        				TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue()));
        commonFilterDTO.getCommonFilterColumn().setDefaultValue(TaskPoolTypeEnum.PROCESSING.getValue()); // 默认值：处理中

        // This cache value marks entry from the sales index page; only then can the custom
        // parameter tasksaleindex_item of "3" switch the default to COMPLETE.
        String fromIndex = commonFilterDTO.getPageCache().get("is_firsttime_from_index");
        if ("TaskSalesIndexPlugin".equals(fromIndex)) {
            FormShowParameter formShowParameter = commonFilterDTO.getFormView().getFormShowParameter();
            Map<String,Object> paramMap = formShowParameter.getCustomParams();
            if ("3".equals(paramMap.get("tasksaleindex_item"))){
                commonFilterDTO.getCommonFilterColumn().setDefaultValue(TaskPoolTypeEnum.COMPLETE.getValue()); // 默认值：已完成
            }
        }

        commonFilterDTO.getCommonFilterColumn().setMustInput(true); // 必填
        
        String isScheme = commonFilterDTO.getPageCache().get("isSchemeFilter");
        String pooltype = commonFilterDTO.getPageCache().get("pooltype");
        // Runs last, so a pool type carried over by a scheme filter overrides both defaults above;
        // an empty or missing cached value leaves them in place.
        if("true".equals(isScheme) && StringUtils.isNotEmpty(pooltype) ){
        	commonFilterDTO.getCommonFilterColumn().setDefaultValue(pooltype);
        }
    }

    @Override
    public void invokeQuality(CommonFilterDTO commonFilterDTO) {
    	
    	List<ComboItem> comboItemList = commonFilterDTO.getCommonFilterColumn().getComboItems();
        comboItemList.clear();
        
       // The quality page offers only PROCESSING and COMPLETE, in that order, whatever options the
       // column held before.
       List<ComboItem> cbList = getPoolTypeList();
        
        commonFilterDTO.getCommonFilterColumn().setComboItems(cbList);
        String defaultValue = TaskPoolTypeEnum.PROCESSING.getValue();
        // A non-empty cached pool type wins; a null cache, a missing entry or an empty string
        // keeps PROCESSING.
        if(commonFilterDTO.getPageCache() != null){
        	if(!org.apache.commons.lang3.StringUtils.isEmpty(commonFilterDTO.getPageCache().get("pooltype"))){
        		defaultValue = commonFilterDTO.getPageCache().get("pooltype");
        	}
        }
        commonFilterDTO.getCommonFilterColumn().setDefaultValue(defaultValue);// 缓存中有任务池类型则用缓存值，否则默认处理中
        commonFilterDTO.getCommonFilterColumn().setMustInput(true);
    }

    /**
     * Builds a new list on each call, with the enum names wrapped as LocaleString labels.
     */
    private List<ComboItem> getPoolTypeList(){
    	List<ComboItem> cbList = new ArrayList<>();
        cbList.add(new ComboItem(new LocaleString(TaskPoolTypeEnum.PROCESSING.getName()), TaskPoolTypeEnum.PROCESSING.getValue()));
        cbList.add(new ComboItem(new LocaleString(TaskPoolTypeEnum.COMPLETE.getName()), TaskPoolTypeEnum.COMPLETE.getValue()));

        return cbList;
    }

    @Override
    public void invokeAuditAdmin(CommonFilterDTO commonFilterDTO) {
        // Default precedence is entry from the index page, then a scheme filter, both taking the
        // cached pool type as is (possibly null), and otherwise TO_BE_DIS.
        if ("true".equals(commonFilterDTO.getPageCache().get("is_firsttime_from_index"))){
            commonFilterDTO.getCommonFilterColumn().setDefaultValue(commonFilterDTO.getPageCache().get("pooltype"));
        } else {
            if("true".equals(commonFilterDTO.getPageCache().get("isSchemeFilter"))){
            	commonFilterDTO.getCommonFilterColumn().setDefaultValue(commonFilterDTO.getPageCache().get("pooltype"));
            }else{
            	commonFilterDTO.getCommonFilterColumn().setDefaultValue(TaskPoolTypeEnum.TO_BE_DIS.getValue()); // 默认值:待接单
            }
        }
        commonFilterDTO.getCommonFilterColumn().setMustInput(true); // 必填

        List<ComboItem> listcomitem = commonFilterDTO.getCommonFilterColumn().getComboItems();

        // 将值为 3 的选项移到最前面，其余选项依次后移
        int num = getSizeInList(listcomitem, "3");
        // Each pass swaps position i with position num, so the found item reaches index 0 on the
        // first pass and the displaced items ripple back into order. For example, [a,b,c,X] with
        // num 3 becomes [X,b,c,a], then [X,a,c,b], then [X,a,b,c]. A result of -1 or 0 runs no
        // swaps.
        for (int i = 0; i < num; i++) {
            Collections.swap(listcomitem, i, num);
        }
    }

    /**
     * Returns the index of the first option whose value equals the literal "3", or -1 when there
     * is none.
     */
    private int getSizeInList(List<ComboItem> listcomitem, String s) {
        for (int i = 0; i < listcomitem.size(); i++) {
            ComboItem c = listcomitem.get(i);
            String value = c.getValue();
            if ("3".equals(value)) {
                return i;
            }
        }
        return -1;
    }
    
    @Override
    public void invokeQualityList(CommonFilterDTO commonFilterDTO) {
    	// Both values come from the form's show parameters; here pooltype is read as a list,
    	// unlike the single string kept in the page cache.
    	String source = (String)FormShowParameterHelper.getParameterByKey(commonFilterDTO.getFormView(), "sources");
    	List<Object> poolTypeList = (List<Object>)FormShowParameterHelper.getParameterByKey(commonFilterDTO.getFormView(), "pooltype");
    	List<ComboItem> comboItems = commonFilterDTO.getCommonFilterColumn().getComboItems();
    	comboItems.removeIf(p -> p.getValue().equals(
				TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue()));
    	// For the sample-library source, a non-empty pooltype list becomes several defaults;
    	// otherwise TO_BE_DIS is both cached and defaulted, so later readers of "pooltype" see it.
    	// Other sources default to TO_BE_DIS without touching the cache.
    	if("qualitysamplelibrary".equalsIgnoreCase(source)){
    		if(null != poolTypeList && poolTypeList.size() != 0){
    			commonFilterDTO.getCommonFilterColumn().setDefaultValues(poolTypeList);
    		}else{
    			commonFilterDTO.getPageCache().put("pooltype", TaskPoolTypeEnum.TO_BE_DIS.getValue());
    			commonFilterDTO.getCommonFilterColumn().setDefaultValue(TaskPoolTypeEnum.TO_BE_DIS.getValue());	
    		}
    	}else{
    		commonFilterDTO.getCommonFilterColumn().setDefaultValue(TaskPoolTypeEnum.TO_BE_DIS.getValue());
    	}
        commonFilterDTO.getCommonFilterColumn().setMustInput(true);
    }

}
