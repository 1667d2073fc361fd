/*
 * Adds the area's id, qaId, name and number to the call outcome it extends, as plain fields with
 * getters and setters.
 */
package kd.ssc.smartcs.result;


/**
 * An added knowledge area as returned by the AI platform.
 */
public class AreaResult extends AbstractAIMetaResult {

    /**
     * Both ids are boxed, so a result whose values were never set returns null, not 0.
     */
    private Long id;

    private Long qaId;

    private String name;

    private String number;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getQaId() {
        return qaId;
    }

    public void setQaId(Long qaId) {
        this.qaId = qaId;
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
