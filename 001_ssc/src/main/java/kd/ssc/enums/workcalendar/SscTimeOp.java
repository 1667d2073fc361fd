/*
 * Lists leave and overtime operations and their cancellations. Each operation is linked to the
 * SscTimeType it affects, so getTimeType gives that type's code.
 */
package kd.ssc.enums.workcalendar;

public enum SscTimeOp {
    /**
     * Both leave operations map to OFFTIME and both overtime operations map to OVERTIME; none map
     * to WORKTIME.
     */
    ASKFORLEAVE("1",SscTimeType.OFFTIME),
    CANCLELEAVE("2",SscTimeType.OFFTIME),
    OVERTIME("3",SscTimeType.OVERTIME),
    CANCLEOVERTIME("4",SscTimeType.OVERTIME);

    private String value;

    private SscTimeType timeType;

    SscTimeOp(String value,SscTimeType valueType) {
        this.value = value;
        this.timeType = valueType;
    }

    public String getValue() {
        return this.value;
    }

    public static SscTimeOp getSscTimeOp(String value) {
        for(SscTimeOp prop: SscTimeOp.values()) {
            if(prop.value.equals(value)) {
                return prop;
            }
        }
        return null;
    }

    public String getTimeType(){
        // Returns the linked type's code, e.g. CANCLEOVERTIME gives "3".
        return this.timeType==null?null:this.timeType.getValue();
    }
}
