/*
 * Holds the editable settings of one container on a form: its identity, order and visibility, the
 * field configurations inside it, and those marked for removal from it. A new instance starts
 * visible, at index 0, with both lists empty.
 */
package kd.ssc.task.business.workbill.containercfg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.ssc.task.business.workbill.fieldcfg.FieldApCfg;

/**
 * <pre>
 * 容器配置基类：表单上一个容器控件及其包含的字段
 * </pre>
 *
 */
public class ContainerApCfg {

    /**
     * 容器ID，每个配置实例生成一个
     */
    private String id;
    /**
     * 容器标识
     */
    private String key;
    /**
     * 容器名称
     */
    private LocaleString name;
    /**
     * 在表单上的顺序
     */
    private int index;
    /**
     * 可见
     */
    private boolean visible = true;
    /**
     * 容器内的字段
     */
    private List<FieldApCfg> fieldCfgLi = new ArrayList<>(8);
    /**
     * 要从容器中删除的字段
     */
    private List<FieldApCfg> delFieldCfgLi = new ArrayList<>(2);

    public ContainerApCfg() {
        // Each instance draws one generated id at construction, even when setId later replaces it.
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

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Returns the live list, so a caller that adds to it changes this configuration directly;
     * getDelFieldCfgLi behaves the same way.
     */
    public List<FieldApCfg> getFieldCfgLi() {
        return fieldCfgLi;
    }

    /**
     * The given list is stored as it is, null included, and replaces the default empty list.
     */
    public void setFieldCfgLi(List<FieldApCfg> fieldCfgLi) {
        this.fieldCfgLi = fieldCfgLi;
    }

    public List<FieldApCfg> getDelFieldCfgLi() {
        return delFieldCfgLi;
    }

    public void setDelFieldCfgLi(List<FieldApCfg> delFieldCfgLi) {
        this.delFieldCfgLi = delFieldCfgLi;
    }
}
