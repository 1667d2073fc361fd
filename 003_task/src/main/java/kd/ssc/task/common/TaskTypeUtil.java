/*
 * Loads task type records from task_tasktype and turns them into dropdown items or id lists, and
 * checks whether one task type is flagged as a quality check type. The two list methods share one
 * private loader that reads only id and name. The loader applies nothing but the caller's filters,
 * so any quality restriction must come in those filters.
 */
package kd.ssc.task.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 作业类型相关util
 * 
 *
 */
public class TaskTypeUtil {

    /**
     * 获取质检作业类型。
     * 
     * @param filters
     *            <br /> 过滤条件
     * @return List< ComboItem > <br />
     *         返回ComboItem形式的作业类型列表
     */
    public static List< ComboItem > getQualityTaskTypeList(QFilter[] filters) {
        List< ComboItem > cbList = new ArrayList< ComboItem >(10);
        DynamicObject[] taskTypes = getQualityTaskType(filters);
        // A null or empty load result yields an empty list, never null.
        if (taskTypes == null || taskTypes.length == 0) {
            return cbList;
        }
        for (DynamicObject taskRow : taskTypes) {
            String caption = taskRow.getString("name");// 作业类型名称
            String value = taskRow.getString("id");// 作业类型id
            // Each item shows the type name and carries its id as a string value.
            cbList.add(new ComboItem(new LocaleString(caption), value));
        }
        return cbList;
    }

    /**
     * 获取作业类型id。
     * 
     * @param filters
     *            <br /> 过滤条件
     * @return List< String > <br />
     *         作业类型id列表
     */
    public static List< String > getTaskTypeIds(QFilter[] filters) {
        List< String > resultlist = new ArrayList< String >(10);
        DynamicObject[] taskTypes = getQualityTaskType(filters);
        if (taskTypes == null || taskTypes.length == 0) {
            return resultlist;
        }
        for (DynamicObject taskRow : taskTypes) {
            String id = taskRow.getString("id");// 作业类型id
            resultlist.add(id);
        }
        return resultlist;
    }

    /**
     * 获取质检作业类型。
     * 
     * @param filters
     *            <br /> 过滤条件
     * @return DynamicObject[] <br />
     *         质检作业类型集合
     */
    private static DynamicObject[] getQualityTaskType(QFilter[] filters) {
        // 加载数据
        String selectFields = "id, name";// 作业类型id,作业类型名称
        DynamicObject[] rowObs = BusinessDataServiceHelper.load("task_tasktype", selectFields, filters);
        return rowObs;
    }

    /**
     * 判断作业类型是否是质检任务类型
     * 
     * @param id
     *            <br /> 作业类型id
     */
    public static boolean isQualityCheckTaskType(Object id) {
        // Null and the empty string count as not quality. Any other id is turned into text and
        // parsed as a long, so a non-numeric id throws NumberFormatException.
        if (id == null || id.equals("")) {
            return false;
        }

        QFilter filterId = new QFilter("id", "=", Long.valueOf(id + ""));
        QFilter filterJudge = new QFilter("qualityjudge", "=", "1");
        ORM orm = ORM.create();
        // Only an existence check is run: the result is true when a type with this id has
        // qualityjudge "1".
        if (orm.exists("task_tasktype", new QFilter[] {filterId, filterJudge})) {
            return true;
        }

        return false;
    }

}
