/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.algo.util;

public class Tuple2<A, B> {
    public A t1;
    public B t2;

    public Tuple2(A t1, B t2) {
        this.t1 = t1;
        this.t2 = t2;
    }

    @Override
    public String toString() {
        return "(" + t1 + ", " + t2 + ")";
    }
}
