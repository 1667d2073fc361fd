/*
 * Plain serializable bean for one tenant record, with a getter and setter per property. Every
 * property is a String, status and expiry date included, so any conversion to numbers or dates
 * happens in the caller. toString masks the two keys, so the object can be written to a log
 * without printing them.
 */
package kd.ssc.task.formplugin.satisfiedmanage;

import java.io.Serializable;

/**
 * 满意度平台返回的租户信息（解密后 "data" 节点的 JSON）。属性名与平台报文的键一致（下划线写法），
 * 以便按键直接映射；保存到 task_satisfiedtenant 时逐项取用。
 */
public class TenantInfoDTO implements Serializable {
    /**
     * Fixed serial version, so serialized instances stay readable while the field set stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 超级管理员账号
     */
    private String username;
    /**
     * 手机号
     */
    private String mobile;
    /**
     * 邮箱
     */
    private String email;
    /**
     * 满意度平台上的组织id
     */
    private String org_id;
    /**
     * 实例id
     */
    private String instance_id;
    /**
     * 用户状态（数字文本）
     */
    private String status;
    /**
     * 接口签名密钥
     */
    private String secret_key;
    /**
     * 报文加解密密钥
     */
    private String aes_key;
    /**
     * 平台访问地址
     */
    private String url;
    /**
     * 到期日，格式 yyyy/MM/dd，可为空
     */
    private String expire_dt;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Accessor names keep the field's underscore, so bean introspection yields the property name
     * org_id.
     */
    public String getOrg_id() {
        return org_id;
    }

    public void setOrg_id(String org_id) {
        this.org_id = org_id;
    }

    public String getInstance_id() {
        return instance_id;
    }

    public void setInstance_id(String instance_id) {
        this.instance_id = instance_id;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Kept as given; nothing here checks that the text is numeric.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getSecret_key() {
        return secret_key;
    }

    public void setSecret_key(String secret_key) {
        this.secret_key = secret_key;
    }

    public String getAes_key() {
        return aes_key;
    }

    public void setAes_key(String aes_key) {
        this.aes_key = aes_key;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getExpire_dt() {
        return expire_dt;
    }

    /**
     * Stored unparsed; nothing here checks the format, and null or empty text is kept as given.
     */
    public void setExpire_dt(String expire_dt) {
        this.expire_dt = expire_dt;
    }

    /**
     * 用于日志：密钥只标明有无，不输出内容。
     */
    @Override
    public String toString() {
        // Each key prints as *** when set and as null when absent, so a log line still shows
        // whether each key arrived; all other fields are concatenated as they are.
        return "TenantInfoDTO{username=" + username + ", mobile=" + mobile + ", email=" + email + ", org_id=" + org_id
                + ", instance_id=" + instance_id + ", status=" + status + ", url=" + url + ", expire_dt=" + expire_dt
                + ", secret_key=" + (secret_key == null ? "null" : "***") + ", aes_key=" + (aes_key == null ? "null" : "***") + '}';
    }
}
