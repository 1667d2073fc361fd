/*
 * Sets up the service-center filter column. Each entry point queries bos_org for the centers
 * allowed by the main-organization permission filter of a given entity. It picks a default center
 * through ComboItemHelper.getSscId using the current request's org. It clears the DTO's right flag
 * when no usable center results. The chosen center is cached per page type ("sscid.id", "sscid" or
 * CACHE_QUALITYCHECKMANAGEMENT_SSCID) so later calls reuse it. The scheme and sample-library
 * filters read that last key.
 */
package kd.ssc.task.service.filter.impl;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.helper.ComboItemHelper;
import kd.ssc.task.helper.FormShowParameterHelper;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;

/**
 * 中心
 */
public class TaskSscIdFilterServiceImpl implements TaskCommonFilterService {
	public static final Log log = LogFactory.getLog(TaskSscIdFilterServiceImpl.class);
    @Override
    public void invokeAudit(CommonFilterDTO commonFilterDTO) {
        // A cached center means setup already ran on this page, so the bos_org lookup runs only
        // while "sscid.id" is absent.
        String ssc = commonFilterDTO.getPageCache().get("sscid.id");
        if (ssc == null) {
        	// The property named by the entity type's main-org field supplies the base-data
        	// property that the permission filter for task_task is built from.
        	IDataEntityProperty basedataProp = commonFilterDTO.getFc().getEntityType()
                    .findProperty(commonFilterDTO.getFc().getEntityType().getMainOrg());
            QFilter mainOrgFilter = PermissionFilterUtil.getMainOrgFilter((BasedataProp) basedataProp, "task_task");
            List<ComboItem> sscItems = CommonFilterUtil.getComboItems("bos_org", mainOrgFilter);
            String sscId = ComboItemHelper.getSscId(sscItems, RequestContext.get().getOrgId());
            commonFilterDTO.getPageCache().put("sscid.id", sscId);
            commonFilterDTO.getCommonFilterColumn().setDefaultValue(sscId);
            // A "-1" result from getSscId clears the right flag; the "-1" value is still cached
            // and set as the default above.
            if ("-1".equals(sscId)) {
                commonFilterDTO.setRight(false);
            }
        }  else {
            commonFilterDTO.getPageCache().put("sscid.id", ssc);
            //从方案设置跳转并过滤
			String isScheme = commonFilterDTO.getPageCache().get("isSchemeFilter");
			String isSsc = commonFilterDTO.getPageCache().get("isSscid");
			if("true".equals(isScheme)) {
				commonFilterDTO.getCommonFilterColumn().setDefaultValue(ssc);
			}
			// isSscid acts once: it is reset to "false" after the cached center is applied, so
			// later calls skip this branch.
			if("true".equals(isSsc)) {
				commonFilterDTO.getCommonFilterColumn().setDefaultValue(ssc);
				commonFilterDTO.getPageCache().put("isSscid", "false");
			}
        }
    }

    @Override
    public void invokeQuality(CommonFilterDTO commonFilterDTO) {
        // Shares the audit logic, including its "sscid.id" cache entry.
        invokeAudit(commonFilterDTO);
    }

    @Override
    public void invokeAuditAdmin(CommonFilterDTO commonFilterDTO) {
        IDataEntityProperty basedataProp = commonFilterDTO.getFc().getEntityType()
                .findProperty(commonFilterDTO.getFc().getEntityType().getMainOrg());
        QFilter mainOrgFilter = PermissionFilterUtil.getMainOrgFilter((BasedataProp) basedataProp, "task_administrate");
        List<ComboItem> sscItems = CommonFilterUtil.getComboItems("bos_org", mainOrgFilter);
        sscItems = CommonFilterUtil.handleUserGroupFilter(sscItems, true, commonFilterDTO);
        commonFilterDTO.getCommonFilterColumn().setMustInput(true); // 必填
        // Options are replaced only when at least one center passes both the permission and
        // user-group filters; otherwise the column keeps its old options and the right flag is
        // cleared.
        if (sscItems.size() > 0) {
            List<ComboItem> comboItemList = commonFilterDTO.getCommonFilterColumn().getComboItems();
            comboItemList.clear();
            commonFilterDTO.getCommonFilterColumn().setComboItems(sscItems);
            String sscid = commonFilterDTO.getPageCache().get("sscid");
            // Entry from the index page takes the cached "sscid" as is. Otherwise the default is
            // computed on the first call (when isfirstSetSSC is absent) or on a scheme-filter
            // call, and left untouched after that.
            if ("true".equals(commonFilterDTO.getPageCache().get("is_firsttime_from_index"))){//处理工作台跳转后  链接里面的sscid
                commonFilterDTO.getCommonFilterColumn().setDefaultValue(sscid);
                commonFilterDTO.getCommonFilterColumn().setDefValue(sscid);
            }else{
	            if (null == commonFilterDTO.getPageCache().get("isfirstSetSSC") 
	            		|| "true".equals(commonFilterDTO.getPageCache().get("isSchemeFilter"))) {// 第一次设置为组织机构所在的服务中心
					sscid = ComboItemHelper.getSscId(sscItems, RequestContext.get().getOrgId());
					commonFilterDTO.getPageCache().put("sscid", sscid);
					commonFilterDTO.getPageCache().put("isfirstSetSSC", "false");
					commonFilterDTO.getCommonFilterColumn().setDefaultValue(sscid);
					commonFilterDTO.getCommonFilterColumn().setDefValue(sscid);
				}
            }
        } else {//没有权限
            commonFilterDTO.setRight(false);
        }
    }

    @Override
    public void invokeQualityList(CommonFilterDTO commonFilterDTO) {
    	 List<Object> sscIds = (List<Object>)FormShowParameterHelper.getParameterByKey(commonFilterDTO.getFormView(), "qualitysscid");
    	 String source = (String)FormShowParameterHelper.getParameterByKey(commonFilterDTO.getFormView(), "sources");
    	IDataEntityProperty basedataProp = commonFilterDTO.getFc().getEntityType()
               .findProperty(commonFilterDTO.getFc().getEntityType().getMainOrg());
		QFilter mainOrgFilter = PermissionFilterUtil.getMainOrgFilter((BasedataProp) basedataProp,
               "task_doqualitymanagement");
		// Starts at "-1" so the no-permission branch caches a parseable id for the scheme and
		// sample-library filters, which call Long.valueOf on it.
		String sscid = "-1";
       List<ComboItem> sscItems = CommonFilterUtil.getComboItems("bos_org", mainOrgFilter);
       sscItems = CommonFilterUtil.handleUserGroupFilter(sscItems, false, commonFilterDTO);
       log.info("mainOrgFilter: " + mainOrgFilter + "***sscItems.size=" + sscItems.size() + "***");
       if (sscItems.size() > 0) {
           List<ComboItem> listcomitemSsc = commonFilterDTO.getCommonFilterColumn().getComboItems();
           listcomitemSsc.clear();
           commonFilterDTO.getCommonFilterColumn().setComboItems(sscItems);
           // A center cached earlier on this page wins and the column default is not reset; the
           // cache is then rewritten with the same value.
           String cahceSscid = commonFilterDTO.getPageCache().get("CACHE_QUALITYCHECKMANAGEMENT_SSCID");//获取本页面记忆的之前选择的服务中心id
          if(StringUtils.isEmpty(cahceSscid)){
        	  if("qualitysamplelibrary".equalsIgnoreCase(source)){
        		  // For the sample-library source, the first entry of the qualitysscid list is
        		  // used, or null when the list is missing, empty or starts with null; a null is
        		  // then defaulted and cached as well.
        		  sscid = null != sscIds && !sscIds.isEmpty() && null !=  sscIds.get(0) ? sscIds.get(0).toString() : null;
        	  }else{
        		  sscid = ComboItemHelper.getSscId(sscItems, RequestContext.get().getOrgId());//获取默认的id
        	  }
      		commonFilterDTO.getCommonFilterColumn().setDefaultValue(sscid);
           }else{
           	sscid = cahceSscid;
           }
           commonFilterDTO.getPageCache().put("CACHE_QUALITYCHECKMANAGEMENT_SSCID", sscid);//缓存本次选择的服务中心id
       } else {//没有权限
           commonFilterDTO.setRight(false);
           commonFilterDTO.getPageCache().put("CACHE_QUALITYCHECKMANAGEMENT_SSCID", sscid);
       }
       commonFilterDTO.getCommonFilterColumn().setMustInput(true); // 必填
    }
    
}
