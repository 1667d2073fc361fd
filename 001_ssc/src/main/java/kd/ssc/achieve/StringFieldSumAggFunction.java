/*
 * Sums values as BigDecimal, starting from zero, merging partial sums by addition and returning
 * the total unchanged.
 */
package kd.ssc.achieve;

import java.math.BigDecimal;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

public class StringFieldSumAggFunction extends CustomAggFunction<BigDecimal> {

	public StringFieldSumAggFunction() {
		super("string_sum_agg", DataType.BigDecimalType);
	}

	@Override
	public BigDecimal newAggValue() {
		return BigDecimal.ZERO;
	}

	@Override
	public BigDecimal addValue(BigDecimal aggValue, Object value) {
		// Each value must already be a BigDecimal; the cast throws ClassCastException for a String
		// or any other type.
		return aggValue.add((BigDecimal) value);
	}

	@Override
	public BigDecimal combineAggValue(BigDecimal aggValue, BigDecimal aggValue2) {
		return aggValue.add(aggValue2);
	}

	@Override
	public Object getResult(BigDecimal aggValue) {
		return aggValue;
	}

}
