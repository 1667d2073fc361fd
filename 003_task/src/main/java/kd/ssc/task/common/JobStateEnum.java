/*
 * Defines job state codes as string constants and wraps them in a fixed set of JobStateEnum
 * instances, following a class-based enum pattern. The constructor is private, so the eleven
 * static instances declared here are the only ones. value() returns an instance's code and
 * getName() returns the label given at construction.
 */
package kd.ssc.task.common;

/**
 * <p>Title:JobStateEnum </p>
 * <p>Description: 任务作业状态枚举 </p> 
 */

@Deprecated
public class JobStateEnum {
	/**
	 * Both fields are final and set only in the private constructor.
	 */
	private final String value;
    private final String name;
    
    public static final String PAUSE_VALUE = "0";//暂停
    public static final String NORMAL_VALUE = "1";//正常
    public static final String RESCAN_VALUE = "2";//重扫
    public static final String PASSED_VALUE = "3";//通过
    public static final String NOTPASSED_VALUE = "4";//不通过
    public static final String DISCARD_VALUE = "5";//废弃
    public static final String CALLBACK_VALUE = "6";//回退
    public static final String REUPLOAD_IMAGE_VALUE = "7";//补传影像
    public static final String REVERSEALLOT_VALUE = "8";//发起人取消提交任务、主动返还、系统退回到池的反分配
    public static final String REMOVEDUPLICATE_VALUE = "9";//任务去重
    public static final String ALLOCATIONERROR_VALUE = "10";//分配异常
    
    /**
     * equals is not overridden, so instances compare by reference. To match a stored code, compare
     * the value() strings or use the code constants above.
     */
    public static final JobStateEnum Pause = new JobStateEnum("Pause",PAUSE_VALUE);    
    public static final JobStateEnum ReScan = new JobStateEnum("ReScan",RESCAN_VALUE);    
    public static final JobStateEnum Normal = new JobStateEnum("Normal",NORMAL_VALUE);    
    public static final JobStateEnum Passed = new JobStateEnum("Passed",PASSED_VALUE);   
    public static final JobStateEnum NotPassed = new JobStateEnum("NotPassed",NOTPASSED_VALUE);    
    public static final JobStateEnum Discard = new JobStateEnum("Discard",DISCARD_VALUE);    
    public static final JobStateEnum CallBack = new JobStateEnum("CallBack",CALLBACK_VALUE);
    public static final JobStateEnum REUPLOAD_IMAGE = new JobStateEnum("REUPLOAD_IMAGE",REUPLOAD_IMAGE_VALUE);
    public static final JobStateEnum ReverseAllot =  new JobStateEnum("ReverseAllot",REVERSEALLOT_VALUE);
    public static final JobStateEnum RemoveDuplicate = new JobStateEnum("RemoveDuplicate",REMOVEDUPLICATE_VALUE);
    /**
     * The label AllocationError differs from the field name ALLOCATIONERROR, and getName() returns
     * the label.
     */
    public static final JobStateEnum ALLOCATIONERROR = new JobStateEnum("AllocationError",ALLOCATIONERROR_VALUE);
    
    private JobStateEnum(final String name, final String value) {
        this.name = name;
        this.value = value;
    }
    
    public String value() {
        return this.value;
    }
    public String getName() {
        return this.name;
    }
}
