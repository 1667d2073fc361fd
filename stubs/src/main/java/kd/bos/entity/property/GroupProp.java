/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.property;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class GroupProp extends BasedataProp {
    private boolean needRefreshTree;

    public GroupProp() {
    }

    public BasedataEntityType getEntityType() {
        MainEntityType t = EntityMetadataCache.getDataEntityType(getBaseEntityId());
        return t instanceof BasedataEntityType ? (BasedataEntityType) t : null;
    }

    /** The table of the group entity. */
    public String getGroupTableName() {
        MainEntityType t = EntityMetadataCache.getDataEntityType(getBaseEntityId());
        return t.getAlias();
    }

    public boolean isNeedRefreshTree() {
        return needRefreshTree;
    }

    public void setNeedRefreshTree(boolean needRefreshTree) {
        this.needRefreshTree = needRefreshTree;
    }
}
