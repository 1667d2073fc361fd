/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A reference to a row of another entity (the base entity). */
public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;
    private String refIdPropName;

    public BasedataProp() {
    }

    public BasedataProp(String name, DynamicObjectType complexType) {
        super(name, complexType);
        if (complexType != null) {
            baseEntityId = complexType.getName();
        }
    }

    /** The property kind for a reference to this entity: user and org references are told apart. */
    public static BasedataProp of(String name, DynamicObjectType complexType) {
        String entity = complexType == null ? "" : complexType.getName();
        BasedataProp p;
        if ("bos_user".equals(entity)) {
            p = new UserProp();
        } else if ("bos_org".equals(entity) || "bos_adminorg".equals(entity)) {
            p = new OrgProp();
        } else {
            p = new BasedataProp();
        }
        p.setName(name);
        p.setComplexType(complexType);
        p.setBaseEntityId(complexType == null ? null : entity);
        return p;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    private boolean mustInput;
    private DynamicProperty refIdProp;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput != null && mustInput;
    }

    public DynamicProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(DynamicProperty refIdProp) {
        this.refIdProp = refIdProp;
        if (refIdProp != null) {
            this.refIdPropName = refIdProp.getName();
        }
    }

    public String getRefIdPropName() {
        return refIdPropName == null ? getName() + "_id" : refIdPropName;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }
}
