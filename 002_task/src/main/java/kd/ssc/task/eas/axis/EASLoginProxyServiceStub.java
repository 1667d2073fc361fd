/*
 * Holds the EAS login context as a serializable bean of user name, password, solution name, data
 * centre name and session id, nested in an otherwise empty outer class. It has no logic: values go
 * in through the setters and come back unchanged through the getters.
 */
package kd.ssc.task.eas.axis;

/**
 * EAS登录服务（EASLogin）的客户端类型：持有登录上下文（会话id等），由EasWebServiceClient解析登录应答填充。
 */
public class EASLoginProxyServiceStub {

    /**
     * 登录上下文
     */
    public static class WSContext implements java.io.Serializable {

        private static final long serialVersionUID = 1L;

        private String userName;
        private String password;
        private String slnName;
        private String dcName;
        /**
         * Stays null until setSessionId is called, and the other four fields likewise start null.
         */
        private String sessionId;

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getSlnName() {
            return slnName;
        }

        public void setSlnName(String slnName) {
            this.slnName = slnName;
        }

        public String getDcName() {
            return dcName;
        }

        public void setDcName(String dcName) {
            this.dcName = dcName;
        }

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }
    }
}
