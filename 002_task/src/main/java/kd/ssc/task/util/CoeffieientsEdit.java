/*
 * Reads and maintains task quantity coefficient records ("task_taskquantcoefficient") through
 * static helpers that are also exposed as script methods. getEntryInfo and sortLeftCard turn the
 * records' entries into rows sorted by task type name. validEntry checks that no two sub-entry
 * rows share an expense id. updateTaskCoefficient drives the rest: it loads the tasks of one task
 * type and bill type, reads that bill type's external ERP and bind bill numbers, and writes each
 * task's coefficient. Every helper creates its own ORM instance, so calls share no state.
 */
package kd.ssc.task.util;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.ssc.task.bill.TaskBillHandler;
import kd.ssc.task.bill.TaskBillHandlerFactory;

@KSObject
public class CoeffieientsEdit {

    /**
     * Queries every coefficient record with no filter and returns one row per entry, holding the
     * header id, task type, base type as "billtype", entry id and task type name; the dataset is
     * closed in finally after conversion, so the returned plain collection no longer depends on
     * it.
     */
    @KSMethod
    public static DynamicObjectCollection getEntryInfo() {
        ORM orm = ORM.create();
        String selectFields = "id,entryentity.tasktype tasktype,basetype billtype, entryentity.id entryid,entryentity.tasktype.name tasktypeName";
        DataSet dataset = orm.queryDataSet("tk.OpinionsEditPlugin.getEntryInfo", "task_taskquantcoefficient", selectFields, null);
        try {
            DynamicObjectCollection cc = orm.toPlainDynamicObjectCollection(dataset);
            return cc;
        } finally {
            dataset.close();
        }
    }

    /**
     * Queries only the id of the record whose base type and one of whose entries' task type match,
     * then reloads the whole record by that primary key.
     */
    @KSMethod
    public static DynamicObject getOpinionInfoByTaskTypeAndBillType(Long tasktype,Long basetype){
        ORM orm = ORM.create();
        QFilter f = new QFilter("entryentity.tasktype","=",tasktype);
        QFilter g = new QFilter("basetype","=",basetype);
        DynamicObject dataset = orm.queryOne("task_taskquantcoefficient","id",new QFilter[]{f,g});
        dataset  = orm.getById("task_taskquantcoefficient", dataset.getPkValue());
        return dataset;
    }

    /**
     * Returns a map with the bind bill's number under "entityKey" and its localized name under
     * "entityName", both read from the task bill that getBindBillValue finds.
     */
    @KSMethod
    public static HashMap getBindBillNumberAndKey(Long billtypeId){
        DynamicObject bindBill = getBindBillValue(billtypeId);
        DynamicObject bindBill2 = (DynamicObject)bindBill.get("bindbill");
        String entityKey = bindBill2.getString("number");
        String entityName = bindBill2.getLocaleString("name").toString();
        HashMap billMap = new HashMap();
        billMap.put("entityKey",entityKey);
        billMap.put("entityName",entityName);
        return billMap;
    }

    public static DynamicObject getBindBillValue(Long billtypeId){
        QFilter f = new QFilter("id","=",billtypeId);
        DynamicObject bindBill = ORM.create().queryOne("task_taskbill",new QFilter[]{f});
        return bindBill;
    }


    /**
     * Builds one map per entry row with "name", "tasktype" and "billtype", then sorts the list in
     * place through listSort.
     */
    @KSMethod
    public static List<Map<String,Object>> sortLeftCard(DynamicObjectCollection entryInfo){
        List<Map<String,Object>> list = new ArrayList<>();
        for (DynamicObject entryDynamic : entryInfo){
            Map<String,Object> map = new HashMap<String,Object>();
            map.put("name",entryDynamic.getString("tasktypeName"));
            map.put("tasktype",entryDynamic.getLong("tasktype"));
            map.put("billtype",entryDynamic.getLong("billtype"));
            list.add(map);
        }
        listSort(list);
        return list;
    }

    /**
     * Sorts in place by the "name" value using a Collator for Locale.CHINA, so names follow that
     * locale's collation rather than code point order; two null names compare as equal.
     */
    public static void listSort( List<Map<String,Object>> resultList){
        Collections.sort(resultList,new Comparator<Map<String,Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                String name1 = (String) o1.get("name");
                String name2 = (String) o2.get("name");
                if (name1 == null && name2 == null){
                    return 0;
                }
                Collator instance = Collator.getInstance(Locale.CHINA);
                return instance.compare(name1,name2);
            }
        });
    }
    @KSMethod
    public static void update(DynamicObject obj){
        ORM orm = ORM.create();
        orm.update(obj);
    }

    @KSMethod
    public static String validEntry(DynamicObjectCollection entryCol) {
        if(entryCol == null){
            return null;
        }
        // Rows are keyed by expense type id, or by expense item id when the type id is 0, and
        // carry their "seq" so duplicates can be reported by row number.
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> map = null;
        StringBuffer errorMsg = null;
        StringBuilder error = new StringBuilder(ResManager.loadKDString("分录：","CoeffieientsEdit_0", "ssc-task-ext"));
        HashSet<Integer> seqindex = null;
        boolean iserror = false;
        for (DynamicObject dynamicObject : entryCol) {
            map = new HashMap<String, String>();
            long expense = dynamicObject.getLong("expensetype.id");
            if(expense ==0){
                expense = dynamicObject.getLong("expenseitem.id");
            }
            String seq = String.valueOf(dynamicObject.get("seq"));
            map.put("name", String.valueOf(expense));
            map.put("seq", seq);
            list.add(map);
        }
        // For each remaining row i, rows after it are scanned from the end down; removing at j
        // only shifts later indexes, so the lower indexes still to be visited stay valid, and
        // removed duplicates are not reported again as their own group. Example: keys A,B,A,A with
        // seq 1 to 4 give the set {1,3,4} for i=0, leave A,B, and yield one message line.
        for (int i = 0; i < list.size() - 1; i++) {
            errorMsg = new StringBuffer();
            seqindex =new HashSet<Integer>();
            seqindex.add(Integer.valueOf(list.get(i).get("seq")));

            for (int j = list.size() - 1; j > i; j--) {
                String namehead=String.valueOf(list.get(j).get("name"));
                String nametail=String.valueOf(list.get(i).get("name"));
                if (namehead.equals(nametail)) {
                    errorMsg.append(list.get(i).get("name"));
                    seqindex.add(Integer.valueOf(list.get(j).get("seq")));
                    list.remove(j);
                    // The name appended above is discarded here, so errorMsg ends up holding only
                    // the string form of the seq set.
                    errorMsg.delete(0, errorMsg.length());
                    errorMsg.append(seqindex);
                }
            }
            // errorMsg is non-empty only when row i had at least one duplicate; each such group
            // adds one line of the localized suffix and a line break.
            if (errorMsg.length() > 0) {
                error.append(errorMsg).append(ResManager.loadKDString("行相同","CoeffieientsEdit_1", "ssc-task-ext")).append("\n\r");
                iserror=true;
            }
        }
        if(iserror){
            return error.toString();
        }
        return null;
    }

    /**
     * Creates an empty object of the collection's dynamic type, ready to be filled and added to
     * that collection.
     */
    @KSMethod
    public static DynamicObject newDynamicObject(DynamicObjectCollection mainCollection) {
        return new DynamicObject(mainCollection.getDynamicObjectType());
    }

    //更新任务系数值
    @KSMethod
    public static void updateTaskCoefficient(long tasktypeid , long billtypeid){
        // For each task of the given task type and bill type, starts from the header
        // "coefficientshead" and replaces it with a matching sub-entry's "coefficientssub", then
        // saves the task.
        ORM orm = ORM.create();
        DynamicObjectCollection taskInfo = getTaskInfo(tasktypeid, billtypeid);
        DynamicObject billType =  getErpNumber(billtypeid);
        String erpNumber = billType.getString("externalerp.number");
        String bindBillNumber = billType.getString("bindbill.number");
        Map<String, Object> costCompanyMap = new HashMap<String, Object>();
        DynamicObject coefficientInfo = queryTaskCoefficients( billtypeid,tasktypeid);
        // Without a coefficient record for this bill type and task type, no task is changed.
        if (coefficientInfo == null){
            return;
        }
        if (taskInfo != null){
            for (DynamicObject singleTaskInfo: taskInfo){
                // The header coefficient is each task's default; a matching sub-entry overrides it.
                BigDecimal coefficient = coefficientInfo.getBigDecimal("coefficientshead");
                String bizdata = singleTaskInfo.getString("bizdata_tag");
                // For "eas" bills the handler builds the lookup map from the task's bizdata tag
                // and matches sub-entries by expense type; other bills read the bind bill itself
                // and match by expense item.
                if ("eas".equalsIgnoreCase(erpNumber)) {
                    TaskBillHandler handler = TaskBillHandlerFactory.getBillHandlerFactory(erpNumber, bindBillNumber);
                    costCompanyMap = handler.getOpinionField(bindBillNumber, bizdata);
                    coefficient = compareCoefficientValue(tasktypeid, coefficientInfo, costCompanyMap, coefficient,"expensetype.id");
                }else{
                    costCompanyMap = getNextField(bindBillNumber, singleTaskInfo.getLong("billid"));
                    coefficient = compareCoefficientValue(tasktypeid, coefficientInfo, costCompanyMap, coefficient,"expenseitem.id");
                }
                // Each task is updated on its own, one save per task.
                singleTaskInfo.set("coefficient",coefficient);
                orm.update(singleTaskInfo);
            }
        }

    }

    /**
     * Finds a record by base type and entry task type, then reloads it by primary key to return
     * the full record; null when none matches.
     */
    public static  DynamicObject queryTaskCoefficients( Object billtypeId , Object tasktypeId){
        ORM orm = ORM.create();
        QFilter h = new QFilter("basetype", "=", billtypeId);
        QFilter j = new QFilter("entryentity.tasktype","=" , tasktypeId);
        DynamicObject coefficientInfo = orm.queryOne("task_taskquantcoefficient", new QFilter[] {h,j});
        if (coefficientInfo == null){
            return null;
        }
        coefficientInfo = orm.getById("task_taskquantcoefficient", coefficientInfo.getPkValue());
        return coefficientInfo;
    }

    /**
     * Only entries of the given task type are searched; within one entry the first matching
     * sub-entry wins, but a later entry of the same type can override it. A map without
     * "fieldKey" matches no sub-entry.
     */
    public static BigDecimal compareCoefficientValue(Long taskTypeId, DynamicObject coefficientInfo, Map<String, Object> costCompanyMap, BigDecimal coefficient,String fieldkey) {
        DynamicObjectCollection mainDynamicCo = coefficientInfo.getDynamicObjectCollection("entryentity");
        for (DynamicObject mainDynamicbb : mainDynamicCo){
            // The long and Long compare by value through unboxing, so only entries of the
            // requested task type are searched.
            long tasktype = mainDynamicbb.getLong("tasktype_id");
            if (tasktype == taskTypeId){
                DynamicObjectCollection mainCollection =  mainDynamicbb.getDynamicObjectCollection("subentryentity");
                for (DynamicObject dimensionEntryDynamic : mainCollection){
                    // The map's value is cast to Long and compared with equals, so equal values
                    // match even as distinct objects. Example: header 1.0, sub-entries 5 to 1.2
                    // and 7 to 1.5; fieldKey 7 returns 1.5, fieldKey 9 returns 1.0.
                    Long fieldKey = (Long) costCompanyMap.get("fieldKey");
                    Long expenseid = dimensionEntryDynamic.getLong(fieldkey);
                    if (expenseid.equals(fieldKey)) {
                        coefficient = dimensionEntryDynamic.getBigDecimal("coefficientssub");
                        break;
                    }
                }
            }
        }
        return coefficient;
    }

    /**
     * Builds the lookup map for non-"eas" bills from the bind bill with the task's bill id.
     */
    public static Map<String, Object> getNextField(String bindBillNumber,Long billId) {
        Map<String, Object> costCompanyMap = new HashMap<String, Object>();
        ORM orm = ORM.create();
        // The task's bind bill is loaded by its bill id; if absent, the map stays empty.
        DynamicObject bill = orm.getById(bindBillNumber,billId);
        if (bill != null) {
            DynamicObjectCollection billCollection = bill.getDynamicObjectCollection("entryentity");
            // Only the first row of the bill's entries is read, so its expense item alone decides
            // the match.
            DynamicObject billObject = (DynamicObject) billCollection.get(0);
            Object field = billObject.get("expenseitem_id");
            costCompanyMap.put("fieldKey", field);
        }
        return costCompanyMap;
    }

    /**
     * Loads the task bill by id with only the external ERP and bind bill fields that
     * updateTaskCoefficient reads.
     */
    public static DynamicObject getErpNumber(Long billTypeId){
        ORM orm = ORM.create();
        DynamicObject billType = orm.queryOne("task_taskbill", "id,externalerp.id,externalerp.number,bindbill.id,bindbill.number,bindbill.name",
                new QFilter[]{new QFilter("id", "=", billTypeId)});
        return billType;
    }

    /**
     * Returns the task_task rows with both the given bill type and task type;
     * updateTaskCoefficient changes and saves each of these rows.
     */
    public static DynamicObjectCollection getTaskInfo( long tasktypeid,long billtypeid){
        ORM orm = ORM.create();
        QFilter f = new QFilter("billtype", "=", billtypeid);
        QFilter h = new QFilter("tasktypeid", "=", tasktypeid);
        DynamicObjectCollection dataset = orm.query("task_task", new QFilter[] {f,h});
        return dataset;
    }

}
