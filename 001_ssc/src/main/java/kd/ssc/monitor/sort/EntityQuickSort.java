/*
 * Sorts a DynamicObjectCollection in place by a date field with a random-pivot quicksort.
 * Positions are 1-based through EntitySort, and partitioning moves later dates left, so rows end
 * newest first.
 */
package kd.ssc.monitor.sort;

import java.security.SecureRandom;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 实体快速排序，以时间字段为依据
 **/
public class EntityQuickSort extends EntitySort {

    public EntityQuickSort(DynamicObjectCollection data, String timeField) {
        super(data, timeField);
    }

    @Override
    public void handle() {
        if (getLength() > 1) {
            handleSort(1, getLength());
        }
    }

    /**
     * Works on the inclusive range [left, right]; fewer than two elements, or bounds outside
     * 1..length, stop recursion.
     */
    private void handleSort(int left, int right) {
        if (right - left >= 1 && left >= 1 && right <= getLength()) {
            int p = getNextPivotIndex(left, right);
            handleSort(left, p - 1);
            handleSort(p + 1, right);
        }
    }

    /**
     * Lifts the pivot out at left, then alternates scans from the right, moving a later date into
     * the left hole, and from the left, moving an earlier date into the right hole, until they
     * meet; the pivot fills that slot. A null date throws.
     */
    private int getNextPivotIndex(int left, int right) {
        optimizeOnPivot(left, right);
        DynamicObject pivotDo = getElement(left);
        Date pivot = pivotDo.getDate(timeField);
        int flag = 1;
        while (left != right) {
            if (flag == 1) {
                DynamicObject rightDo = getElement(right);
                Date rightValue = rightDo.getDate(timeField);
                if (pivot.before(rightValue)) {
                    setElement(left, rightDo);
                    flag = 2;
                    left++;
                } else {
                    right--;
                }
            } else {
                DynamicObject leftDo = getElement(left);
                Date leftValue = leftDo.getDate(timeField);
                if (leftValue.before(pivot)) {
                    setElement(right, leftDo);
                    flag = 1;
                    right--;
                } else {
                    left++;
                }
            }
        }
        int p = left;
        setElement(p, pivotDo);
        return p;
    }

    private void optimizeOnPivot(int left, int right) {
        // nextDouble is below 1, so left 3, right 5 yields 3, 4 or 5.
        int pivot = (int) (left + new SecureRandom().nextDouble() * (right - left + 1));
        swapElement(left, pivot);
    }
}
