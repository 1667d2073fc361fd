/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.serialization.IDataEntityBinder;

public class DeployMetadata {
    private String id;
    private String masterId;
    private List<Object> designMetas = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public List<Object> getDesignMetas() {
        return designMetas;
    }

    public void setDesignMetas(List<Object> designMetas) {
        this.designMetas = designMetas;
    }

    /** The binder the design-file serializer reads deploy files with. */
    public static IDataEntityBinder getDCBinder() {
        return new IDataEntityBinder() {
        };
    }
}
