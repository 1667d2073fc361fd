/*
 * Implements the ERP system interface for EAS. Each method returns null or false straight away,
 * without contacting any system.
 */
package kd.ssc.task.eas;

import java.math.BigInteger;

import kd.ssc.task.face.ERPSystem;

public class EasERPSystemImpl implements ERPSystem {

    @Override
    public String getAllOrgList() {
        return null;
    }

    @Override
    public String getOrgsByNumber(String orgNumber) {
        return null;
    }

    @Override
    public String getOrgsByID(String orgID) {
        return null;
    }

    @Override
    public boolean sendMessage(String extendERPId, String sender, String receiver, String title,
                               String messages, String sourceID) {
        return false;
    }

    public BigInteger importBill(String entityKey,String billDataJson){
        return null;
        }
}
