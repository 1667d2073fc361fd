/*
 * Defines string constants used as map keys, in three groups that share a name prefix; the class
 * holds no state or behaviour.
 */
package kd.ssc.exception.constant;

public class MapKey {

    public static final String COMPENKEY_WFTASK_BILLID = "billId";
    public static final String COMPENKEY_WFTASK_BILLTYPEID = "billTypeId";
    public static final String COMPENKEY_WFTASK_TASKTYPEID = "taskTypeId";
    public static final String COMPENKEY_WFTASK_WORKFLOWID = "workflowId";

    /**
     * These values repeat the ones in the group above (billId, billTypeId, taskTypeId), so a
     * constant from either group reads and writes the same map entry.
     */
    public static final String COMPENKEY_RULETASK_TASKTYPEID = "taskTypeId";
    public static final String COMPENKEY_RULETASK_BILLTYPEID = "billTypeId";
    public static final String COMPENKEY_RULETASK_BILLID = "billId";
    public static final String COMPENKEY_RULETASK_SSCID = "sscId";
    public static final String COMPENKEY_RULETASK_EXECUTEOPNUMBER = "executeOpNumber";
    public static final String COMPENKEY_RULETASK_REVERSEOPNUMBER = "reverseOpNumber";
    public static final String COMPENKEY_RULETASK_TASKSUBJECTID = "taskSubjectId";

    public static final String COMPENKEY_SYN_WFSTAS_TASKID = "taskId";
    public static final String COMPENKEY_SYN_WFSTAS_AUDTMSG = "msg";
    public static final String COMPENKEY_SYN_WFSTAS_CHECKPERSON = "checkPerson";
}
