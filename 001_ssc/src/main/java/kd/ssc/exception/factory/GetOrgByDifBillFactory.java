/*
 * Maps expense bill entity types to the name of the field that holds their organization.
 */
package kd.ssc.exception.factory;

import java.util.HashMap;
import java.util.Map;

public class GetOrgByDifBillFactory {
    /**
     * Filled once in the static block and only read afterwards.
     */
    private static Map<String, String> orgMap = new HashMap<>();

    static {
        // 日常费用报销单 
        orgMap.put("er_dailyreimbursebill", "org");
        // 日常借款单 
        orgMap.put("er_dailyloanbill", "org");
        // 日常费用申请单 
        orgMap.put("er_dailyapplybill", "org");
        // 还款单 
        orgMap.put("er_repaymentbill", "org");
        // 对公报销单 
        orgMap.put("er_publicreimbursebill", "org");
        // 差旅费报销单 
        orgMap.put("er_tripreimbursebill", "org");
        // 差旅费申请单 
        orgMap.put("er_tripreqbill", "org");

    }

    /**
     * Returns null for any bill type not listed, such as a non-expense bill.
     */
    public static String getOrg(String billType) {
        return orgMap.get(billType);
    }

}
