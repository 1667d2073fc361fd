package kd.ssc.task.util;

import java.util.UUID;

/**
 * Random identifiers for record numbers and page ids.
 */
public class UUIDUtil {

    private UUIDUtil() {
    }

    /**
     * A random UUID of 32 hex characters, without dashes.
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The first 8 hex characters of a random UUID.
     */
    public static String generateShortUuid() {
        return generateUuid().substring(0, 8);
    }
}
