/*
 * Chooses one numeric id from a list of combo items. getSscId returns the given org id when some
 * item's value equals it. Otherwise, or when no org id is given, it falls back to getMiniId, which
 * returns the smallest value as text.
 */
package kd.ssc.task.helper;

import java.util.List;

import kd.bos.form.field.ComboItem;

import org.apache.commons.lang3.math.NumberUtils;

public class ComboItemHelper {



    /**
     * Values are parsed with NumberUtils.toLong, so a blank or non-numeric value counts as 0.
     * Items "5", "3", "9" give "3", and an empty list gives null.
     */
    public static String getMiniId(List<ComboItem> comboItemList) {
        Long minId = null;
        for (ComboItem comboItem : comboItemList) {
            Long nextId = NumberUtils.toLong(comboItem.getValue());
            if (minId == null) {
                minId = nextId;
            } else if (nextId < minId) {
                minId = nextId;
            }
        }
        return minId != null ? minId.toString() : null;
    }

    public static String getSscId(List<ComboItem> comboItemList, Long orgId) {
        // With no items there is nothing to choose, so the fixed text "-1" is returned instead of
        // null.
        if (comboItemList == null || comboItemList.isEmpty()) {
            return "-1";
        }

        if (orgId != null) {
            for (ComboItem comboItem : comboItemList) {
                Long sscId = NumberUtils.toLong(comboItem.getValue());
                if (orgId.equals(sscId)) {
                    return orgId.toString();
                }
            }
            return getMiniId(comboItemList);
        }

        return getMiniId(comboItemList);
    }

}
