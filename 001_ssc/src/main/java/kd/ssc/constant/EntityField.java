package kd.ssc.constant;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Builds the comma separated select lists passed to the query services.
 */
public class EntityField {

    private EntityField() {
    }

    /**
     * Joins the given field keys with commas, skipping null or blank keys. A key may itself be an
     * earlier select list, so lists can be extended.
     */
    public static String buildSelectField(String... fields) {
        if (fields == null) {
            return "";
        }
        return Arrays.stream(fields).filter(Objects::nonNull).map(String::trim).filter(f -> !f.isEmpty())
                .collect(Collectors.joining(","));
    }
}
