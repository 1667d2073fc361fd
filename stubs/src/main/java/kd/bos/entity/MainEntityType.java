/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of a stored entity; its properties are those seen on its rows. */
public class MainEntityType extends EntityType {
    private String appId;
    private String inheritPath;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The main type and its entries (and their sub entries), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> out = new LinkedHashMap<>();
        collect(this, out);
        return out;
    }

    private static void collect(DynamicObjectType t, Map<String, EntityType> out) {
        if (t instanceof EntityType) {
            out.put(t.getName(), (EntityType) t);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                if (item != null && item != t) {
                    collect(item, out);
                }
            }
        }
    }

    /** Fields of the main type and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> out = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    out.putIfAbsent(p.getName(), p);
                }
            }
        }
        return out;
    }

    public IDataEntityProperty findProperty(String path) {
        if (path == null) {
            return null;
        }
        IDataEntityProperty p = getProperty(path);
        if (p != null) {
            return p;
        }
        return getAllFields().get(path.substring(path.lastIndexOf('.') + 1));
    }

    /** The app of the entity: set explicitly, else the bizappid of its bos_formmeta row, else its name's prefix. */
    public String getAppId() {
        if (appId != null) {
            return appId;
        }
        DynamicObject meta = formMeta();
        if (meta != null) {
            Object app = meta.get("bizappid");
            if (app instanceof DynamicObject) {
                return ((DynamicObject) app).getString("number");
            }
            if (app != null && !String.valueOf(app).isEmpty()) {
                return String.valueOf(app);
            }
        }
        String n = getName();
        int i = n == null ? -1 : n.indexOf('_');
        return i > 0 ? n.substring(0, i) : n;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getInheritPath() {
        if (inheritPath != null) {
            return inheritPath;
        }
        DynamicObject meta = formMeta();
        return meta == null ? "" : meta.getString("inheritpath");
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    private DynamicObject formMeta() {
        List<DynamicObject> rows = stubhost.Store.rows("bos_formmeta");
        for (DynamicObject r : rows) {
            if (getName() != null && getName().equals(r.getString("number"))) {
                return r;
            }
        }
        return null;
    }

    /** The main org field: the main-org property, else the first org property. */
    public String getMainOrg() {
        IDataEntityProperty org = null;
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof kd.bos.entity.property.MainOrgProp) {
                return p.getName();
            }
            if (org == null && p instanceof kd.bos.entity.property.OrgProp) {
                org = p;
            }
        }
        return org == null ? null : org.getName();
    }

    public void createPropIndexsNoCache() {
        // properties keep their ordinals as they are registered
    }

    public void createPropIndexs() {
    }
}
