/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson2.JSON;

import kd.bos.bill.OperationStatus;
import stubhost.Ids;

/** What a form is opened with: form id, caption, custom parameters, open style, close callback, status. */
public class FormShowParameter {
    private String formId;
    private String caption;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String appId;
    private String serviceAppId;
    private String checkRightAppId;
    private String permissionItemId;
    private boolean hasRight;
    private boolean showTitle = true;
    private int cancelRight;
    private boolean cancelDataRight;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final Map<String, Object> customPlugins = new LinkedHashMap<>();

    public FormShowParameter() {
        this.pageId = String.valueOf(Ids.next());
    }

    /** A show parameter from a map: formId, caption, and pkId (a bill opened by its key: a bill
     *  show parameter); every other entry is a custom parameter. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p;
        if (map != null && map.get("pkId") != null) {
            kd.bos.bill.BillShowParameter b = new kd.bos.bill.BillShowParameter();
            b.setPkId(map.get("pkId"));
            b.setStatus(kd.bos.bill.OperationStatus.EDIT);
            p = b;
        } else {
            p = new FormShowParameter();
        }
        if (map != null) {
            Object formId = map.get("formId");
            if (formId != null) {
                p.setFormId(String.valueOf(formId));
            }
            Object caption = map.get("caption");
            if (caption != null) {
                p.setCaption(String.valueOf(caption));
            }
            for (Map.Entry<String, Object> e : map.entrySet()) {
                if (!"formId".equals(e.getKey()) && !"caption".equals(e.getKey()) && !"pkId".equals(e.getKey())) {
                    p.setCustomParam(e.getKey(), e.getValue());
                }
            }
        }
        return p;
    }

    @SuppressWarnings("unchecked")
    public static FormShowParameter fromJsonString(String json) {
        Map<String, Object> map = json == null ? null : JSON.parseObject(json, Map.class);
        return createFormShowParameter(map);
    }

    public String toJsonString() {
        Map<String, Object> m = new LinkedHashMap<>(customParams);
        m.put("formId", formId);
        m.put("caption", caption);
        return JSON.toJSONString(m);
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public void setCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** 1 when the form opens without its permission check, else 0. */
    public int getCancelRight() {
        return cancelRight;
    }

    public void setCancelRight(int cancelRight) {
        this.cancelRight = cancelRight;
    }

    public boolean isCancelDataRight() {
        return cancelDataRight;
    }

    public void setCancelDataRight(boolean cancelDataRight) {
        this.cancelDataRight = cancelDataRight;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setCustomParams(Map params) {
        this.customParams = params == null ? new LinkedHashMap<>() : new LinkedHashMap<String, Object>(params);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public void addCustPlugin(String className) {
        customPlugins.put(className, className);
    }

    public java.util.List<String> getCustPlugins() {
        return new java.util.ArrayList<>(customPlugins.keySet());
    }

    public FormConfig getFormConfig() {
        return FormMetadataCache.getFormConfig(formId);
    }

    public FormShowParameter getShowParameter() {
        return this;
    }

    /** The parameters as a plain map (for the record of opened forms). */
    public Map<String, Object> describe() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("formId", formId);
        if (caption != null) {
            m.put("caption", caption);
        }
        m.put("showType", openStyle == null ? null : String.valueOf(openStyle));
        m.put("status", status == null ? null : status.name());
        if (!customParams.isEmpty()) {
            m.put("params", new LinkedHashMap<>(customParams));
        }
        if (closeCallBack != null) {
            m.put("callback", closeCallBack.getActionId());
        }
        return m;
    }
}
