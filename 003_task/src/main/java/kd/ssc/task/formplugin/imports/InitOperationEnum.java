/*
 * Names the two task init operations, each holding its operation key string.
 */
package kd.ssc.task.formplugin.imports;

public enum InitOperationEnum {

    TASK_IMPORT("task_import"), TASK_EXPORT("task_export");

    String opKey;

    InitOperationEnum(String opKey) {
        this.opKey = opKey;
    }

    public String getOpKey() {
        return opKey;
    }
}
