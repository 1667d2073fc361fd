/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.filter;

/**
 * The compare types the stand-in's filter rows understand. Ids are the stand-in's own: the
 * operator itself for plain comparisons, a word for date ranges. Group 1: plain comparisons,
 * 2: null checks, 3: date ranges relative to today.
 */
public enum CompareTypeEnum {
    EQUAL("=", 1, "="), NOTEQUAL("<>", 1, "<>"), GREATER(">", 1, ">"), GREATEROREQUAL(">=", 1, ">="),
    LESS("<", 1, "<"), LESSOREQUAL("<=", 1, "<="), IN("in", 1, "in"), NOTIN("not in", 1, "not in"),
    LIKE("like", 1, "like"), NOTLIKE("not like", 1, "not like"), ISNULL("is null", 2, "is null"),
    ISNOTNULL("is not null", 2, "is not null"), TODAY("today", 3, null), THISMONTH("thismonth", 3, null),
    THISYEAR("thisyear", 3, null);

    private final String id;
    private final int groupId;
    private final String operator;

    CompareTypeEnum(String id, int groupId, String operator) {
        this.id = id;
        this.groupId = groupId;
        this.operator = operator;
    }

    public String getId() {
        return id;
    }

    public int getGroupId() {
        return groupId;
    }

    /** The QFilter operator; null for date ranges. */
    public String getOperator() {
        return operator;
    }

    public static CompareTypeEnum fromId(String id) {
        for (CompareTypeEnum c : values()) {
            if (c.id.equalsIgnoreCase(String.valueOf(id).trim())) {
                return c;
            }
        }
        throw new IllegalArgumentException("compare type not known to the stand-in: " + id);
    }
}
