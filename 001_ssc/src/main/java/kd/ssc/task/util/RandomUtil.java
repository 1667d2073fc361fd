package kd.ssc.task.util;

import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Random sampling for quality checks.
 */
public class RandomUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomUtil() {
    }

    /**
     * count distinct random integers in [min, max); when the range holds fewer numbers than
     * asked, all of them.
     */
    public static Set<Integer> generateRandom(int min, int max, int count) {
        Set<Integer> result = new LinkedHashSet<>();
        int size = max - min;
        if (size <= 0 || count <= 0) {
            return result;
        }
        if (count >= size) {
            for (int i = min; i < max; i++) {
                result.add(i);
            }
            return result;
        }
        while (result.size() < count) {
            result.add(min + RANDOM.nextInt(size));
        }
        return result;
    }

    /**
     * A random integer in [0, bound).
     */
    public static int nextInt(int bound) {
        return RANDOM.nextInt(bound);
    }
}
