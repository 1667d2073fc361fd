/*
 * Serializable result bean that gathers what the credit board shows: headline counts and totals,
 * the shared-center choices, and chart and ranking payloads built from the other credit pojo
 * types. It holds no logic; each getter returns the stored value or reference as set, and
 * totalSubScore is the only object field that starts non-null.
 */
package kd.ssc.task.business.board.credit.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * 信用看板数据
 */
public class CreditBoardDataResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 当前用户有权限的共享中心（未指定共享中心时）
     */
    private List<SscCombobox> sscid;
    /**
     * 已完成任务数
     */
    private int completedTaskNum;
    /**
     * 信用扣分任务数
     */
    private int creditSubScoreTaskNum;
    /**
     * 信用扣分打分详情数
     */
    private int creditSubScoreDetail;
    /**
     * 信用扣分任务率（百分数）
     */
    private int percentOfScoreTaskNum;
    /**
     * 扣分合计
     */
    private BigDecimal totalSubScore = BigDecimal.ZERO;
    /**
     * 信用扣分Top10组织
     */
    private BarChart subScoreOrg;
    /**
     * 信用扣分走势
     */
    private MixedLineAndBar subScoreTendency;
    /**
     * 信用扣分原因分析
     */
    private NestedPies creditSubCauseAnalyze;
    /**
     * 员工扣分预警
     */
    private List<EmpoyeeCreditSubScore> empoyeeScoreWarn;
    /**
     * 组织平均扣分
     */
    private List<OrgAvgCredit> companyScoreWarn;
    /**
     * 扣分业务单据类型占比Top10
     */
    private NestedPies subScoreBillType;

    /**
     * Null unless filled; the field note ties it to requests with no chosen center.
     */
    public List<SscCombobox> getSscid() {
        return sscid;
    }

    public void setSscid(List<SscCombobox> sscid) {
        this.sscid = sscid;
    }

    public int getCompletedTaskNum() {
        return completedTaskNum;
    }

    /**
     * The int counts default to 0, so a result that was never filled reads as zero tasks, not as
     * missing.
     */
    public void setCompletedTaskNum(int completedTaskNum) {
        this.completedTaskNum = completedTaskNum;
    }

    public int getCreditSubScoreTaskNum() {
        return creditSubScoreTaskNum;
    }

    public void setCreditSubScoreTaskNum(int creditSubScoreTaskNum) {
        this.creditSubScoreTaskNum = creditSubScoreTaskNum;
    }

    public int getCreditSubScoreDetail() {
        return creditSubScoreDetail;
    }

    public void setCreditSubScoreDetail(int creditSubScoreDetail) {
        this.creditSubScoreDetail = creditSubScoreDetail;
    }

    public int getPercentOfScoreTaskNum() {
        return percentOfScoreTaskNum;
    }

    /**
     * Takes the rate as a whole-number percentage, so a share such as 3 of 40 tasks, 7.5, must
     * already be turned into an int before it is set.
     */
    public void setPercentOfScoreTaskNum(int percentOfScoreTaskNum) {
        this.percentOfScoreTaskNum = percentOfScoreTaskNum;
    }

    /**
     * Starts as BigDecimal.ZERO, so a board with no deductions shows 0 rather than null.
     */
    public BigDecimal getTotalSubScore() {
        return totalSubScore;
    }

    /**
     * Accepts null, which replaces the zero default.
     */
    public void setTotalSubScore(BigDecimal totalSubScore) {
        this.totalSubScore = totalSubScore;
    }

    /**
     * This and the other chart payloads stay null until set, so any renderer has to allow for them
     * being absent.
     */
    public BarChart getSubScoreOrg() {
        return subScoreOrg;
    }

    public void setSubScoreOrg(BarChart subScoreOrg) {
        this.subScoreOrg = subScoreOrg;
    }

    public MixedLineAndBar getSubScoreTendency() {
        return subScoreTendency;
    }

    public void setSubScoreTendency(MixedLineAndBar subScoreTendency) {
        this.subScoreTendency = subScoreTendency;
    }

    public NestedPies getCreditSubCauseAnalyze() {
        return creditSubCauseAnalyze;
    }

    public void setCreditSubCauseAnalyze(NestedPies creditSubCauseAnalyze) {
        this.creditSubCauseAnalyze = creditSubCauseAnalyze;
    }

    public List<EmpoyeeCreditSubScore> getEmpoyeeScoreWarn() {
        return empoyeeScoreWarn;
    }

    /**
     * Lists are stored by reference, so later changes to the passed list are visible through this
     * result.
     */
    public void setEmpoyeeScoreWarn(List<EmpoyeeCreditSubScore> empoyeeScoreWarn) {
        this.empoyeeScoreWarn = empoyeeScoreWarn;
    }

    public List<OrgAvgCredit> getCompanyScoreWarn() {
        return companyScoreWarn;
    }

    /**
     * Same as the employee list: the reference is kept as passed.
     */
    public void setCompanyScoreWarn(List<OrgAvgCredit> companyScoreWarn) {
        this.companyScoreWarn = companyScoreWarn;
    }

    public NestedPies getSubScoreBillType() {
        return subScoreBillType;
    }

    public void setSubScoreBillType(NestedPies subScoreBillType) {
        this.subScoreBillType = subScoreBillType;
    }
}
