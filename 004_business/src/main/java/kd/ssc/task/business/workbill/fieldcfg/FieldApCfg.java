/*
 * Carries the settings shared by every field configuration: id, key, localized name, position
 * within the container, and the required and visible flags. A new instance is visible, not
 * required, at index 0, and has a generated id.
 */
package kd.ssc.task.business.workbill.fieldcfg;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;

/**
 * <pre>
 * 字段配置基类：一个字段在表单上的控件及其实体字段的公共配置
 * 各字段类型的配置由此派生
 * </pre>
 */
public class FieldApCfg {

    /**
     * 字段控件ID（实体字段同ID），每个配置实例生成一个
     */
    private String id;
    /**
     * 字段标识
     */
    private String key;
    /**
     * 字段名称
     */
    private LocaleString name;
    /**
     * 在容器内的顺序
     */
    private int index;
    /**
     * 必录
     */
    private boolean mustInput;
    /**
     * 可见
     */
    private boolean visible = true;

    public FieldApCfg() {
        // One id is generated for each instance, and a later call to setId overwrites it.
        this.id = DB.genStringIds("", 1)[0];
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
