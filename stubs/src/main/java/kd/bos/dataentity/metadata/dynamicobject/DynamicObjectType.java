/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;

/**
 * The type of a DynamicObject, named by its entity. Its properties are learnt from the values set
 * on its objects (a DynamicObject value makes a reference property, a collection an entry).
 */
public class DynamicObjectType implements IDataEntityType, java.io.Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String alias;
    private String dbRouteKey = "ssc";
    private LocaleString displayName;
    private boolean dbIgnore;
    private DynamicObjectType parent;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtendName() {
        return name;
    }

    public String getAlias() {
        return alias == null ? "t_" + name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public DynamicProperty getPrimaryKey() {
        IDataEntityProperty p = properties.get("id");
        if (p == null) {
            p = register(new PKFieldProp("id"));
        }
        return (DynamicProperty) p;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    public synchronized IDataEntityProperty addProperty(IDataEntityProperty property) {
        return register(property);
    }

    public IDataEntityProperty registerSimpleProperty(DynamicSimpleProperty property) {
        return register(property);
    }

    public IDataEntityProperty registerComplexProperty(DynamicComplexProperty property) {
        return register(property);
    }

    public IDataEntityProperty registerCollectionProperty(DynamicCollectionProperty property) {
        return register(property);
    }

    public IDataEntityProperty registerProperty(DynamicProperty property) {
        return register(property);
    }

    private synchronized IDataEntityProperty register(IDataEntityProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        int ordinal = properties.size();
        if (old != null) {
            ordinal = old.getOrdinal();
            properties.set(properties.indexOf(old), property);
        } else {
            properties.add(property);
        }
        if (property instanceof DynamicProperty) {
            ((DynamicProperty) property).setOrdinal(ordinal);
            ((DynamicProperty) property).setParent(this);
        }
        if (property instanceof DynamicCollectionProperty) {
            DynamicObjectType item = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
            if (item != null && item.getParent() == null && item != this) {
                item.setParent(this);
            }
        }
        return property;
    }

    /** The row type of the entry with this name, made on first use. */
    public synchronized DynamicObjectType entryType(String entryName) {
        IDataEntityProperty p = properties.get(entryName);
        if (p instanceof DynamicCollectionProperty
                && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() != null) {
            return ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
        }
        DynamicObjectType item = this instanceof EntryType ? new SubEntryType(entryName) : new EntryType(entryName);
        item.setParent(this);
        register(new EntryProp(entryName, item));
        return item;
    }

    /** Records the kind of a property from a value set on an object of this type. */
    public synchronized void learn(String prop, Object value) {
        // The platform builds an entity type's properties from its metadata, so an undefined name
        // cannot be set there; this stub instead grows the type from each non-null value set on
        // its objects.
        if (prop == null || value == null || prop.indexOf('.') >= 0) {
            return;
        }
        IDataEntityProperty p = properties.get(prop);
        if (value instanceof DynamicObjectCollection) {
            if (!(p instanceof DynamicCollectionProperty)) {
                DynamicObjectCollection c = (DynamicObjectCollection) value;
                DynamicObjectType item = c.getDynamicObjectType();
                if (item == null || item == this) {
                    item = entryType(prop);
                } else {
                    register(new EntryProp(prop, item));
                }
            }
            return;
        }
        if (value instanceof DynamicObject) {
            if (!(p instanceof DynamicComplexProperty)) {
                DynamicObjectType ref = ((DynamicObject) value).getDynamicObjectType();
                register(BasedataProp.of(prop, ref));
            }
            return;
        }
        if (p != null) {
            return;
        }
        if ("id".equals(prop)) {
            register(new PKFieldProp(prop));
        } else if (value instanceof ILocaleString) {
            register(new MuliLangTextProp(prop));
        } else if (value instanceof String || value instanceof Character) {
            register(new TextProp(prop));
        } else if (value instanceof Long) {
            register(new LongProp(prop));
        } else if (value instanceof Integer || value instanceof Short) {
            register(new IntegerProp(prop));
        } else if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            register(new DecimalProp(prop));
        } else if (value instanceof Date) {
            register(new DateTimeProp(prop));
        } else if (value instanceof Boolean) {
            register(new BooleanProp(prop));
        } else {
            register(new DynamicSimpleProperty(prop, value.getClass()));
        }
    }

    /** A copy with its own property list (the properties themselves are shared). */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType t = (DynamicObjectType) super.clone();
        t.properties = new DataEntityPropertyCollection();
        t.properties.addAll(properties);
        return t;
    }

    @Override
    public String toString() {
        return name;
    }
}
