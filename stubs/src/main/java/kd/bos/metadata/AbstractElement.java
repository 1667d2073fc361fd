/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractElement {
    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private int index;
    private boolean inherit;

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

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isInherit() {
        return inherit;
    }

    public void setInherit(boolean inherit) {
        this.inherit = inherit;
    }
}
