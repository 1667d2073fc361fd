/*
 * Describes five permission items, each with a permission id, an item number and a localized name
 * from its bridge; getValue finds an item by its number.
 */
package kd.ssc.enums;

public enum PermissionItemEnum {

    ENABLE("4730fc5d000000ac","QXX0008",new MultiLangEnumBridge("启用", "PermissionItemEnum_0", "ssc-task-common")),
    DISABLE("47160c2b000000ac","QXX0005",new MultiLangEnumBridge("禁用", "PermissionItemEnum_1", "ssc-task-common")),
    ADDROW("1/P6D+PRBN4Z","QXX0473",new MultiLangEnumBridge("增行", "PermissionItemEnum_2", "ssc-task-common")),
    DELETEROW("1/P6FIA7+4L7","QXX0474",new MultiLangEnumBridge("删行", "PermissionItemEnum_3", "ssc-task-common")),
    SAVE("0=KX5+QVF5+R","QXX0196",new MultiLangEnumBridge("保存", "PermissionItemEnum_4", "ssc-task-common"));

    private String id;
    private String number;
    private MultiLangEnumBridge bridge;

    PermissionItemEnum(String id, String number,MultiLangEnumBridge bridge) {
        this.id = id;
        this.number = number;
        this.bridge = bridge;
    }

    public String getId() {
        return this.id;
    }

    public String getNumber() {
        return this.number;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Looks up by number, not by id; for example, "QXX0196" gives SAVE. An unmatched or null
     * number returns null. The ids are opaque strings, returned only through getId.
     */
    public static PermissionItemEnum getValue(String number) {
        PermissionItemEnum[] permissionItems = PermissionItemEnum.values();
        for (PermissionItemEnum permItem : permissionItems) {
            if (permItem.getNumber().equals(number))
                return permItem;
        }
        return null;
    }

}
