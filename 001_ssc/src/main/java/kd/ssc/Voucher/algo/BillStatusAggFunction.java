/*
 * Aggregates voucher bill status codes into one display string: addValue maps each code to its
 * localized name through VoucherBillStatusEnum, combineAggValue appends one partial list to
 * another, and getResult joins the names with the separator given to the constructor.
 */
package kd.ssc.Voucher.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;
import kd.ssc.Voucher.enums.VoucherBillStatusEnum;

public class BillStatusAggFunction extends CustomAggFunction<List<String>> {

    private char separator;

    public BillStatusAggFunction(char separator) {
        super("ssc_billstatus_agg", DataType.StringType);
        this.separator = separator;
    }

    @Override
    public List<String> newAggValue() {
        return new ArrayList<>();
    }

    @Override
    public List<String> addValue(List<String> aggValue, Object value) {
        VoucherBillStatusEnum statusEnum = VoucherBillStatusEnum.getValue(value.toString());
        // Codes that match no status give null and are dropped; duplicate names and the order they
        // were added are kept.
        if(statusEnum != null){
            aggValue.add(statusEnum.getName());
        }
        return aggValue;
    }

    @Override
    public List<String> combineAggValue(List<String> aggValue, List<String> aggValue2) {
        aggValue.addAll(aggValue2);
        return aggValue;
    }

    @Override
    public Object getResult(List<String> aggValue) {
        StringBuilder sb = new StringBuilder();
        for (String val : aggValue) {
            // Each name is prefixed with the separator and the first character is cut below, so
            // with ',' and names x and y this builds ",x,y" and returns "x,y"; an empty list
            // returns an empty string.
            sb.append(separator).append(val);
        }
        if(sb.length() > 0){
            return sb.substring(1);
        }
        return "";
    }
}
