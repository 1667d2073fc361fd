/*
 * Carries one guide text record, with its id and the skillId it belongs to, as a bean extending
 * AbstractAIMetaResult whose setters store values without checks.
 */
package kd.ssc.smartcs.result;

public class LeadingWordsResult extends AbstractAIMetaResult{

    private Long id;

    private Long skillId;

    /**
     *  导语内容
     */
    private String guide;

    public Long getId() {
        return id;
    }

    public Long getSkillId() {
        return skillId;
    }

    public String getGuide() {
        return guide;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSkillId(Long skillId) {
        this.skillId = skillId;
    }

    public void setGuide(String guide) {
        this.guide = guide;
    }

    @Override
    public String toString() {
        // Only guide is quoted; an unset id or skillId prints as null.
        return "LeadingWordsResult{" +
                "id=" + id +
                ", skillId=" + skillId +
                ", guide='" + guide + '\'' +
                '}';
    }
}
