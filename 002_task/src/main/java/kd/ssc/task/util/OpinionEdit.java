/*
 * Static helpers exposed to scripts for editing task opinion settings kept in the
 * task_dealopinionsopen entity. getEntryInfo flattens its entry rows, sortLeftCard turns those
 * rows into name/tasktype/billtype maps ordered by name, and getOpinionInfoByTaskTypeAndBillType
 * loads the full record for a chosen pair. getBindBillNumberAndKey resolves a task bill type to
 * its bound entity, validEntry reports entry rows with the same expense value, and update and
 * newDynamicObject save or create objects. Each method creates its own ORM and no state is shared
 * between calls.
 */
package kd.ssc.task.util;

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

@KSObject
public class OpinionEdit {

    @KSMethod
    public static DynamicObjectCollection getEntryInfo(){
        ORM orm = ORM.create();
        // Entry fields are aliased, so each result row is one entry, and the header id and
        // basetype repeat for every entry of the same header.
        String selectFields = "id,opiniontypeentry.tasktype tasktype,basetype billtype, " +
                "opiniontypeentry.id entryid,opiniontypeentry.tasktype.name tasktypeName";
        // A null filter reads all rows; the finally block closes the dataset even when the
        // conversion throws.
        DataSet dataset  = orm.queryDataSet("tk.OpinionsEditPlugin.getEntryInfo","task_dealopinionsopen",selectFields,null);
        try {
            DynamicObjectCollection cc = orm.toPlainDynamicObjectCollection(dataset);
            return  cc;
        } finally{
            dataset.close();
        }
    }






    @KSMethod
    public static DynamicObject getOpinionInfoByTaskTypeAndBillType(Long tasktype, Long basetype){
        ORM orm = ORM.create();
        QFilter f;
        f = new QFilter("opiniontypeentry.tasktype","=",tasktype);

        QFilter g;
        g = new QFilter("basetype","=",basetype);

        // The two filters are ANDed; because the task type is an entry field, a header matches
        // when any one of its entries has that task type.
        DynamicObject opinion = orm.queryOne("task_dealopinionsopen","id",new QFilter[]{f,g});
        if (opinion == null) {
            return null;
        }

        // queryOne returns the first match only, carrying just the id; the full object with all
        // entries is then loaded by that primary key. No matching row has returned null above.
        opinion = orm.getById("task_dealopinionsopen",opinion.getPkValue());

        return opinion;
    }





    @KSMethod
    public static HashMap getBindBillNumberAndKey(Long billtypeId){
        DynamicObject bindBill = getBindBillValue(billtypeId);
        // Assumes a task_taskbill row exists for the id and that its bindbill reference is filled
        // in.
        DynamicObject bindBillEntity =(DynamicObject) bindBill.get("bindbill");
        String entityKey = bindBillEntity.getString("number");
        String entityName = bindBillEntity.getLocaleString("name").toString();
        HashMap billMap = new HashMap();
        billMap.put("entityKey",entityKey);
        billMap.put("entityName",entityName);

        return billMap;
    }


    public static DynamicObject getBindBillValue(Long billtypeId){
        QFilter f = new QFilter("id","=",billtypeId);
        // No field list is given, so the whole record is loaded, including the bindbill reference
        // read by the caller.
        DynamicObject bindBill = ORM.create().queryOne("task_taskbill",new QFilter[]{f});
        return bindBill;
    }


    @KSMethod
    public static List<Map<String,Object>> sortLeftCard(DynamicObjectCollection entryInfo){

        List<Map<String,Object>> list = new ArrayList<>();

        for(DynamicObject entryDynamic:entryInfo){
            Map<String,Object> map = new HashMap<>();
            map.put("name",entryDynamic.getString("tasktypeName"));
            map.put("tasktype",entryDynamic.getLong("tasktype"));
            map.put("billtype",entryDynamic.getLong("billtype"));
            list.add(map);
        }
        // Sorts the list in place before it is returned.
        listSort(list);
        return list;
    }


    public static void listSort(List<Map<String,Object>> resultList){
        Collections.sort(resultList, new Comparator<Map<String,Object>>() {
            @Override
            public int compare(Map<String,Object> o1, Map<String,Object> o2) {
                String name1 = (String) o1.get("name");//name1是从你list里面拿出来的一个
                String name2 = (String) o2.get("name"); //name2是从你list里面拿出来的第二个name
                // Two null names compare equal; a single null name sorts after any non-null name.
                if(name1 == null  && name2 == null){
                    return 0;
                }
                if(name1 == null){
                    return 1;
                }
                if(name2 == null){
                    return -1;
                }
                // Compares with a collator for the Chinese locale rather than by raw character
                // code.
                Collator c = java.text.Collator.getInstance(Locale.CHINA);
                return c.compare(name1, name2);
            }
        });
    }


    @KSMethod
    public static void update(DynamicObject obj){
        ORM orm = ORM.create();
        orm.update(obj);
    }




    @KSMethod
    public static String validEntry(DynamicObjectCollection entryCol){
        if (entryCol == null) {
            return null;
        }
        List<Map<String, String>> list = new ArrayList<>();
        Map<String, String> map = null;
        StringBuffer errorMsg = null;
        StringBuilder error = new StringBuilder();
        error.append(ResManager.loadKDString("分录：","OpinionEdit_0","ssc-task-ext"));
        HashSet<Integer> seqindex = null;
        boolean iserror = false;
        //校验集合中，费用、科目不能重复
        for (DynamicObject dynamicObject : entryCol) {
            map = new HashMap<>();
            // The expense type id is preferred; when it is 0 the expense item id is used, so rows
            // with neither set all become "0" and count as duplicates of each other.
            long expense = dynamicObject.getLong("expensetype.id");
            if (expense == 0) {
                expense = dynamicObject.getLong("expenseitem.id");
            }
            String seq = String.valueOf(dynamicObject.get("seq"));
            map.put("name", String.valueOf(expense));
            map.put("seq", seq);
            list.add(map);
        }
        // For each row i, rows after it are scanned from the end so that removing index j leaves
        // the unscanned indexes valid, and removed duplicates are not reported again for a later
        // i. Example: names A,B,A,A with seq 1..4 gives, at i=0, a set holding 1, 3 and 4; the
        // list shrinks to A,B and the loop ends.
        for (int i = 0; i < list.size() - 1; i++) {
            errorMsg = new StringBuffer();
            seqindex = new HashSet<>();
            seqindex.add(Integer.valueOf(list.get(i).get("seq")));
            for (int j = list.size() - 1; j > i; j--) {
                String namehead = String.valueOf(list.get(j).get("name"));
                String nametail = String.valueOf(list.get(i).get("name"));
                if (namehead.equals(nametail)) {
                    errorMsg.append(list.get(i).get("name"));
                    seqindex.add(Integer.valueOf(list.get(j).get("seq")));
                    list.remove(j);
                    //获取报错的分录行
                    errorMsg.delete(0, errorMsg.length());
                    errorMsg.append(seqindex);
                }
            }
            //判断报错的分录集合是否大于零
            if (errorMsg.length() > 0) {
                error.append(errorMsg).append(ResManager.loadKDString("行相同","OpinionEdit_1","ssc-task-ext")).append("\n\r");
                iserror = true;
            }
        }
        // With no duplicates, including an empty or one-row collection, null is returned.
        if(iserror){
            return error.toString();
        }
        return null;
    }




    @KSMethod
    public static DynamicObject newDynamicObject( DynamicObjectCollection mainCollection){
        // Builds an empty object of the collection's item type; it is not added to the collection.
        return new DynamicObject(mainCollection.getDynamicObjectType());
    }

}
