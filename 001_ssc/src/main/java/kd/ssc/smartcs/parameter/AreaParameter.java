/*
 * Carries the values of a knowledge-area request as plain fields with a getter and setter each,
 * and checks none of them; whatever reads it decides which fields an add, update or delete needs.
 */
package kd.ssc.smartcs.parameter;

import java.util.List;
import java.util.Map;

/**
 * Input for adding, updating or deleting a knowledge area on the AI platform.
 */
public class AreaParameter extends AbstractAIMetaParameter {

    /**
     * Boxed, so an id that was never set reads back as null rather than 0.
     */
    private Long id;

    private Long skillId;

    private String name;

    private String number;

    private String description;

    /**
     * The setter keeps the map it is given rather than a copy, so later changes by the caller show
     * through the getter; the same holds for useRole and deleteIds.
     */
    private Map<Long, String> useScc;

    private Map<String, String> useRole;

    private List<Long> deleteIds;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<Long, String> getUseScc() {
        return useScc;
    }

    public void setUseScc(Map<Long, String> useScc) {
        this.useScc = useScc;
    }

    public Map<String, String> getUseRole() {
        return useRole;
    }

    public void setUseRole(Map<String, String> useRole) {
        this.useRole = useRole;
    }

    public List<Long> getDeleteIds() {
        return deleteIds;
    }

    public void setDeleteIds(List<Long> deleteIds) {
        this.deleteIds = deleteIds;
    }

}
