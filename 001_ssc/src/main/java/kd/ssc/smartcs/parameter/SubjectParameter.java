/*
 * Carries a subject request as five plain fields with a getter and setter each; it checks nothing,
 * and the boxed ids read back as null when unset.
 */
package kd.ssc.smartcs.parameter;

import java.util.List;

/**
 * Input for adding, updating or deleting a knowledge subject (category) of an area.
 */
public class SubjectParameter extends AbstractAIMetaParameter {

    private Long id;

    private Long areaId;

    private String name;

    private String number;

    /**
     * Stored by reference, so edits the caller makes to the list after setDeleteIds are seen by
     * whoever reads it.
     */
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

    public List<Long> getDeleteIds() {
        return deleteIds;
    }

    public void setDeleteIds(List<Long> deleteIds) {
        this.deleteIds = deleteIds;
    }

}
