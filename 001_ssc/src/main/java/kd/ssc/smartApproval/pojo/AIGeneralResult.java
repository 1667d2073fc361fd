/*
 * Combines a task's rule-check result with the model's prediction into one pass verdict and risk
 * level. The constructor stores both inputs and calls generate at once, so the verdict is fixed
 * for the life of the object. Either input may be null: predictSuccess and schemaSuccess turn a
 * null or failed input into false before generate picks which source to trust. When both fail,
 * isPassEnum and aiRiskLevel stay null and isPass returns null.
 */
package kd.ssc.smartApproval.pojo;

import kd.ssc.smartApproval.enums.AIRiskLevel;
import kd.ssc.smartApproval.enums.IsPassEnum;
import kd.ssc.smartApproval.enums.IsSuccessEnum;

/**
 * 综合校验和预测结果； 这里对结果作最终的计算和确定。
 */
public class AIGeneralResult {

    private final long taskId;
    private final IDISchemaResult schemaResult;
    private final SmartApprovalPredictedResult predictResult;

    private IsPassEnum isPassEnum;
    private AIRiskLevel aiRiskLevel;

    public AIGeneralResult(long taskId, IDISchemaResult schemaResult, SmartApprovalPredictedResult predictedResult) {
        this.taskId = taskId;
        this.schemaResult = schemaResult;
        this.predictResult = predictedResult;
        // generate must run after the three fields are assigned because it reads them; nothing
        // recomputes the result later.
        this.generate();
    }

    /**
     * 综合计算结果
     * 1. 规则和预测均成功： 两者都通过才算通过；
     * 2. 仅预测成功： 采用预测结果；
     * 3. 仅规则成功： 采用规则结果，不计算风险等级；
     * 4. 都失败： 结果为null。
     */
    private void generate() {
        if(schemaSuccess() && predictSuccess()) {
            // Both sources must say pass: for example, a passing rule result with an unPass
            // prediction gives unPass.
            isPassEnum = schemaResult.isPass() && predictResult.isPass() ? IsPassEnum.pass : IsPassEnum.unPass;
            aiRiskLevel = AIRiskLevel.getAIRiskLevel(predictResult.getIsPass(), schemaResult.isPass());
        } else if(predictSuccess()) {
            isPassEnum = predictResult.getIsPass();
            aiRiskLevel = AIRiskLevel.getAIRiskLevel(isPassEnum, null);
        } else if(schemaSuccess()) {
            // 且未预测成功； 采用规则预测结果；
            isPassEnum = schemaResult.getSchemaPass();
            aiRiskLevel = null ;
        }
    }

    public IDISchemaResult getSchemaResult() {
        return schemaResult;
    }

    public SmartApprovalPredictedResult getPredictResult() {
        return predictResult;
    }

    public IsPassEnum getIsPassEnum() {
        return isPassEnum;
    }

    public AIRiskLevel getAiRiskLevel() {
        return aiRiskLevel;
    }

    public long getTaskId() {
        return this.taskId;
    }

    /**
     * 预测是否成功
     * @return boolean
     */
    public boolean predictSuccess(){
        return predictResult != null && predictResult.getIsSuccess() == IsSuccessEnum.success;
    }

    /**
     * 规则返回是否成功
     * @return boolean
     */
    public boolean schemaSuccess(){
        return schemaResult != null && schemaResult.isSchemaSuccess();
    }

    /**
     * 综合预测结果
     * @return 综合预测结果
     */
    public Boolean isPass(){
        return isPassEnum == null ? null : (isPassEnum == IsPassEnum.pass) ;
    }

}
