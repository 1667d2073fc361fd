/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.util;

public class FileUtils {
    /** Removes characters that would let a path escape its folder or break a file name. */
    public static String cleanString(String path) {
        if (path == null) {
            return null;
        }
        String s = path.replace("\0", "");
        while (s.contains("..")) {
            s = s.replace("..", "");
        }
        return s;
    }
}
