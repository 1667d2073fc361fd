/*
 * Holds one keyword record as a plain bean extending AbstractAIMetaResult: the keyword's own id,
 * its group id, qaId and the raw keyword string, all set and read through unchecked accessors.
 */
package kd.ssc.smartcs.result;

public class KeywordResult extends AbstractAIMetaResult{

    /**
     *   关键词ID
     */
    private Long id;

    /**
     *   组ID
     */
    private Long faqQuestionGroupId;

    private Long qaId;

    /**
     *  原始关键词 字符串
     */
    private String keyword;

    public Long getId() {
        return id;
    }

    public Long getFaqQuestionGroupId() {
        return faqQuestionGroupId;
    }

    public Long getQaId() {
        return qaId;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setFaqQuestionGroupId(Long faqQuestionGroupId) {
        this.faqQuestionGroupId = faqQuestionGroupId;
    }

    public void setQaId(Long qaId) {
        this.qaId = qaId;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public String toString() {
        // Only keyword is wrapped in single quotes, so a null keyword prints as 'null' and an
        // empty one as '', while the ids print bare.
        return "KeywordResult{" +
                "id=" + id +
                ", faqQuestionGroupId=" + faqQuestionGroupId +
                ", qaId=" + qaId +
                ", keyword='" + keyword + '\'' +
                '}';
    }
}
