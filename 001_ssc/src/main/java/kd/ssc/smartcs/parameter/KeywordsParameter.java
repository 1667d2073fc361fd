/*
 * Holds the question id and keyword text as two plain fields; neither is a primitive, so each
 * stays null until it is set.
 */
package kd.ssc.smartcs.parameter;


/**
 * Input for adding a keyword to a question.
 */
public class KeywordsParameter extends AbstractAIMetaParameter {

    private Long qaId;

    private String keyword;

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

}
