/*
 * String constants for the smart customer service module: entity and field keys, physical table
 * names, default field values and SQL templates for groups, preset groups, staff and staff entry
 * rows, plus AI command method names and option keys. Nested classes group the constants by
 * entity, with Default and SQL holders one level further in, so callers reach them as paths like
 * SmartcsConstant.SCSStaff.Entry.SQL.DELETE_ENTRY.
 */
package kd.ssc.smartcs.constant;

import java.util.function.Function;

public class SmartcsConstant {
    public static class SCSGroup {
        public static final String ENTITY = "som_smartcs_group";
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String STATUS = "status";
        /**
         * SSC maps to the createorg field here and in SCSPresetGroup and SCSStaff, so all three
         * entities share the same key.
         */
        public static final String SSC = "createorg";
        // 编号
        public static final String NUMBER = "number";
        public static final String SUB_GROUP = "subgroup";
        public static final String PRESET_ID = "presetid";
        public static final String ENABLE = "enable";
        public static class Default {
            public static final String ENABLE = "1"; // 1 - enable 0 - disable
            public static final String STATUS = "C";
            public static final String CUSTOMER_SERVICE = "A";
        }
    }

    public static class SCSPresetGroup {
        public static final String ENTITY = "som_smartcs_preset_group";
        public static final String ID = "id";
        public static final String SSC = "createorg";
        public static final String NAME = "name";
        // 编号
        public static final String NUMBER = "number";
        public static final String SUB_GROUP = "subgroup";
        public static final String QUESTION_TYPE = "questiontype";
    }

    public static class SCSStaff {
        public static final String ENTITY = "som_smartcs_staff";
        public static final String ID = "id";
        public static final String STATUS = "status";
        public static final String CREATOR = "creator";
        public static final String ENTRY_ENABLE = "entryenable";
        public static final String GROUP = "group";
        public static final String SSC = "createorg";
        public static final String USER_ID = "userid";
        public static final String TABLE = "t_tk_scs_staff";
        public static class Default {
            public static final String STATUS = "C";
        }
        public static class Entry {
            public static final String ENTITY = "entryentity";
            /**
             * TABLE is the name the SQL templates below build into their statements; ENTITY is the
             * entry key on the staff entity.
             */
            public static final String TABLE = "t_tk_scs_staffentry";
            public static final String IS_ENABLE = "isenable";
            public static final String GROUP_ID = "groupid";
            public static final String ID = "id";
            public static final String ENTRY_ID = "entryid";

            /**
             * Each SHOW_ constant repeats the matching key above with an "s_" prefix, e.g.
             * IS_ENABLE "isenable" becomes SHOW_IS_ENABLE "s_isenable".
             */
            public static final String SHOW_ENTITY = "s_entryentity";
            public static final String SHOW_TABLE = "s_t_tk_scs_staffentry";
            public static final String SHOW_IS_ENABLE = "s_isenable";
            public static final String SHOW_GROUP_ID = "s_groupid";
            public static final String SHOW_ID = "s_id";
            public static final String SHOW_ENTRY_ID = "s_entryid";
            public static class Default {
                public static final String ENABLE = "1";
                public static final String DISABLE = "0";
                public static final String STATUS = "C";
            }
            /**
             * Each template takes an already joined ID list and splices it verbatim into the IN
             * clause, so the caller must pass a comma-separated list; only the remaining ?
             * placeholders are bound as parameters.
             */
            public static class SQL {
                /**
                 * For input "101,102" this yields UPDATE t_tk_scs_staffentry SET fisenable = ?
                 * WHERE fentryid IN (101,102); with the new flag, e.g. Default.ENABLE "1", bound
                 * to the ?.
                 */
                public static final Function<String, String> UPDATE_IS_ENABLE = entryIds -> "UPDATE " + TABLE + " SET fisenable = ? WHERE fentryid IN (" + entryIds + ");";
                public static final Function<String, String> DELETE_ENTRY = entryIds -> "DELETE FROM " + TABLE + " WHERE fentryid IN (" + entryIds + ");";
                /**
                 * Returns each given fid once, provided it still has at least one entry row in the
                 * table.
                 */
                public static final Function<String, String> DISTINCT_FID = fIds -> "SELECT DISTINCT fid FROM " + TABLE + " WHERE fid IN (" + fIds + ");";
                /**
                 * Binding "0" to the ? returns those given entry IDs whose fisenable is "0".
                 */
                public static final Function<String, String> SELECT_ENTRYID_BY_ISENBALE = entryIds -> "SELECT fentryid FROM " + TABLE + " WHERE fentryid IN (" + entryIds + ") and fisenable = ?;";
            }
        }
    }

    public static class AICommandMethod {
        public static final String GET_GROUPS = "getGroups";
        public static final String CALL_CUSTOMER_SERVICE = "callCustomerService";
    }

    public static class OptionKey {
        public static final String ENTRY_IDS = "entryids";
        public static final String F_IDS = "fids";
        public static final String ROW_KEYS = "rowKeys";
        public static final String OP_KEY = "opKey";
    }


}
