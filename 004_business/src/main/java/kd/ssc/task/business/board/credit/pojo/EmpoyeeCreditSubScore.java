/*
 * Serializable row bean for the employee warning list held by CreditBoardDataResult; it has no
 * logic beyond accessors.
 */
package kd.ssc.task.business.board.credit.pojo;

import java.io.Serializable;

/**
 * 员工扣分预警
 */
public class EmpoyeeCreditSubScore implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 排名
     */
    private int rank;
    /**
     * 员工编码
     */
    private String number;
    /**
     * 员工名称
     */
    private String name;
    /**
     * 所属组织
     */
    private String company;
    /**
     * 扣分合计
     */
    private Integer totalSubScore;

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    /**
     * Unlike rank, the total is a boxed Integer, so it is null until set, and unboxing it into an
     * int then throws NullPointerException.
     */
    public Integer getTotalSubScore() {
        return totalSubScore;
    }

    public void setTotalSubScore(Integer totalSubScore) {
        this.totalSubScore = totalSubScore;
    }
}
