package kd.ssc.smartcs.result;


/**
 * An added or updated question as returned by the AI platform.
 */
public class QuestionResult extends AbstractAIMetaResult {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
