/*
 * Static helper that adds one BigDecimal field over every row of an entry collection and returns
 * the total rounded to two decimals.
 */
package kd.ssc.task.extendplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 *
 * 合计行申报金额
 *
 */
public class TaskSumAmountBill {

    /**
     * 合计行申报金额
     */
    protected static BigDecimal setSumAmountValue(final DynamicObjectCollection collectionentries,
        final String keyName) {
        // An empty collection returns 0.00.
        BigDecimal sum = BigDecimal.valueOf(0.00);
        Iterator iterator = collectionentries.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = (DynamicObject)iterator.next();
            BigDecimal value = (BigDecimal)dynamicObject.get(keyName);
            sum = sum.add(value);
        }
        // HALF_UP turns 10.005 into 10.01.
        return sum.setScale(2, RoundingMode.HALF_UP);
    }

}
