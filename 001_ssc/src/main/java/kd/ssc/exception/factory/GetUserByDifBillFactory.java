/*
 * Returns "creator" as the user field when the bill type's entity metadata has that field, else
 * null.
 */
package kd.ssc.exception.factory;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class GetUserByDifBillFactory {

    public static String getUser(String billType) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billType);
        return mainEntityType.getAllFields().containsKey("creator") ? "creator" : null;
    }

}
