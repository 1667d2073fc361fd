/*
 * Aggregates a group's values into one delimited string: newAggValue starts an empty list,
 * addValue keeps the first top non-null values in arrival order, combineAggValue tops up one
 * partial list from another, and getResult joins the list with separator. No sorting happens, so
 * the kept values are the earliest received.
 */
package kd.ssc.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

/**
 * 返回Top N的数据
 *
 */
public class GroupTopFunction extends CustomAggFunction<List<String>> {
	
	private int top;
	private char separator;
	
	public GroupTopFunction(int top, char separator) {
		super("ssc_group_top", DataType.StringType);
		
		this.top = top;
		this.separator = separator;
	}

	@Override
    public List<String> newAggValue() {
        return new ArrayList<String>(top);
    }

    @Override
    public List<String> addValue(List<String> aggValue, Object value) {
    	if (null != value && aggValue.size() < top) {
    		aggValue.add(value.toString());
    	}
        return aggValue;
    }

    @Override
    public List<String> combineAggValue(List<String> aggValue1, List<String> aggValue2) {
        // i starts at minus the number of free slots; with top 3 and two values held, i is -1, so
        // one value from aggValue2 is added before the loop stops.
        int i = aggValue1.size() - top;
        for (String val : aggValue2) {
			if (i >= 0) {
				break;
			}
			
			aggValue1.add(val);
			i++;
		}
        
        return aggValue1;
    }

    @Override
    public Object getResult(List<String> aggValue) {
    	StringBuilder sb = new StringBuilder();
    	for (String val : aggValue) {
			sb.append(separator).append(val);
		}
    	
    	if (sb.length() > 0) {
			return sb.substring(1);
		}
    	
        return "";
    }

}
