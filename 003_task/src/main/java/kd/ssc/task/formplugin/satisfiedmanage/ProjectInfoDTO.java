/*
 * Serializable bean that holds one survey project as it comes back from the survey service, with
 * no logic beyond getters, setters and toString. SatisfiedQCopyPlugin fills it by mapping the
 * "data" object of a copy response with fastjson's toJavaObject, then hands it to
 * SatisfiedRequestUtil.createProject to fill a new local question record. The bean mapping fills
 * properties through the setters, so renaming a setter can change which JSON key a field receives.
 */
package kd.ssc.task.formplugin.satisfiedmanage;

import java.io.Serializable;
import java.util.List;

public class ProjectInfoDTO implements Serializable {

    /**
     * Fixed at 1, so serialized instances stay readable after fields are added, unless this number
     * is changed.
     */
    private final static long serialVersionUID = 1L;
    private String uid;//项目ID
    private String survey_id;//问卷id
    private String survey_name;//问卷名称
    /**
     * A primitive int, so it reads 0 when the JSON has no status key; 0 cannot be told apart from
     * a real status 0.
     */
    private int status;//问卷状态
    /**
     * Also a primitive, so a missing answer count becomes 0.
     */
    private int fcount;//答卷数
    /**
     * Stays null when the JSON carries no list, so callers must check before iterating.
     */
    private List<String> deliver_types;//投放方式
    private String preview_link;//预览地址
    private String edit_link;//编辑地址
    private String response_link;//问卷作答地址
    private String customAttr;//预留字段
    /**
     * All four time fields are kept as raw strings and are never parsed here, so any format check
     * falls to the reader.
     */
    private String begin_time;//生效开始时间
    private String end_time;//生效结束时间
    private String createDT;//创建时间
    private String updateDT;//更新时间

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }


    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getFcount() {
        return fcount;
    }

    public void setFcount(int fcount) {
        this.fcount = fcount;
    }

    public List<String> getDeliver_types() {
        return deliver_types;
    }

    public void setDeliver_types(List<String> deliver_types) {
        this.deliver_types = deliver_types;
    }

    public String getPreview_link() {
        return preview_link;
    }

    public void setPreview_link(String preview_link) {
        this.preview_link = preview_link;
    }

    public String getEdit_link() {
        return edit_link;
    }

    public void setEdit_link(String edit_link) {
        this.edit_link = edit_link;
    }

    public String getResponse_link() {
        return response_link;
    }

    public void setResponse_link(String response_link) {
        this.response_link = response_link;
    }

    public String getCustomAttr() {
        return customAttr;
    }

    public void setCustomAttr(String customAttr) {
        this.customAttr = customAttr;
    }

    public String getBegin_time() {
        return begin_time;
    }

    public void setBegin_time(String begin_time) {
        this.begin_time = begin_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getCreateDT() {
        return createDT;
    }

    public void setCreateDT(String createDT) {
        this.createDT = createDT;
    }

    public String getUpdateDT() {
        return updateDT;
    }

    public void setUpdateDT(String updateDT) {
        this.updateDT = updateDT;
    }

    public String getSurvey_id() {
        return survey_id;
    }

    public void setSurvey_id(String survey_id) {
        this.survey_id = survey_id;
    }

    public String getSurvey_name() {
        return survey_name;
    }

    public void setSurvey_name(String survey_name) {
        this.survey_name = survey_name;
    }

    @Override
    public String toString() {
        // String fields are shown in single quotes and numbers and the list without them; a null
        // field prints as null, for example uid='null'.
        return "ProjectInfoDTO{" +
                "uid='" + uid + '\'' +
                ", survey_id='" + survey_id + '\'' +
                ", survey_name='" + survey_name + '\'' +
                ", status=" + status +
                ", fcount=" + fcount +
                ", deliver_types=" + deliver_types +
                ", preview_link='" + preview_link + '\'' +
                ", edit_link='" + edit_link + '\'' +
                ", response_link='" + response_link + '\'' +
                ", customAttr='" + customAttr + '\'' +
                ", begin_time='" + begin_time + '\'' +
                ", end_time='" + end_time + '\'' +
                ", createDT='" + createDT + '\'' +
                ", updateDT='" + updateDT + '\'' +
                '}';
    }
}
