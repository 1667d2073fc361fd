/*
 * Builds the display text for an AI approval result and lists the strongest affect factors of a
 * task. createPredictText returns an empty string when prediction failed. Otherwise it joins a
 * localized header, the schema and prediction suggestions chosen by which of them passed, and a
 * closing line with the risk level and the suggested result. getTop5AffectFactors loads the task's
 * approval result and parses its factors through AffectFactorParser. It returns up to five of
 * them, highest value first, as "field = name" strings under the key text.
 */
package kd.ssc.task.formplugin.smartApproval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.ssc.smartApproval.pojo.AIGeneralResult;
import kd.ssc.smartApproval.pojo.IDISchemaResult;
import kd.ssc.smartApproval.pojo.SmartApprovalPredictedResult;
import kd.ssc.task.formplugin.pojo.FactorInfo;

public class AIGeneralResultParser {

    public static String createPredictText(AIGeneralResult aiGeneralResult){
        if(!aiGeneralResult.predictSuccess()){
            return "";
        }
        IDISchemaResult schemaResult = aiGeneralResult.getSchemaResult();
        SmartApprovalPredictedResult predictResult = aiGeneralResult.getPredictResult();

        StringBuilder text = new StringBuilder();

        String head = ResManager.loadKDString("结合历史相似单据分析发现：\r\n\r\n", "AIGeneralResultParser_7", "ssc-task-formplugin");
        // The schema suggestion defaults to empty text when there is no schema result.
        String schemaSuggest = schemaResult != null ? schemaResult.getSuggestDetail(): "";
        String and =  ResManager.loadKDString("但是", "AIGeneralResultParser_3", "ssc-task-formplugin");

        // predictResult is read without a null check, so a successful prediction must carry a
        // predicted result.
        String predictSuggest = predictResult.getSuggestDetail();
        String end =     String.format(ResManager.loadKDString("本单据为%1$s单据，建议审批结果为：%2$s。", "AIGeneralResultParser_5", "ssc-task-formplugin"),
                aiGeneralResult.getAiRiskLevel().getText(),
                aiGeneralResult.getIsPassEnum().getText());
        // Schema text is used only when a schema result exists and succeeded; otherwise only the
        // prediction suggestion follows the header.
        if(schemaResult != null && aiGeneralResult.schemaSuccess()) {
            text.append(String.format(ResManager.loadKDString("基于AI机器学习+规则引擎+大数据挖掘技术，%s", "AIGeneralResultParser_2", "ssc-task-formplugin"), head));
            // If both pass, only the prediction text is shown. If the schema passes and the
            // prediction fails, the schema text is followed by "but" and the prediction. If only
            // the prediction passes, only the schema text is shown. If both fail, the schema text
            // is followed by "in addition" and the prediction.
            if(schemaResult.isPass() && predictResult.isPass()){
                text.append(predictSuggest);
            }else if(schemaResult.isPass() && !predictResult.isPass()){
                text.append(schemaSuggest)
                        .append(String.format(ResManager.loadKDString("但是%s", "AIGeneralResultParser_3", "ssc-task-formplugin"), predictSuggest));
            } else if(!schemaResult.isPass() && predictResult.isPass()){
                text.append(schemaSuggest);
            } else if(!schemaResult.isPass() && !predictResult.isPass()){
                text.append(schemaSuggest)
                        .append(String.format(ResManager.loadKDString("此外，%s", "AIGeneralResultParser_4", "ssc-task-formplugin"), predictSuggest));
            }
            text.append(end);
        } else {
            text.append(String.format(ResManager.loadKDString("基于AI机器学习+规则引擎+大数据挖掘技术，%s", "AIGeneralResultParser_2", "ssc-task-formplugin"), head));
            text.append(predictSuggest).append(end);
        }

        return text.toString();
    }
    public static Map<String,Object> getTop5AffectFactors(long taskId) {
        // The returned map holds only the text key.
        Map<String,Object> result = new HashMap<>(2);
        QFilter filter = new QFilter("taskid", "=", taskId);
        DynamicObject taskApprovalResult = BusinessDataServiceHelper.loadSingle("task_approval_result", new QFilter[]{filter});
        HashMap<String, FactorInfo> fieldName2Info = AffectFactorParser.parseAffectFactorInfo(taskApprovalResult);
        // Factors are sorted by value in descending order, so the limit keeps the five largest;
        // ties keep their order from the map's values.
        List<FactorInfo> factorInfoList = fieldName2Info.values().stream().sorted((FactorInfo e1,FactorInfo e2) -> e2.getValue().compareTo(e1.getValue())).limit(5).collect(Collectors.toList());;
        List<String> factorString = new ArrayList<>(factorInfoList.size());
        // The min with 5 repeats the limit above, so at most five entries are read, and an empty
        // factor map yields an empty list.
        for (int i = 0, size = Math.min(factorInfoList.size(), 5); i < size; i++) {
            FactorInfo factorInfo = factorInfoList.get(i);
            // For example, field amount and name high give "amount = high".
            String text = factorInfo.getField() + " = " + factorInfo.getName();
            factorString.add(text);
        }
        result.put("text",factorString);
        return result;
    }
}
