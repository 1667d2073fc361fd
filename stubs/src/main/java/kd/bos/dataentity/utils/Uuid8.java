/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid8 {
    private static final char[] CHARS = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /** Eight characters from a random UUID. */
    public static String generateShortUuid() {
        String hex = UUID.randomUUID().toString().replace("-", "");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            int v = Integer.parseInt(hex.substring(i * 4, i * 4 + 4), 16);
            b.append(CHARS[v % CHARS.length]);
        }
        return b.toString();
    }
}
