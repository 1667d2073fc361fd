/*
 * Declares a deprecated service whose genCoefficient method has an empty body.
 */
package kd.ssc.task.common;

@Deprecated
public class GenCoefficientService {

	public void genCoefficient(Long billTypeId, Long taskTypeId, String billId, String source, String bizdata){
	}

}
