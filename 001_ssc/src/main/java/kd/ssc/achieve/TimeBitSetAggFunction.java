/*
 * Turns duty-time bitset strings into BitSets through BitSetUtil and keeps all of them until
 * getResult. getResult ORs them into one union and converts the count of set bits to hours with
 * AchieveDateUtil.
 */
package kd.ssc.achieve;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

/**
 * @Description: 自定义聚合函数用于计算在岗时长，dutytime字段
 */
public class TimeBitSetAggFunction extends CustomAggFunction<List<BitSet>> {

	public TimeBitSetAggFunction() {
		super("time_bitset_agg", DataType.BigDecimalType);
	}

	@Override
	public List<BitSet> newAggValue() {
		return new ArrayList<>();
	}

	@Override
	public List<BitSet> addValue(List<BitSet> batchValues, Object value) {
		String bitsetStr = String.valueOf(value);
		batchValues.add(BitSetUtil.toBitSet(bitsetStr));
		return batchValues;
	}

	@Override
	public List<BitSet> combineAggValue(List<BitSet> batchValues1, List<BitSet> batchValues2) {
		batchValues1.addAll(batchValues2);
		return batchValues1;
	}

	@Override
	public Object getResult(List<BitSet> values) {
		BitSet aggValue = new BitSet();
		for (BitSet va : values) {
			// The union counts each slot once, so {1,2} and {2,3} give {1,2,3}, a cardinality of
			// 3.
			aggValue.or(va);
		}
		return AchieveDateUtil.getHoursBigDecimal(aggValue.cardinality());
	}

}
