/*
 * A fixed set of operations, each an instance that pairs a display name with a string code from
 * "1" to "22". The private constructor means the static instances below are the only ones. The
 * codes are also public String constants, so code that handles raw stored values can compare
 * against them without the instances. There is no lookup from a code back to an instance.
 */
package kd.ssc.task.common;

/**
 * 操作枚举
 *
 *
 */
public class OperationEnum {

    /**
     * The operation's string code, returned by value(); it matches one of the *_VALUE constants.
     */
    private final String value;
    private final String name;
    /**
     * The codes run from "1" to "22" with no gaps, and each appears in exactly one instance below.
     */
    public static final String PASS_VALUE = "1";
    public static final String UNPASS_VALUE = "2";
    public static final String PAUSE_VALUE = "3";
    public static final String UNPAUSE_VALUE = "4";
    public static final String RESCAN_VALUE = "5";
    public static final String ASSIGN_VALUE = "6";
    public static final String REASSIGN_VALUE = "7";
    public static final String AUTOASSIGN_VALUE = "8";
    public static final String DISCARD_VALUE = "9";
    public static final String CALLBACK_VALUE = "10";
    public static final String CREATETASK_VALUE = "11";
    public static final String UPDATEASSIGNER_VALUE = "12";
    public static final String UNASSIGN_VALUE = "13";
    public static final String ACTIVEGETTASK_VALUE = "14";

    public static final String JOINASSIGN_VALUE = "15";
    /** 重新上传影像 **/
    public static final String REUPLOADIMAGE_VALUE = "16";

    public static final String RECTIFIED_VALUE = "17";

    public static final String QUALIFIED_VALUE = "18";

    public static final String UNQUALIFIED_VALUE = "19";

    public static final String CANCELRESCAN_VALUE = "20";
    /** 跳转节点**/
    public static final String JUMPPROCESS_VALUE = "21";
    /** 修改优先值-调整任务优先级**/
    public static final String MODIFYPRIORITY_VALUE = "22";

    /**
     * Each instance's name equals its field name, including the lower-case updateAssigner and
     * cancelReScan. There is no equals override, so instances compare by identity.
     */
    public static final OperationEnum Pass = new OperationEnum("Pass",  PASS_VALUE);
    public static final OperationEnum Unpass = new OperationEnum("Unpass", UNPASS_VALUE);
    public static final OperationEnum Pause = new OperationEnum("Pause", PAUSE_VALUE);
    public static final OperationEnum Unpause = new OperationEnum("Unpause", UNPAUSE_VALUE);
    public static final OperationEnum Rescan = new OperationEnum("Rescan", RESCAN_VALUE);
    public static final OperationEnum Assign = new OperationEnum("Assign", ASSIGN_VALUE);
    public static final OperationEnum Reassign = new OperationEnum("Reassign", REASSIGN_VALUE);
    public static final OperationEnum AutoAssign = new OperationEnum("AutoAssign",AUTOASSIGN_VALUE);
    public static final OperationEnum Discard = new OperationEnum("Discard",DISCARD_VALUE);
    public static final OperationEnum CallBack = new OperationEnum("CallBack",CALLBACK_VALUE);
    public static final OperationEnum CreateTask = new OperationEnum("CreateTask",CREATETASK_VALUE);
    public static final OperationEnum updateAssigner = new OperationEnum("updateAssigner",UPDATEASSIGNER_VALUE);
    public static final OperationEnum UnAssign= new OperationEnum("UnAssign",UNASSIGN_VALUE);
    public static final OperationEnum ActiveGetTask= new OperationEnum("ActiveGetTask",ACTIVEGETTASK_VALUE);
    public static final OperationEnum JoinAssign= new OperationEnum("JoinAssign",JOINASSIGN_VALUE);
    public static final OperationEnum ReUploadImage= new OperationEnum("ReUploadImage",REUPLOADIMAGE_VALUE);
    public static final OperationEnum Rectified= new OperationEnum("Rectified",RECTIFIED_VALUE);
    public static final OperationEnum Qualified= new OperationEnum("Qualified",QUALIFIED_VALUE);
    public static final OperationEnum UnQualified= new OperationEnum("UnQualified",UNQUALIFIED_VALUE);
    public static final OperationEnum cancelReScan = new OperationEnum("cancelReScan", CANCELRESCAN_VALUE);
    public static final OperationEnum JumpProcess = new OperationEnum("JumpProcess", JUMPPROCESS_VALUE);
    public static final OperationEnum ModifyPriority = new OperationEnum("ModifyPriority", MODIFYPRIORITY_VALUE);

    /**
     * Takes the name first and the code second, the reverse of the field declaration order;
     * swapping the arguments would make value() return the name.
     */
    private OperationEnum(String name, String operation) {
        this.name = name;
        this.value = operation;
    }
    /**
     * Returns the code, for example "1" for Pass and "22" for ModifyPriority.
     */
    public String value() {
        return this.value;
    }
    /**
     * Returns the name given at construction, for example "JumpProcess".
     */
    public String getName() {
        return this.name;
    }

}
