/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper;

import stubhost.Ids;

/** Ids from the one generator shared with the store and DB.genLongId. */
public class DBServiceHelper {
    public static String genStringId() {
        return String.valueOf(Ids.next());
    }

    public static long genGlobalLongId() {
        return Ids.next();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Ids.next();
        }
        return ids;
    }
}
