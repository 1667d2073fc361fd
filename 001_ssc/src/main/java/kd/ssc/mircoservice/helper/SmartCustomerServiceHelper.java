/*
 * Static entry points that forward a JSON string to the SmartCustomerService business service in
 * cloud ssc, app task, and hand back its reply. Each method names the remote method to call and
 * passes the string as the only argument. A reply that is not a String fails the cast with
 * ClassCastException.
 */
package kd.ssc.mircoservice.helper;

import kd.bos.servicehelper.DispatchServiceHelper;

/*******************************************************************************************
 * @apiNote : 客服平台工具类
 *******************************************************************************************/
public class SmartCustomerServiceHelper {

    private static final String CLOUD_ID = "ssc";
    private static final String APP_NAME = "task";
    private static final String SERVICE_NAME = "SmartCustomerService";

    /**
     * 调用微服务：获取客服组
     *
     * @param jsonString
     *            入参的json串
     * @return 返回值json
     */
    public static String getGroups(String jsonString) {
        return (String)DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_NAME, SERVICE_NAME, "getGroups", new Object[] {jsonString});
    }

    /**
     * 调用微服务：平台转接人工客服
     *
     * @param jsonString 入参的json串
     * @return 返回值json
     */
    public static String callCustomerService(String jsonString) {
        return (String)DispatchServiceHelper.invokeBizService(CLOUD_ID, APP_NAME, SERVICE_NAME, "callCustomerService", new Object[] {jsonString});
    }
}
