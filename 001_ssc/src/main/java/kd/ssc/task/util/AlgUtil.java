/*
 * Offers a largest-remainder split that turns values into percentages with a given number of
 * decimals whose units sum to 100, and a splitter that cuts a list into consecutive fixed-size
 * chunks.
 */
package kd.ssc.task.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlgUtil {
    public static double[] maxRemainder(double[] data, int precision) {
        if (data == null || data.length == 0) {
            return data;
        }

        // An out-of-range precision returns the input array itself, as the null and empty cases
        // do.
        if (precision < 0 || precision > 8) {
            // 只支持0-8精度
            return data;
        }

        double sum = Arrays.stream(data).sum();// 所有数字的总值

        double scale = Math.pow(10.0, precision);// 精度倍数
        double percentScale = (100f * scale);// 求百分比后的比例要乘以的倍数

        double[] result = new double[data.length];
        double[] remainder = new double[data.length];// 被抛弃的余数

        for (int i = 0; i < data.length; i++) {
            double value = (data[i] * percentScale) / sum;
            result[i] = Math.floor(value);
            remainder[i] = value - result[i];
        }

        double currentSum = Arrays.stream(result).sum();

        // Hands out the missing units one at a time to the largest remainder and zeroes that
        // remainder afterwards. For example, {1,1,1} at precision 0 floors to 33 each with
        // remainder 0.333, the sum is 99, and the strict comparison picks index 0, giving
        // {34,33,33}.
        while ((currentSum < percentScale)) {
            double max = Integer.MIN_VALUE;
            int inx = 0;
            for (int i = 0; i < remainder.length; i++) {
                double v = remainder[i];
                if (max < v) {
                    max = v;
                    inx = i;
                }
            }
            result[inx] = result[inx] + 1;
            remainder[inx] = 0.0d;
            currentSum = currentSum + 1;
        }

        for (int i = 0; i < result.length; i++) {
            // At precision 1 the units 334, 333 and 333 become 33.4, 33.3 and 33.3.
            result[i] = result[i] / scale;
        }

        return result;
    }

    public static <T> List<List<T>> splitList(List<T> list, int num) {
        // The chunk count is the ceiling of size/num, so 10 items in chunks of 3 give 4 chunks; a
        // num of 0 throws ArithmeticException at the modulo.
        int size = list.size();
        // 根据size和num获取拆分的数量
        int count = size % num > 0 ? size / num + 1 : size / num;
        // 返回具体拆分后的数组
        List<List<T>> resList = new ArrayList<>(count);
        int i;
        for (i = 0; i < count - 1; i++) {
            List<T> subList = list.subList(i * num, (i + 1) * num);
            resList.add(subList);
        }
        // For 10 items by 3 the loop adds [0,3), [3,6) and [6,9), and this line adds [9,10). An
        // empty list yields one empty chunk, and every chunk is a subList view of the input.
        resList.add(list.subList(i * num, size));
        return resList;
    }

}
