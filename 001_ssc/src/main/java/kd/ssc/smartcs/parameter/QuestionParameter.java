/*
 * Holds every value a question request can carry as plain fields with a getter and setter each,
 * with no checks; a caller fills only the fields its operation uses and leaves the rest at their
 * defaults.
 */
package kd.ssc.smartcs.parameter;

import java.util.List;
import java.util.Map;

/**
 * Input for adding, updating or deleting a question with its answer, keyword, link card and attachments.
 */
public class QuestionParameter extends AbstractAIMetaParameter {

    /**
     * id, areaId, subjectId and qaId are boxed, so any of them not set reads back as null.
     */
    private Long id;

    private Long areaId;

    private Long subjectId;

    private Long qaId;

    private String keyword;

    private String answer;

    /**
     * Kept as given, not copied: the caller's list is the one the getter returns, and the same is
     * true of the attachments map and deleteIds.
     */
    private List<String> questions;

    /**
     * A primitive, so it reads false until set; linkName and linkAddress are separate fields and
     * nothing here ties them to this flag.
     */
    private boolean enableLinkCard;

    private String linkName;

    private String linkAddress;

    /**
     * Each Long key maps to its own list of strings; the map and its lists are stored by
     * reference.
     */
    private Map<Long, List<String>> attachments;

    private List<Long> deleteIds;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAreaId() {
        return areaId;
    }

    public void setAreaId(Long areaId) {
        this.areaId = areaId;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public Long getQaId() {
        return qaId;
    }

    public void setQaId(Long qaId) {
        this.qaId = qaId;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public List<String> getQuestions() {
        return questions;
    }

    public void setQuestions(List<String> questions) {
        this.questions = questions;
    }

    public boolean isEnableLinkCard() {
        return enableLinkCard;
    }

    public void setEnableLinkCard(boolean enableLinkCard) {
        this.enableLinkCard = enableLinkCard;
    }

    public String getLinkName() {
        return linkName;
    }

    public void setLinkName(String linkName) {
        this.linkName = linkName;
    }

    public String getLinkAddress() {
        return linkAddress;
    }

    public void setLinkAddress(String linkAddress) {
        this.linkAddress = linkAddress;
    }

    public Map<Long, List<String>> getAttachments() {
        return attachments;
    }

    public void setAttachments(Map<Long, List<String>> attachments) {
        this.attachments = attachments;
    }

    public List<Long> getDeleteIds() {
        return deleteIds;
    }

    public void setDeleteIds(List<Long> deleteIds) {
        this.deleteIds = deleteIds;
    }

}
