/*
 * Loads enabled task_init_config rows sorted by id and indexes them by the id of their f7
 * reference, returning the whole row as the value.
 */
package kd.ssc.task.business.task;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaskInitWizardHelper {

    public static Map<String, DynamicObject> queryConfig() {
        DynamicObject[] configs = BusinessDataServiceHelper.load("task_init_config",
                "id,f7,operation",
                new QFilter("enable", QCP.equals, "1").toArray(), "id");

        // When several configs share one f7 id, minBy keeps the one with the smallest id. For
        // example, rows with ids 7 and 3 that both point at the same f7 leave only row 3 in the
        // map.
        return Arrays.stream(configs).collect(Collectors.toMap(
                k -> k.getDynamicObject("f7").getString("id"), v -> v,
                BinaryOperator.minBy(Comparator.comparingLong(a -> a.getLong("id")))));
    }
}
