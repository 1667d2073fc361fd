/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.orm;

public class ORMHint {
    public enum JoinHint {
        INNER, LEFT, RIGHT, FULL
    }
}
