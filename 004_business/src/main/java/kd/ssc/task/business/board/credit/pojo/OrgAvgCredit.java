/*
 * Serializable row bean for the organisation ranking in CreditBoardDataResult.companyScoreWarn,
 * holding rank, organisation name and an integer average.
 */
package kd.ssc.task.business.board.credit.pojo;

import java.io.Serializable;

/**
 * 组织平均扣分（信用分）
 */
public class OrgAvgCredit implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 排名
     */
    private int rank;
    /**
     * 组织名称
     */
    private String company;
    /**
     * 平均信用分
     */
    private int avgScore;

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public int getAvgScore() {
        return avgScore;
    }

    /**
     * The average is an int, so a value such as 87.6 must be turned into an int before it is set.
     */
    public void setAvgScore(int avgScore) {
        this.avgScore = avgScore;
    }
}
