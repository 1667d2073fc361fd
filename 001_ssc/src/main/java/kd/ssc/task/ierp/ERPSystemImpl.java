/*
 * Implements ERPSystem without reaching any external system. Every organization lookup and
 * importBill return null, and sendMessage returns false, whatever arguments they receive.
 */
package kd.ssc.task.ierp;

import java.math.BigInteger;

import kd.ssc.task.face.ERPSystem;

public class ERPSystemImpl implements ERPSystem {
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
    public boolean sendMessage(String extendERPId, String sender, String receiver, String title, String messages, String sourceID) {
        return false;
    }

    @Override
    public BigInteger importBill(String entityKey, String billDataJson) {
        return null;
    }
}
