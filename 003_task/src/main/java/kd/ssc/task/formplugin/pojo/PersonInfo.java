/*
 * Plain mutable bean for one team member in the work calendar; its setters do no checks, so a null
 * uid or name is kept as it is.
 */
package kd.ssc.task.formplugin.pojo;

/**
 * 工作日历中班组的一名成员：用户id、姓名、（已脱敏的）手机号和当天是否上班。
 * 上班状态默认为 false，只有算出了状态的成员才会被改写。
 */
public class PersonInfo {

    /**
     * Boxed, so an unset id is null rather than 0.
     */
    private Long uid;
    private String userName;
    private String phone;
    private boolean workStatus;

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean getWorkStatus() {
        return workStatus;
    }

    public void setWorkStatus(boolean workStatus) {
        this.workStatus = workStatus;
    }
}
