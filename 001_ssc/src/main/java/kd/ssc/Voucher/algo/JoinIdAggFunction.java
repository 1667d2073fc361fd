/*
 * Collects numeric ids into a set and returns them as one comma-joined string; the set drops
 * duplicates, and because it is a HashSet the order of the joined ids is not defined.
 */
package kd.ssc.Voucher.algo;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;
import kd.bos.dataentity.utils.StringUtils;

public class JoinIdAggFunction extends CustomAggFunction<Set<Long>> {
	public JoinIdAggFunction() {
		super("ssc_joinid_agg", DataType.StringType);
	}
	
	@Override
	public Set<Long> newAggValue() {
		return new HashSet<>();
	}
	@Override
	public Set<Long> addValue(Set<Long> aggValue, Object value) {
		String valueStr = value.toString();
		// Only values made wholly of digits are kept, so "42" is added while "-3" or "abc" is
		// skipped.
		if(value.toString().matches("[0-9]+")){
			aggValue.add(Long.valueOf(valueStr));
		}
		return aggValue;
	}
	@Override
	public Set<Long> combineAggValue(Set<Long> aggValue, Set<Long> aggValue2) {
		aggValue.addAll(aggValue2);
		return aggValue;
	}
	
	@Override
	public Object getResult(Set<Long> aggValue) {
		return StringUtils.join(aggValue.toArray(), ',');
	}
}
