/*
 * Reports metrics for the approval prediction model. The total count is the number of prediction
 * results whose predict time lies strictly inside the run window. It then loads the two newest
 * models numbered "unpass" and reports the newest model's accuracy as a percentage and its
 * training size. When an older model exists, it also reports the change in accuracy between the
 * two. If no model is found, the result is returned before any data list is set.
 */
package kd.ssc.task.service.fatvs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SmartApprovalHelper4FATVSService implements ISkillRunnable {

    @Override
    public SkillRunResult pullData(SkillRunContext skillRunContext) {
        // Both bounds are exclusive, so a result predicted exactly at the start or end time is not
        // counted.
        QFilter dateFilter = new QFilter("predicttime", ">", skillRunContext.getStartTime())
                .and(new QFilter("predicttime", "<", skillRunContext.getEndTime()));
        DynamicObjectCollection allResults = QueryServiceHelper.query("task_approval_result",
                "predictsuccess", dateFilter.toArray());
        SkillRunResult res = skillRunContext.getSkillResult();
        res.setTotalCount(allResults.size());
        res.setFailCount(0);
        res.setDate(skillRunContext.getStartTime());

        // The models are sorted by createtime descending and limited to two rows, so index 0 is
        // the newest and index 1 the one before it.
        DynamicObject[] top2ModelInfo = BusinessDataServiceHelper.load(
                "task_algri_mode",
                "name,accuracy,trainsize,createtime,newrecommend_tag,influentity.influencefactor,influentity.factorinflurate",
                new QFilter("number", "=", "unpass").toArray(),
                "createtime desc", 2);
        // Returning here skips setData, so the result keeps whatever data the context's result
        // already had.
        if (top2ModelInfo.length == 0) {
            return res;
        }

        List<Map<String, String>> indexList = new ArrayList<>(3);
        res.setData(indexList);
        DynamicObject current = top2ModelInfo[0];
        // Accuracy is stored as a fraction; for example, 0.8765 times 100 gives "87.65%" at two
        // decimal places.
        BigDecimal accuracy = current.getBigDecimal("accuracy").multiply(new BigDecimal(100))
                .setScale(2, RoundingMode.HALF_UP);
        Map<String, String> accuracyMap = new HashMap<>();
        accuracyMap.put("number", "yszql");
        accuracyMap.put("name", ResManager.loadKDString("预审准确率", "SmartApprovalHelper4FATVSService_0", "ssc-task-formplugin"));
        accuracyMap.put("value", accuracy.toString() + '%');
        accuracyMap.put("valueType", "1");
        indexList.add(accuracyMap);

        Map<String, String> trainCountMap = new HashMap<>();
        trainCountMap.put("number", "ddxll");
        trainCountMap.put("name", ResManager.loadKDString("迭代训练量", "SmartApprovalHelper4FATVSService_1", "ssc-task-formplugin"));
        // The training size is reported as a plain number, which is why valueType is "0" instead
        // of the "1" used for percentage entries.
        trainCountMap.put("value", current.getBigDecimal("trainsize").toString());
        trainCountMap.put("valueType", "0");
        indexList.add(trainCountMap);

        if (top2ModelInfo.length == 2) {
            DynamicObject last = top2ModelInfo[1];
            // Example: 0.8765 − 0.8512 = 0.0253, times 100 gives 2.53, which rounds HALF_UP to one
            // place as 2.5.
            BigDecimal compareValue = current.getBigDecimal("accuracy")
                    .subtract(last.getBigDecimal("accuracy")).multiply(new BigDecimal(100))
                    .setScale(1, RoundingMode.HALF_UP);
            // Zero and gains get an explicit plus sign, such as "+2.5%" or "+0.0%"; declines keep
            // their own minus sign, such as "-1.2%".
            String valueStr = compareValue.compareTo(BigDecimal.ZERO) >= 0 ?
                    "+" + compareValue + "%" :
                    compareValue + "%";
            Map<String, String> accuracyRatioMap = new HashMap<>();
            accuracyRatioMap.put("number", "yszqlts");
            accuracyRatioMap.put("name", ResManager.loadKDString(
                    "预审准确率提升", "SmartApprovalHelper4FATVSService_2", "ssc-task-formplugin"));
            accuracyRatioMap.put("value", valueStr);
            accuracyRatioMap.put("valueType", "1");
            indexList.add(accuracyRatioMap);
        }
        return res;
    }
}
