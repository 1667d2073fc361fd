/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list;

import kd.bos.entity.MainEntityType;

/** What a list's model answers: the entity type of the rows it lists. */
public interface IListModel {
    MainEntityType getDataEntityType();
}
