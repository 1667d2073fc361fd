package kd.ssc.smartcs.parameter;

import java.util.List;

/**
 * Input for adding (name is the guide text), listing or deleting the leading words of a skill.
 */
public class LeadingWordsParameter extends AbstractAIMetaParameter {

    private Long skillId;

    private String name;

    private List<Long> deleteIds;

    public Long getSkillId() {
        return skillId;
    }

    public void setSkillId(Long skillId) {
        this.skillId = skillId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Long> getDeleteIds() {
        return deleteIds;
    }

    public void setDeleteIds(List<Long> deleteIds) {
        this.deleteIds = deleteIds;
    }

}
