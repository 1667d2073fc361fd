/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form;

/** What is known of a form: its id, caption, entity and app (from the bos_formmeta row when stored). */
public class FormConfig {
    private final String formId;
    private String caption;
    private String entityTypeId;
    private String appId;

    public FormConfig(String formId) {
        this.formId = formId;
        this.entityTypeId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return new kd.bos.dataentity.entity.LocaleString(caption != null ? caption : formId);
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
