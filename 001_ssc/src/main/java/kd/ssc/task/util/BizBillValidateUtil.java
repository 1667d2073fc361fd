/*
 * Checks task_taskbill business bills that share a bind bill. It asks whether their applicable
 * organisations overlap a given set, whether a shared service center has a matching bill, and
 * which accounting organisations no matching bill covers. The public overlap checks and
 * existMultiEffectiveBizBill delegate to private query methods with a fixed effective status code,
 * "1" or "2". Organisation checks return a Map.Entry where TRUE with an empty message means pass
 * and FALSE carries a user-facing message, and invalid arguments raise IllegalArgumentException
 * with localised text.
 */
package kd.ssc.task.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizBillValidateUtil {
    /**
     * 校验该绑定单据的组织是否已在其他业务单据中使用
     * @param bailedOrg IO，组织帮
     * @param bindBill  绑定单据号
     * @param bizBillId 业务单据id
     * @return
     */
    public static Map.Entry<Boolean,String> validateOrgUsed(List<Long> bailedOrg,long bizBillId,String bindBill){
        // Passes status "1"; the id filter in the shared method leaves out bizBillId, so a bill
        // never conflicts with itself.
        return validateOrgUsedByBizBillStatus(bailedOrg,bizBillId,bindBill,"1");
    }
    /**
     * 校验该绑定单据的组织是否已在其他在途生效业务单据中使用
     * @param bailedOrg IO，组织帮
     * @param bindBill  绑定单据号
     * @param bizBillId 业务单据id
     * @return
     */
    public static Map.Entry<Boolean,String> validateOnWayBizBillOrgUsed(List<Long> bailedOrg,long bizBillId,String bindBill){
        return validateOrgUsedByBizBillStatus(bailedOrg,bizBillId,bindBill,"2");
    }

    /**
     * 判断该绑定单据，给定的共享中心是否拥有多个生效的业务单据,排除在途生效业务单据
     * @param sscid
     * @param bindBill
     * @return
     */
    public static boolean existMultiEffectiveBizBill(long sscid,String bindBill){
        // Returns true as soon as one bill with effective "1" exists for the center and bind bill.
        return existMultiBizBill(sscid,bindBill,"1");
    }

    /**
     * Like existMultiEffectiveBizBill but leaves out bizBillId, so it is true when at least one
     * other bill with effective "1" exists; zero ids are rejected as well as negative ones.
     */
    public static boolean existMultiEffectiveBizBillIncludeIdFilter(long sscid,long bizBillId,String bindBill){
        if(sscid<=0){
            throw new IllegalArgumentException(ResManager.loadKDString("入参：sscid不能为负数", "BizBillValidateUtil_2",
                    "ssc-task-common"));
        }
        if(bizBillId<=0){
            throw new IllegalArgumentException(ResManager.loadKDString("入参：bizBillId不能为负数",
                    "BizBillValidateUtil_3", "ssc-task-common"));
        }
        if(StringUtils.isBlank(bindBill)){
            throw new IllegalArgumentException(ResManager.loadKDString("入参：bindBill不能为空值或空串",
                    "BizBillValidateUtil_4", "ssc-task-common"));
        }
        List<QFilter> qFilterList=new ArrayList<>(4);
        qFilterList.add(new QFilter("bindbill","=",bindBill));
        qFilterList.add(new QFilter("ssccenter","=",sscid));
        qFilterList.add(new QFilter("effective","=","1"));
        qFilterList.add(new QFilter("id","!=",bizBillId));
        return QueryServiceHelper.exists("task_taskbill",qFilterList.toArray(new QFilter[0]));
    }

    public static Map.Entry<Boolean, String> checkUseOrgOfOnWayBizBIll(String bindBill, List<Long> useOrgIds) {
        // The helper removes covered ids from useOrgIds in place, so the caller's list changes; a
        // null or empty map means every organisation is covered.
        Map<Long, String> failOrgMap = getOrgMapOfFailBizBillCon(bindBill, useOrgIds, "1", "1");
        if (failOrgMap != null && failOrgMap.size() > 0) {
            //存在未被生效业务单据适用组织覆盖的组织，最多列出5个组织名称
            String[] orgNameCol = failOrgMap.values().toArray(new String[0]);
            StringBuilder jointOrgName=new StringBuilder();
            // Names follow the map's iteration order. With 7 failing organisations the text holds
            // the first five names joined by commas plus a suffix carrying the total 7, and with
            // exactly 5 all names are joined with no suffix.
            if(failOrgMap.size()>5){
                for(int i=0;i<5;i++){
                    jointOrgName.append(orgNameCol[i]);
                    // No comma after the fifth name, because the count suffix follows directly.
                    if(i!=4){
                        jointOrgName.append(",");
                    }
                }
                jointOrgName.append(String.format(ResManager.loadKDString("等%s个组织", "BizBillValidateUtil_6",
                       "ssc-task-common"),failOrgMap.size()));
            }else{
                jointOrgName=new StringBuilder(String.join(",", orgNameCol));
            }
            String orgBizBillCheckMsg=String.format(ResManager.loadKDString("不存在一个生效状态的业务单据，且任务创建模式为工作流创建任务，适用于核算组织（%s），无法在途生效。请将核算组织配置于对应的共享中心业务单据适用组织范围中。",
                    "BizBillValidateUtil_5", "ssc-task-common"),jointOrgName);
                return new AbstractMap.SimpleEntry<>(Boolean.FALSE, orgBizBillCheckMsg);
        }else{
            return new AbstractMap.SimpleEntry<>(Boolean.TRUE, "");
        }
    }


    /**
     * 获取不在绑定单据关联的符合条件业务单据适用组织范围内的组织（组织id与名称），没有此类组织时返回null。
     * 注意：会从accountOrgIds中移除已被覆盖的组织。
     * @param bindBill
     * @param accountOrgIds
     * @param createTaskModel
     * @param effectiveStatus
     * @return
     */
    public static Map<Long, String> getOrgMapOfFailBizBillCon(String bindBill, List<Long> accountOrgIds,String createTaskModel,String effectiveStatus){
        // Empty input returns null, which checkUseOrgOfOnWayBizBIll treats as a pass.
        if(StringUtils.isEmpty(bindBill) || accountOrgIds == null || accountOrgIds.isEmpty()){
            return null;
        }
        QFilter bindBillFilter = new QFilter("bindbill", "=", bindBill);
        QFilter effectiveFilter = new QFilter("effective", "=", effectiveStatus);
        QFilter createModelFilter = new QFilter("createtaskmodel", "=", createTaskModel);
        QFilter sscOrgParFilter = new QFilter("sscbillorgpar.FBasedataId", "in", accountOrgIds);
        // Collects organisation ids from bills that match the bind bill, creation model and
        // effective status and that reference any of accountOrgIds.
        DynamicObjectCollection connectedOrgCol = QueryServiceHelper.query("task_taskbill", "sscbillorgpar.FBasedataId accountOrgId",
                new QFilter[]{bindBillFilter,createModelFilter,effectiveFilter,sscOrgParFilter});
        List<Long> connectedOrgIds = connectedOrgCol.stream().map(dyn -> dyn.getLong("accountOrgId")).collect(Collectors.toList());
        // Removes covered ids in place, so [10, 20, 30] with bills covering 20 becomes [10, 30].
        accountOrgIds.removeAll(connectedOrgIds);
        if(accountOrgIds.size()<1){
            return null;
        }
        // Ids not found in bos_org drop out here, so the map can be empty even though ids
        // remained.
        DynamicObjectCollection orgDynCol = QueryServiceHelper.query("bos_org", "id,name",new QFilter("id","in",accountOrgIds).toArray());
        Map<Long, String> unUseedOrgNameMap = orgDynCol.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn->dyn.getString("name")));
        return unUseedOrgNameMap;
    }

    /**
     * Fills the template from one query row with the bind bill name, center name, bill number and
     * name, and the referenced organisation name.
     */
    private static String constructValidateMsg(DynamicObject tkbillDyObj){
        StringBuilder orgReaptErrMsg=new StringBuilder();
        orgReaptErrMsg.append(String.format(ResManager.loadKDString("多个业务单据的来源单据（%1$s）相同时，适用组织范围不能有交集：共享中心（%2$s）下业务单据（%3$s %4$s）的适用组织已引用核算组织（%5$s）",
                "OrganizationSynchronizeUtil_9", "ssc-task-common"),
                tkbillDyObj.get("bindbill.name"),tkbillDyObj.get("ssccenter.name"),
                tkbillDyObj.get("number"),tkbillDyObj.get("name"),tkbillDyObj.get("sscbillorgpar.FBasedataId.name")));
        // The trailing newline keeps messages appended for several rows on separate lines.
        orgReaptErrMsg.append('\n');
        return orgReaptErrMsg.toString();
    }
    /**
     * 判断该绑定单据，给定的共享中心是否拥有多个生效的业务单据
     * @param sscId
     * @param bindBill
     * @return
     */
    private static boolean existMultiBizBill(long sscId,String bindBill,String bizBillStatus){
        if(sscId<=0){
            throw new IllegalArgumentException(ResManager.loadKDString("入参：sscid不能为负数", "BizBillValidateUtil_2",
                    "ssc-task-common"));
        }
        if(StringUtils.isBlank(bindBill)){
            throw new IllegalArgumentException(ResManager.loadKDString("入参：bindBill不能为空值或空串",
                    "BizBillValidateUtil_4", "ssc-task-common"));
        }
        List<QFilter> qFilterList=new ArrayList<>(3);
        qFilterList.add(new QFilter("bindbill","=",bindBill));
        qFilterList.add(new QFilter("ssccenter","=",sscId));
        qFilterList.add(new QFilter("effective","=",bizBillStatus));
        // Existence check on bind bill, center and status, with no bill id left out.
        return QueryServiceHelper.exists("task_taskbill",qFilterList.toArray(new QFilter[0]));
    }

    /**
     * 通用校验方法
     * @param bailedOrg IO，组织帮
     * @param bindBill  绑定单据号
     * @param bizBillId 业务单据id
     * @param bizBIllStatus
     * @return
     */
    private static Map.Entry<Boolean,String> validateOrgUsedByBizBillStatus(List<Long> bailedOrg,long bizBillId,String bindBill, String bizBIllStatus){
        if(StringUtils.isBlank(bindBill)){
            throw new IllegalArgumentException(ResManager.loadKDString("入参：bindBill不能为空值或空串",
                    "BizBillValidateUtil_0", "ssc-task-common"));
        }
        if(bailedOrg==null){
            throw new IllegalArgumentException(ResManager.loadKDString("入参：bailedOrg不能为空值",
                    "BizBillValidateUtil_1", "ssc-task-common"));
        }
        // An empty organisation list cannot overlap anything, so it passes without a query, while
        // a null list is rejected above.
        if(bailedOrg.isEmpty()){
            return new AbstractMap.SimpleEntry<>(Boolean.TRUE,"");
        }else{
            StringBuilder errorMsg=new StringBuilder();
            QFilter bindBillFilter=new QFilter("bindbill","=",bindBill);
            // Leaves out the bill being validated so its own organisations are not reported as a
            // conflict.
            QFilter idFilter = new QFilter("id","!=",bizBillId);
            QFilter effectiveFilter = new QFilter("effective","=",bizBIllStatus);
            QFilter sscOrgParFilter=new QFilter("sscbillorgpar.FBasedataId","in",bailedOrg);
            DynamicObjectCollection tkbillDyObjCol=QueryServiceHelper.query("task_taskbill",
                    "number,name,ssccenter.name,sscbillorgpar.FBasedataId.name,bindbill.name",
                    new QFilter[]{bindBillFilter,idFilter,effectiveFilter,sscOrgParFilter});
            if(tkbillDyObjCol.size()==0){
                return new AbstractMap.SimpleEntry<>(Boolean.TRUE,"");
            }else{
                // Adds one message line per returned row, so two rows give a FALSE entry whose
                // text holds two lines.
                for(DynamicObject tkbillDyObj:tkbillDyObjCol){
                    errorMsg.append(constructValidateMsg(tkbillDyObj));
                }
                return new AbstractMap.SimpleEntry<>(Boolean.FALSE,errorMsg.toString());
            }
        }
    }
}
