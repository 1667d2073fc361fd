/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.algo;

/** A scope for data sets; closing it releases nothing here since rows live on the heap. */
public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
