/*
 * Holds one response from the prediction model: whether the call succeeded, the pass verdict, the
 * failure probability, a suggestion text and four lists of strings. Setters store values as given
 * with no checks, so every field may be null. AIGeneralResult relies on getIsSuccess to decide
 * whether this prediction is used at all.
 */
package kd.ssc.smartApproval.pojo;

import java.math.BigDecimal;
import java.util.List;

import kd.ssc.smartApproval.enums.IsPassEnum;
import kd.ssc.smartApproval.enums.IsSuccessEnum;

/**
 * 调用模型返回的结果信息
 */
public class SmartApprovalPredictedResult {


    /**
     * 预测结果的状态
     */
    private IsSuccessEnum isSuccess;

    /**
     * 预测结果是否通过
     */
    private IsPassEnum isPass;

    /**
     * 审核不通过时:预测结果建议存在风险概率
     */
    private BigDecimal passFailProbability;

    /**
     * 建议详情:
     * 审核通过时:模型判断该笔单据通过概率<passProbability>,单据正常无需审批.
     * 审核不通过时:预测结果建议存在风险概率passFailProbability,建议进行审批.
     */
    private String suggestDetail;

    /**
     * 当前单据的起草人常用的recordtype
     */
    private List<String> operation;

    /**
     * 近30日起草人撤回中最多的breakrule
     */
    private List<String> withdrawal;

    /**
     * 近30日起草人打破最多的deductionback
     */
    private List<String> breakrule;

    /**
     * performance的特征信息
     */
    private List<String> similartask;


    public IsSuccessEnum getIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(IsSuccessEnum isSuccess) {
        // IsSuccessEnum.success is the only state that AIGeneralResult treats as a usable
        // prediction.
        this.isSuccess = isSuccess;
    }

    public IsPassEnum getIsPass() {
        return isPass;
    }

    public void setIsPass(IsPassEnum isPass) {
        this.isPass = isPass;
    }

    public BigDecimal getPassFailProbability() {
        return passFailProbability;
    }

    public void setPassFailProbability(BigDecimal passFailProbability) {
        this.passFailProbability = passFailProbability;
    }

    public String getSuggestDetail() {
        return suggestDetail;
    }

    public void setSuggestDetail(String suggestDetail) {
        this.suggestDetail = suggestDetail;
    }

    public List<String> getOperation() {
        return operation;
    }

    public void setOperation(List<String> operation) {
        // Lists are stored by reference, so changes the caller makes afterwards are visible
        // through the getters.
        this.operation = operation;
    }

    public List<String> getWithdrawal() {
        return withdrawal;
    }

    public void setWithdrawal(List<String> withdrawal) {
        this.withdrawal = withdrawal;
    }

    public List<String> getBreakrule() {
        return breakrule;
    }

    public void setBreakrule(List<String> breakrule) {
        this.breakrule = breakrule;
    }

    public List<String> getSimilartask() {
        return similartask;
    }

    public void setSimilartask(List<String> similartask) {
        this.similartask = similartask;
    }

    public boolean isPass(){
        // Returns false both for unPass and for a null verdict, so callers cannot tell an unknown
        // result from a rejection through this method; getIsPass keeps that difference.
        return isPass == IsPassEnum.pass;
    }


}
