/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL, CROSS
}
