/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.MetaBuildContext;
import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private String modelType;
    private String inheritPath;
    private String devType;
    private String bizappId;
    private String isv;
    private String entityId;
    private MetaBuildContext buildContext;
    private List<ControlAp<?>> items = new ArrayList<>();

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

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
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

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public MetaBuildContext getBuildContext() {
        return buildContext;
    }

    public void setBuildContext(MetaBuildContext buildContext) {
        this.buildContext = buildContext;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setItems(List<ControlAp<?>> items) {
        this.items = items;
    }

    public ControlAp<?> getItem(String idOrKey) {
        for (ControlAp<?> item : items) {
            if (idOrKey.equals(item.getId()) || idOrKey.equals(item.getKey())) {
                return item;
            }
        }
        for (ControlAp<?> item : items) {
            if (item instanceof ContainerAp) {
                ControlAp<?> found = ((ContainerAp<?>) item).findItem(idOrKey);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private EntityMetadata entityMetadata;

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    /** Binds the entity this form edits. */
    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
        if (entityMetadata != null) {
            this.entityId = entityMetadata.getId();
        }
    }

    /**
     * The design data the designer saves: the form and its entity as maps (id, key, name in the
     * language, model type, inherit path, isv, app, and each element's id, key, type, parent).
     */
    public Map<String, Object> buildDesignMeta(String lang) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("number", key);
        m.put("name", name == null ? null : name.toString());
        m.put("lang", lang);
        m.put("modeltype", modelType);
        m.put("parentid", parentId);
        m.put("inheritpath", inheritPath);
        m.put("devtype", devType);
        m.put("bizappid", bizappId);
        m.put("isv", isv);
        m.put("entityid", entityId);
        List<Map<String, Object>> controls = new ArrayList<>();
        for (ControlAp<?> item : items) {
            controls.add(item.createControl());
        }
        m.put("items", controls);
        if (entityMetadata != null) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("id", entityMetadata.getId());
            e.put("number", entityMetadata.getKey());
            e.put("isv", entityMetadata.getIsv());
            List<Map<String, Object>> elements = new ArrayList<>();
            for (AbstractElement el : entityMetadata.getItems()) {
                Map<String, Object> x = new LinkedHashMap<>();
                x.put("id", el.getId());
                x.put("key", el.getKey());
                x.put("type", el.getClass().getSimpleName());
                x.put("parentid", el.getParentId());
                elements.add(x);
            }
            e.put("items", elements);
            m.put("entity", e);
        }
        m.put("meta", this);
        return m;
    }
}
