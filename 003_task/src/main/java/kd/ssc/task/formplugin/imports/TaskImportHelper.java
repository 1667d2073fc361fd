/*
 * Static helpers for task-bill import plugins. invalidSsc4PerBill drops imported bills whose
 * shared-center number differs from a target and logs each dropped bill as a failure;
 * detectSscField picks, from the first bill only, the field that holds the center.
 * checkUniqueForFieldInFile keeps the values already seen for a field in a HashSet stored as a
 * custom parameter on the plugin view's show parameter. Because that set persists across calls for
 * the same view, any later row repeating a value is cancelled.
 */
package kd.ssc.task.formplugin.imports;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TaskImportHelper {

    private static final Log log = LogFactory.getLog(TaskImportHelper.class);

    // 共享中心id
    public static final String SSC_ID = "sscId";
    // 共享中心编号
    public static final String SSC_NUMBER = "sscNumber";

    /**
     * These keys are read from the source form's show parameter by TaskImportOperation to override
     * the bill form id and name.
     */
    public static final String BILL_FORM_ID = "billFormId";
    public static final String BILL_FORM_NAME = "billFormName";


    /**
     * 移除共享中心编号不匹配的单据
     *
     * @param billdatas 待处理的数据
     * @param logger    导入日志
     * @param sscNumber 要保留的共享中心编号
     */
    public static void invalidSsc4PerBill(final List<ImportBillData> billdatas, final ImportLogger logger, final String sscNumber) {
        // An empty list returns early, which also keeps detectSscField from calling get(0) on it.
        if (billdatas.isEmpty()) {
            return;
        }
        // The field is detected once, from the first bill, and applied to every bill. A
        // KDBizException from detection is outside the try and propagates to the caller.
        String sscField = detectSscField(billdatas);
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            ImportBillData bill = it.next();
            // Empty bills are neither checked nor removed.
            if (!bill.isEmpty()) {
                try {
                    String curSscId = bill.getData().getJSONObject(sscField).getString("number");
                    // A missing number yields null and counts as a mismatch. For example, with
                    // target "S01" and a row holding "S02", the row is logged with both codes,
                    // removed through the iterator and counted as a failure.
                    if (!sscNumber.equals(curSscId)) {
                        logger.log(bill.getStartIndex(), String.format(ResManager.loadKDString("共享中心编码不匹配，目标编码为%1$s，当前行编码为%2$s", "TaskImportHelper_0", "ssc-task-formplugin", new Object[0]), sscNumber, curSscId));
                        it.remove();
                        logger.fail();
                    }
                } catch (Throwable e) {
                    log.error(e);
                    logger.log(bill.getStartIndex(), ResManager.loadKDString("共享中心校验出现异常,请查看日志分析", "TaskImportHelper_1", "ssc-task-formplugin", new Object[0]));
                    it.remove();
                    logger.fail();
                }
            }
        }
    }

    /**
     * Field priority is ssccenter, then orgfield, then createorg, and the first one present in the
     * first bill wins; if none is present it throws.
     */
    private static String detectSscField(final List<ImportBillData> billdatas) {
        List<String> fieldNames = Arrays.asList("ssccenter", "orgfield", "createorg");
        JSONObject first = billdatas.get(0).getData();
        for (String fieldName : fieldNames) {
            if (first.containsKey(fieldName)) {
                return fieldName;
            }
        }
        throw new KDBizException(ResManager.loadKDString("无法找到共享中心，请检查引入数据和模板", "TaskImportHelper_2", "ssc-task-formplugin", new Object[0]));

    }

    /**
     * 检查字段是否在引入文件中唯一
     */
    public static void checkUniqueForFieldInFile(AbstractFormPlugin plugin, String field, String name, String value, BeforeImportDataEventArgs eventArgs) {
        // A null field, value or event argument makes the check a no-op.
        if (field == null || value == null || eventArgs == null) {
            return;
        }

        // The first call for a field creates the set holding the value, so the first occurrence is
        // never cancelled.
        Object valueSetObj = plugin.getView().getFormShowParameter().getCustomParam(field);
        if (valueSetObj == null) {
            HashSet<String> valueSet = new HashSet();
            valueSet.add(value);
            plugin.getView().getFormShowParameter().setCustomParam(field, valueSet);
            return;
        }
        HashSet<String> valueSet = (HashSet<String>) valueSetObj;
        // For example, for value "T1", the first row adds it and the second row is cancelled with
        // row index 0 and a message in which the value fills %1$s and the name fills %2$s.
        if (valueSet.contains(value)) {
            eventArgs.setCancel(true);
            eventArgs.addCancelMessage(0, -1,
                    String.format(ResManager.loadKDString("%1$s：%2$s在引入文件中重复出现"
                    , "TaskImportHelper_3"
                    , "ssc-task-formplugin"
                    , new Object[0]), value, name != null ? name : ""));
        } else {
            valueSet.add(value);
        }
    }

    /**
     * 检查字段是否在引入文件中唯一
     */
    public static void checkUniqueForFieldInFile(AbstractFormPlugin plugin, String field, String value, BeforeImportDataEventArgs eventArgs) {
        // Delegates with a null name, which the message renders as an empty string.
        TaskImportHelper.checkUniqueForFieldInFile(
                plugin, field, null, value, eventArgs);
    }
}
