/*
 * Holds the input for creating a skill, with a localized default name, a random eight-character
 * number, fixed defaults for icon, type, library type and the two chatbot flags, and an optional
 * tenant id. Only the tenant id can be changed after construction; every other field keeps its
 * initial value.
 */
package kd.ssc.smartcs.parameter;

import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;

public class SkillParamter extends AbstractAIMetaParameter {

    /**
     * Loaded from the localized resource key SkillParamter_0 in the ssc-task-common project, so
     * the default name follows the current language.
     */
    private String name = ResManager.loadKDString("苍穹共享知识管理", "SkillParamter_0", "ssc-task-common", new Object[0]);
    private String number;
    private Long tenantId;
    private String iconPath = "pic10.png";
    private String key = "";
    private Integer type = 20;
    private String libType = "3";
    private Integer cq_chabot = 1;
    private Integer wx_chabot = 0;

    /**
     * 是否需要初始化对应的业务对象
     */
    private boolean needInit = true;

    public SkillParamter() {
        // Removing the hyphens leaves 32 hex characters of the random UUID, and the first 8 become
        // the number, so each instance gets a fresh, usually distinct number.
        this.number = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    public SkillParamter(Long tenantId) {
        // Chaining to the no-argument constructor makes sure the random number is generated before
        // the tenant id is set.
        this();
        this.tenantId = tenantId;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getKey() {
        return key;
    }

    public Integer getType() {
        return type;
    }

    public String getLibType() {
        return libType;
    }

    public Integer getCq_chabot() {
        return cq_chabot;
    }

    public Integer getWx_chabot() {
        return wx_chabot;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Always true here, because the field has no setter and is only set in its initializer.
     */
    public boolean isNeedInit() {
        return needInit;
    }
}
