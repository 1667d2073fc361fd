/*
 * Finds, checks for and creates isc_data_copy records that pair a source and a target
 * isc_metadata_schema record. newIscDataCopy loads both schema records, derives the name and a
 * number not yet used by any data-copy record from their own names and numbers, sets fixed
 * defaults and the current user as creator, saves, and returns the new id. existIscDataCopy checks
 * for a record with a given source and target, and queryIscDataCopy lists record ids by target.
 */
package kd.ssc.task.business.workbill.isc;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WorkBillIscDefineHelper {
    private static final String TARGET_SCHEMA = "target_schema";
    private static final String ISC_DATA_COPY = "isc_data_copy";
    private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";

    /**
     * Returns the id of each data-copy record whose target_schema matches iscObjId, or an empty
     * list when none match.
     */
    public static List<Long> queryIscDataCopy(Long iscObjId){
        QFilter filter = new QFilter(TARGET_SCHEMA, "=", iscObjId) ;
        DynamicObjectCollection col = QueryServiceHelper.query(ISC_DATA_COPY, "id", filter.toArray());
        return col.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
    }
    /**
     * 新建明细数据集成对象
     */
    public static Long newIscDataCopy(Long targetId,Long sourceId){
        DynamicObject targetObj = BusinessDataServiceHelper.loadSingle(targetId, ISC_METADATA_SCHEMA);
        DynamicObject sourceObj = BusinessDataServiceHelper.loadSingle(sourceId, ISC_METADATA_SCHEMA);
        DynamicObject newIscDataCopy = BusinessDataServiceHelper.newDynamicObject(ISC_DATA_COPY);
        newIscDataCopy.set("source_schema",sourceObj);
        newIscDataCopy.set("target_schema",targetObj);
        // The data source and target point to the group of each schema record.
        newIscDataCopy.set("data_source",sourceObj.getDynamicObject("group"));
        newIscDataCopy.set("data_target",targetObj.getDynamicObject("group"));
        String name = splitJointName(sourceObj.getString("name"),targetObj.getString("name"));
        newIscDataCopy.set("name",name);
        String number = splitJointNumber(sourceObj.getString("number"),targetObj.getString("number"));
        newIscDataCopy.set("number",number);
        // These fixed values are stored on every new record, with status and enable saved as
        // chars.
        newIscDataCopy.set("mode","BreakOnError");
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
        newIscDataCopy.set("creator",user);
        newIscDataCopy.set("status",'C');
        newIscDataCopy.set("enable",'1');
        newIscDataCopy.set("protect_level","DEFAULT");
        // Only one object is saved, so the first returned element holds the new record and its
        // generated id.
        Object[] objects = SaveServiceHelper.save(new DynamicObject[]{newIscDataCopy});
        return ((DynamicObject)objects[0]).getLong("id");
    }

    private static String splitJointName(String sourceObjName,String targetObjName){
        String newName = StringUtils.join(sourceObjName,"-",targetObjName);
        // Joins source and target names with a hyphen, so "Src" and "Tgt" give "Src-Tgt", and
        // keeps only the first 50 characters of longer results.
        return newName.length() > 50 ? newName.substring(0, 50) : newName;
    }

    private static String splitJointNumber(String sourceObjNum,String targetObjNum){
        String newNum = StringUtils.join(sourceObjNum,"-",targetObjNum);
        // The base is cut to 57 characters before the uniqueness check, and any counter is
        // appended after the cut.
        newNum = newNum.length() > 57 ? newNum.substring(0, 57) : newNum;
        QFilter filter = new QFilter("number", "=",newNum);
        boolean exists = QueryServiceHelper.exists(ISC_DATA_COPY, filter.toArray());
        int i = 1 ;
        String num = newNum;
        // Each pass appends the next counter to the base, so suffixes replace each other and never
        // stack. If "A-B" exists, the loop tries "A-B1", then "A-B2", and so on, running one
        // exists query per try.
        while(exists){
            num = StringUtils.join(newNum,i++);
            filter = new QFilter("number", "=",num);
            exists = QueryServiceHelper.exists(ISC_DATA_COPY, filter.toArray());
        }
        return num;
    }

    public static boolean existIscDataCopy(Long targetId,Long sourceId){
        // A source id of zero returns false without querying.
        if (0L == sourceId) {
            return Boolean.FALSE;
        }
        QFilter targetFilter = new QFilter(TARGET_SCHEMA, "=", targetId) ;
        QFilter sourceFilter = new QFilter("source_schema", "=", sourceId) ;
        // A match needs both the target and the source to be equal in the same record.
        boolean exists = QueryServiceHelper.exists(ISC_DATA_COPY, targetFilter.and(sourceFilter).toArray());
        return exists;
    }

}
