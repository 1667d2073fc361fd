/*
 * Returns workflow chart and approval history views as strings for a user.
 */
package kd.ssc.task.face;

import java.math.BigInteger;

public interface WorkFlowFacade {
    String viewWorkFlowChart(BigInteger workFlowId, String userName);
    String viewApproveHistory(BigInteger billId, String userName);


}
