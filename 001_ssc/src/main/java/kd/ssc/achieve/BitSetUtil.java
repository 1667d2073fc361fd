package kd.ssc.achieve;

import java.util.BitSet;
import java.util.Set;

/**
 * Stores a set of time points of one day ("HH:mm") as a bit set, one bit per minute of the day,
 * written as the comma separated indexes of the set bits, e.g. "540,541,542". Bit sets of several
 * rows can then be joined with or, and the number of minutes is the cardinality.
 */
public class BitSetUtil {

    private BitSetUtil() {
    }

    /**
     * The time points as bit set text; points that are no "HH:mm" time are left out.
     */
    public static String hashSetToBitSetStr(Set<String> times) {
        BitSet bitSet = new BitSet(24 * 60);
        if (times != null) {
            for (String time : times) {
                int minute = minuteOfDay(time);
                if (minute >= 0) {
                    bitSet.set(minute);
                }
            }
        }
        StringBuilder text = new StringBuilder();
        for (int i = bitSet.nextSetBit(0); i >= 0; i = bitSet.nextSetBit(i + 1)) {
            if (text.length() > 0) {
                text.append(',');
            }
            text.append(i);
        }
        return text.toString();
    }

    /**
     * The bit set written by hashSetToBitSetStr; null, "null", an empty text or a text that is not
     * such a list gives an empty set.
     */
    public static BitSet toBitSet(String text) {
        BitSet bitSet = new BitSet(24 * 60);
        if (text == null || text.trim().isEmpty() || "null".equals(text)) {
            return bitSet;
        }
        for (String part : text.split(",")) {
            String index = part.trim();
            if (index.isEmpty()) {
                continue;
            }
            try {
                int bit = Integer.parseInt(index);
                if (bit >= 0) {
                    bitSet.set(bit);
                }
            } catch (NumberFormatException e) {
                return new BitSet(24 * 60);
            }
        }
        return bitSet;
    }

    private static int minuteOfDay(String time) {
        if (time == null) {
            return -1;
        }
        String[] parts = time.trim().split(":");
        if (parts.length < 2) {
            return -1;
        }
        try {
            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                return -1;
            }
            return hour * 60 + minute;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
