/*
 * Extends the call outcome with the skill's id, name and number as plain fields; none is checked,
 * and the boxed id stays null until it is set.
 */
package kd.ssc.smartcs.result;


/**
 * An added skill as returned by the AI platform.
 */
public class SkillResult extends AbstractAIMetaResult {

    private Long id;

    private String name;

    private String number;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

}
