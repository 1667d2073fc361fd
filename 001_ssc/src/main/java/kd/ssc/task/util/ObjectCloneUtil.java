package kd.ssc.task.util;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Defensive copies for getters and setters, so a caller never shares a mutable value (a date,
 * an array, a collection or a map) with the object that holds it.
 */
public class ObjectCloneUtil {

    private ObjectCloneUtil() {
    }

    /**
     * A deep copy of the value: dates (and timestamps) are cloned, arrays and other serializable
     * values are copied through serialization. Null stays null; a value that cannot be copied is
     * returned as it is.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cloneObject(T obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Date) {
            return (T) ((Date) obj).clone();
        }
        if (obj instanceof Serializable) {
            return (T) SerializationUtils.clone((Serializable) obj);
        }
        return obj;
    }
}
