/*
 * Contract for an ERP link: company queries (all, by account number, by org id) that return
 * strings, message sending, and XML bill import returning a BigInteger.
 */
package kd.ssc.task.face;

import java.math.BigInteger;

public interface ERPSystem {
    // 查询ERP公司信息接口
    String getAllOrgList();

    // 按账套信息查询公司信息接口
    String getOrgsByNumber(String accountNo);

    // 按公司查询公司信息接口
    String getOrgsByID(String orgID);

    // 发送消息接口
    boolean sendMessage(String subject, String readers, String content, String type, String url, String unique);

    // 引入单据接口
    BigInteger importBill(String billType, String xmldata);
}
