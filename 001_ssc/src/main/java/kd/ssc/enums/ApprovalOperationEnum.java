/*
 * Enumerates three reject operations with their string codes; actualValues collects those codes in
 * declaration order, giving ["2", "3", "4"] as a new list on each call.
 */
package kd.ssc.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum ApprovalOperationEnum {
    REPLUSE_EXCLUDE_IMAGE("2"), //打回三步退回影像
    REPLUSE2SSC("3"),           //打回共享
    REPLUSE_INCLUDE_IMAGE("4"); //打回影像

    private String value;

    private ApprovalOperationEnum(String value) {
        this.value = value;
    }

    public static List<String> actualValues() {
        return Arrays.stream(ApprovalOperationEnum.values()).map(e -> e.value).collect(Collectors.toList());
    }

    public String getValue() {
        return value;
    }
}
