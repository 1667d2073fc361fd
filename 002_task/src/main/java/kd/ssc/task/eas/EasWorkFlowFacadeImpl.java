/*
 * Implements WorkFlowFacade for EAS; both the chart and the history lookup return null for any job
 * or handler.
 */
package kd.ssc.task.eas;

import java.math.BigInteger;

import kd.ssc.task.face.WorkFlowFacade;

public class EasWorkFlowFacadeImpl implements WorkFlowFacade {

	@Override
	public String viewWorkFlowChart(BigInteger jobID, String handlerID) {
		
		return null;
	}

	@Override
	public String viewApproveHistory(BigInteger jobID, String handlerID) {
		
		return null;
	}


}
