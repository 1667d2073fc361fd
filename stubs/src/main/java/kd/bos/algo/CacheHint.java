/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.algo;

public class CacheHint {
    private static final CacheHint DEFAULT = new CacheHint();

    public static CacheHint getDefault() {
        return DEFAULT;
    }
}
