/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/** JSON through jackson. */
public class JSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String toString(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return json == null ? null : MAPPER.readValue(json, type);
    }

    public static <T> T cast(String json, Class<T> type, boolean ignoreUnknown) throws IOException {
        if (json == null) {
            return null;
        }
        return MAPPER.readValue(json, type);
    }
}
