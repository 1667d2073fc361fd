/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractElement;

public class EntityMetadata {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private String modelType;
    private String bizappId;
    private String isv;
    private String devType;
    private List<AbstractElement> items = new ArrayList<>();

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

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public List<AbstractElement> getItems() {
        return items;
    }

    public void setItems(List<AbstractElement> items) {
        this.items = items;
    }

    public MainEntity getRootEntity() {
        for (AbstractElement e : items) {
            if (e instanceof MainEntity) {
                return (MainEntity) e;
            }
        }
        return null;
    }

    public AbstractElement getItemById(String id) {
        for (AbstractElement e : items) {
            if (id != null && id.equals(e.getId())) {
                return e;
            }
        }
        return null;
    }

    public EntryEntity getEntryById(String id) {
        AbstractElement e = getItemById(id);
        return e instanceof EntryEntity ? (EntryEntity) e : null;
    }
}
