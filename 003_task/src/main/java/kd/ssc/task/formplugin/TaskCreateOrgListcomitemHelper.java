/*
 * Looks up the organizations tied to a shared service center and shapes them for a dropdown. Both
 * public methods call a shared query that gets organization ids from OrgServiceHelper.getFromOrgs
 * and loads id, number and name from bos_org. One maps the rows to ComboItems of name and id text,
 * the other to Long ids. A deprecated path also keeps only the company, branch company and group
 * patterns, and logs id lookup errors instead of throwing.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.ssc.task.common.OrgpatternEnum;

/**
 * 执行任务下拉列表数据获取工具类
 * 
 *
 */
public class TaskCreateOrgListcomitemHelper {
    private static Log log = LogFactory.getLog(TaskCreateOrgListcomitemHelper.class);
    
    /**
     * 根据共享中心ID获取该共享中心委托的组织列表信息
     * 
     * @param sscid
     * @return List<ComboItem> 返回结果为["组织名称","组织ID"]
     */
    public List<ComboItem> getOrgidListcomitemBySSCID(Long sscid) {
        List<ComboItem> listcomitem = new ArrayList<ComboItem>();
        // A null collection leaves the list empty, so the caller always gets a list back.
        DynamicObjectCollection col = getOrgBySscId(sscid);
        if (col !=null){
        	
        	  for (DynamicObject taskRow : col) {
        		  String caption = taskRow.getString("name");
        		  String value = taskRow.getString("id");

        		  // The caption holds the org name and the value holds the id as text; an org with
        		  // id 100 becomes a ComboItem with value 100 as a string.
        		  listcomitem.add(new ComboItem(new LocaleString(caption), value));
        	  }
        	  
        }
        
        return listcomitem;
    }
    
    /**
     * 根据共享中心id获委托的组织Id列表
     */
    public List<Long> getEntrustOrgBySSCID(Long sscid) {
    	List<Long> orgIds = new ArrayList<>();
    	DynamicObjectCollection dynObjs= getOrgBySscId(sscid);

    	if(dynObjs!=null) {
    		for(DynamicObject dynObj : dynObjs) {
    			// Ids are read with getLong and keep the order of the query result.
    			orgIds.add(dynObj.getLong("id"));
    		}
    	}
        return orgIds;
    }
    
    private DynamicObjectCollection getOrgBySscId(Long sscid) {
        // The arguments to getFromOrgs are fixed here, and an exception from this call is not
        // caught, unlike in getSscDeputeOrgList.
        List<Long> deputeOrgIDList = OrgServiceHelper.getFromOrgs("12", sscid,
                "10", 0L);

        ORM orm = ORM.create();
        String selectField = "id,number,name";
        // try-with-resources closes the DataSet once its rows have been copied into the returned
        // collection.
        try (DataSet ds = orm.queryDataSet(this.getClass().getName() + ".getOrgBySscId",
                "bos_org", selectField, new QFilter("id", "in", deputeOrgIDList).toArray())) {
            DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds,
                    "bos_org");
            return collection;
        }

    }
    
   /**
    * Chains the logged, error-tolerant id lookup with the company-pattern query.
    */
   @Deprecated
    private DynamicObjectCollection getOrgCompanyBySscId(Long sscid) {
        /*1、使用OrgServiceHelper 获取共享中心委托的组织ID列表；
         *2、委托组织id列表中筛选出公司列表 */
        List<Long> deputeOrgIDList = getSscDeputeOrgList(sscid);
        return getBosOrgCompanyByID(deputeOrgIDList);
    }
   
   
    /**
     * 获取共享中心委托的组织列表
     * 
     * @param sscid 共享中心
     * @return  委托的组织列表
     */
    private List<Long> getSscDeputeOrgList(Long sscid) {
        List<Long> deputeOrgIDList = new ArrayList<Long>();
        try {
            // If the lookup throws, the error is logged and the empty list created above is
            // returned.
            deputeOrgIDList = OrgServiceHelper.getFromOrgs("12", sscid,
                    "10", 0L);
        } catch (Exception e) {
            log.error("获取共享中心委托组织失败", e);
        }
        return deputeOrgIDList;
    }
    /**
     * 获取委托组织中的 公司列表
     * 
     * @param deputeOrgIDList 委托组织ID列表
     * @return 
     */
    private DynamicObjectCollection getBosOrgCompanyByID(List<Long> deputeOrgIDList) {
        ORM orm = ORM.create();

        List<Integer> orgpattern = new ArrayList<Integer>();
        // Company, branch company and group patterns are accepted; the second filter excludes
        // every other pattern.
        orgpattern.add(Integer.valueOf(OrgpatternEnum.Company.getValue()));
        orgpattern.add(Integer.valueOf(OrgpatternEnum.BranchCompany.getValue()));
        orgpattern.add(Integer.valueOf(OrgpatternEnum.Group.getValue()));//额外增加查询集团数据的条件
        String selectField = "id,number,name";
        List<QFilter> filterList = new ArrayList<QFilter>();
        filterList.add(new QFilter("id", "in", deputeOrgIDList));
        filterList.add(new QFilter("orgpattern", "in", orgpattern));

        //返回的数据集在 finally中关闭
        DataSet ds = null;
        try {
            ds = orm.queryDataSet(this.getClass().getName() + ".getBosOrgCompanyByNum", "bos_org",
                    selectField, filterList.toArray(new QFilter[0]));
            DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds,
                    "bos_org");
            return collection;
        } finally {
            // The DataSet is closed in finally whether or not the conversion throws.
            if (ds != null) ds.close();
        }

    }
    
}
