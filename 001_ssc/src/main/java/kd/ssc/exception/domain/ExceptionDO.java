/*
 * Carries one exception-compensation record between code and two stored entities,
 * task_exceptionrecord and task_exceptionhistory. It is filled either from a DynamicObject,
 * copying only the properties that object's type declares, or from the three key values: bill id,
 * bill type and exception type. saveAndUpdate uses getUniqueFilter and getSaveObj to find the
 * task_exceptionrecord row that matches those three keys. If there is none, it starts a new row
 * with the FAILURE compensation status, then copies every non-null field onto the row and saves
 * it. saveHisTable instead always builds a fresh task_exceptionhistory row from a subset of the
 * fields.
 */
package kd.ssc.exception.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.constant.EntityField;
import kd.ssc.exception.enums.CompensateStatusEnum;
import kd.ssc.task.util.ObjectCloneUtil;

/**
 * <p>异常补偿-异常记录</p>
 */
public class ExceptionDO {

    /**
     * Together with billType and exceptionType, this forms the lookup key in getUniqueFilter, so
     * all three should be set before saveAndUpdate is called.
     */
    private String billId;

    private String billNo;

    private String billType;

    private String billTypeName;

    /**
     * 异常类型
     */
    private String exceptionType;

    /**
     * 请求参数
     */
    private String requestParam;

    /**
     * 失败原因
     */
    private String failureReason;

    /**
     * 失败消息
     */
    private String failureMsg;

    /**
     * 失败时间
     */
    private Date failureTime;

    /**
     * 重试时间
     */
    private Date retryTime;

    /**
     * 重试次数
     */
    private Integer retryCounts;

    /**
     * 是否已发送告警
     */
    private Integer isNotified;

    /**
     * 告警类型
     */
    private String notifyType;

    /**
     * 告警成员
     */
    private String notifyMember;

    /**
     * 补偿状态
     */
    private String compensateStatus;

    /**
     * dealType, like exceptionType and compensateStatus, is also copied to the history row by
     * saveHisTable.
     */
    private String dealType;

    /**
     * Stored in the inftype column; sourceSystem below maps to the sourcesys column.
     */
    private String interfaceType;

    private String sourceSystem;

    private Long applicant;

    private Long applOrg;

    private String isCompensate;

    /**
     * Reached only through this() in the DynamicObject constructor, and leaves every field null
     * until it is copied.
     */
    private ExceptionDO() {
    }

    /**
     * Property names are gathered first so that each field is read only when the source entity
     * type declares it. A DynamicObject built with a partial field list therefore leaves the
     * undeclared fields null.
     */
    public ExceptionDO(DynamicObject dyn) {
        this();
        DataEntityPropertyCollection properties = dyn.getDataEntityType().getProperties();
        List<String> propertyNames = new ArrayList<>();
        for (IDataEntityProperty prop : properties) {
            propertyNames.add(prop.getName());
        }
        if (propertyNames.contains("billid"))
            this.billId = dyn.getString("billid");
        if (propertyNames.contains("billno"))
            this.billNo = dyn.getString("billno");
        if (propertyNames.contains("billtype"))
            this.billType = dyn.getString("billtype");
        if (propertyNames.contains("billtypename"))
            this.billTypeName = dyn.getString("billtypename");
        if (propertyNames.contains("exceptiontype"))
            this.exceptionType = dyn.getString("exceptiontype");
        // Presence is tested on requestparam, but the value comes from requestparam_tag, the
        // column that saveAndUpdate and saveHisTable write the full text to.
        if (propertyNames.contains("requestparam"))
            this.requestParam = dyn.getString("requestparam_tag");
        // The failurereason column feeds failureMsg (the short text) and failurereason_tag feeds
        // failureReason. Both are taken when failurereason is declared, with no separate check for
        // the tag.
        if (propertyNames.contains("failurereason")) {
            this.failureMsg = dyn.getString("failurereason");
            this.failureReason = dyn.getString("failurereason_tag");
        }
        if (propertyNames.contains("failuretime"))
            this.failureTime = dyn.getDate("failuretime");
        if (propertyNames.contains("retrytime"))
            this.retryTime = dyn.getDate("retrytime");
        if (propertyNames.contains("retrycounts"))
            this.retryCounts = dyn.getInt("retrycounts");
        if (propertyNames.contains("isnotified"))
            this.isNotified = dyn.getInt("isnotified");
        if (propertyNames.contains("notifytype"))
            this.notifyType = dyn.getString("notifytype");
        if (propertyNames.contains("notifymember"))
            this.notifyMember = dyn.getString("notifymember");
        if (propertyNames.contains("compensatestatus"))
            this.compensateStatus = dyn.getString("compensatestatus");
        if (propertyNames.contains("dealtype"))
            this.dealType = dyn.getString("dealtype");
        if (propertyNames.contains("inftype"))
            this.interfaceType = dyn.getString("inftype");
        if (propertyNames.contains("sourcesys"))
            this.sourceSystem = dyn.getString("sourcesys");
        if (propertyNames.contains("applicant"))
            this.applicant = dyn.getLong("applicant");
        if (propertyNames.contains("applorg"))
            this.applOrg = dyn.getLong("applorg");
        if (propertyNames.contains("iscompensate"))
            this.isCompensate = dyn.getString("iscompensate");
    }

    /**
     * Sets only the three lookup keys. Calling saveAndUpdate right after writes those keys plus,
     * for a new row, the FAILURE status set in getSaveObj.
     */
    public ExceptionDO(String billId, String billType, String exceptionType) {
        this.billId = billId;
        this.billType = billType;
        this.exceptionType = exceptionType;
    }

    /**
     * Every assignment below is guarded by a null check, so a null field leaves whatever the row
     * returned by getSaveObj already holds. This method cannot clear a stored value back to null.
     * Values are applied on top of either the existing row or a new one.
     */
    public void saveAndUpdate() {
        DynamicObject saveData = getSaveObj();
        if (this.billId != null) {
            saveData.set("billid", this.billId);
        }
        if (this.billNo != null) {
            saveData.set("billno", this.billNo);
        }
        if (this.billType != null) {
            saveData.set("billtype", this.billType);
        }
        if (this.billTypeName != null) {
            saveData.set("billtypename", this.billTypeName);
        }
        if (this.exceptionType != null) {
            saveData.set("exceptiontype", this.exceptionType);
        }
        if (this.requestParam != null) {
            saveData.set("requestparam_tag", this.requestParam);
        }
        // Cuts the message to its first 200 characters and keeps the cut text in the field, so
        // getFailureMsg returns the shortened value afterwards. For example, a 250-character
        // message is stored as characters 0 to 199.
        if (this.failureMsg != null) {
            if (this.failureMsg.length() > 200) {
                this.failureMsg = this.failureMsg.substring(0, 200);
            }
            saveData.set("failurereason", this.failureMsg);
        }
        if (this.failureReason != null) {
            saveData.set("failurereason_tag", this.failureReason);
        }
        if (this.failureTime != null) {
            saveData.set("failuretime", this.failureTime);
        }
        if (this.retryTime != null) {
            saveData.set("retrytime", this.retryTime);
        }
        if (this.retryCounts != null) {
            // Counters and the notified flag are boxed Integers, so null can mean "not set" and be
            // skipped here rather than written as 0.
            saveData.set("retrycounts", this.retryCounts);
        }
        if (this.isNotified != null) {
            saveData.set("isnotified", this.isNotified);
        }
        if (this.notifyType != null) {
            saveData.set("notifytype", this.notifyType);
        }
        if (this.notifyMember != null) {
            saveData.set("notifymember", this.notifyMember);
        }
        if (this.compensateStatus != null) {
            saveData.set("compensatestatus", this.compensateStatus);
        }
        if (this.dealType != null) {
            saveData.set("dealtype", this.dealType);
        }
        if (this.interfaceType != null) {
            saveData.set("inftype", this.interfaceType);
        }
        if (this.sourceSystem != null) {
            saveData.set("sourcesys", this.sourceSystem);
        }
        if (this.applicant != null) {
            saveData.set("applicant", this.applicant);
        }
        if (this.applOrg != null) {
            saveData.set("applorg", this.applOrg);
        }
        if (this.isCompensate != null) {
            saveData.set("iscompensate", this.isCompensate);
        }
        SaveServiceHelper.save(new DynamicObject[]{saveData});
    }

    /**
     * Unlike saveAndUpdate, there is no lookup, so each call adds a new history row. Only these
     * are copied: bill id and number, exception type, deal type, retry time, status, failure
     * message and reason, failure time, and request parameters. Bill type, retry count,
     * notification and applicant fields are not.
     */
    public void saveHisTable() {
        DynamicObject saveData = BusinessDataServiceHelper.newDynamicObject("task_exceptionhistory");
        if (this.billId != null) {
            saveData.set("billid", this.billId);
        }
        if (this.billNo != null) {
            saveData.set("billno", this.billNo);
        }
        if (this.exceptionType != null) {
            saveData.set("exceptiontype", this.exceptionType);
        }
        if (this.dealType != null) {
            saveData.set("dealtype", this.dealType);
        }
        if (this.retryTime != null) {
            saveData.set("retrytime", this.retryTime);
        }
        if (this.compensateStatus != null) {
            saveData.set("compensatestatus", this.compensateStatus);
        }
        // Same 200-character cut as in saveAndUpdate, and the cut text is also written back to
        // failureMsg.
        if (this.failureMsg != null) {
            if (this.failureMsg.length() > 200) {
                this.failureMsg = this.failureMsg.substring(0, 200);
            }
            saveData.set("failurereason", this.failureMsg);
        }
        if (this.failureReason != null) {
            saveData.set("failurereason_tag", this.failureReason);
        }
        if (this.failureTime != null) {
            saveData.set("failuretime", this.failureTime);
        }
        // The full text goes to requestparam_tag and a shortened copy goes to requestparam. Only
        // text longer than 200 characters passes through StringUtils.substring, with bounds 0 and
        // 199; text of exactly 200 characters is kept whole.
        if (this.requestParam != null) {
            saveData.set("requestparam_tag", this.requestParam);
            String reqParam = this.requestParam;
            if (reqParam.length() > 200) {
                reqParam = StringUtils.substring(reqParam, 0, 199);
            }
            saveData.set("requestparam", reqParam);
        }
        SaveServiceHelper.save(new DynamicObject[]{saveData});
    }

    /**
     * Two queries run in turn: exists checks for a row matching the three keys, and only then does
     * loadSingle read it with the columns from getSelectedField. A loaded row keeps its stored
     * compensatestatus unless compensateStatus is set; only a new row gets FAILURE as its starting
     * status.
     */
    private DynamicObject getSaveObj() {
        QFilter[] qFilters = getUniqueFilter();
        String selectFields = getSelectedField();
        if (QueryServiceHelper.exists("task_exceptionrecord", qFilters)) {
            return BusinessDataServiceHelper.loadSingle("task_exceptionrecord", selectFields, qFilters);
        }
        DynamicObject saveData = BusinessDataServiceHelper.newDynamicObject("task_exceptionrecord");
        saveData.set("compensatestatus", CompensateStatusEnum.FAILURE.getValue());
        return saveData;
    }

    /**
     * Builds one equality filter per key column from the current field value. Changing billId,
     * billType or exceptionType before saving changes which row is found.
     */
    private QFilter[] getUniqueFilter() {
        QFilter[] qFilters = new QFilter[3];
        qFilters[0] = new QFilter("billid", "=", this.billId);
        qFilters[1] = new QFilter("billtype", "=", this.billType);
        qFilters[2] = new QFilter("exceptiontype", "=", this.exceptionType);
        return qFilters;
    }

    /**
     * Covers every column that saveAndUpdate may set, plus the short requestparam column. When
     * adding a column, keep this list and the set calls in saveAndUpdate in step.
     */
    private String getSelectedField() {
        return EntityField.buildSelectField("billid",
                "billno",
                "billtype",
                "billtypename",
                "exceptiontype",
                "requestparam",
                "requestparam_tag",
                "failurereason",
                "failurereason_tag",
                "failuretime",
                "retrytime",
                "retrycounts",
                "isnotified",
                "notifytype",
                "notifymember",
                "compensatestatus",
                "dealtype",
                "inftype",
                "sourcesys",
                "applicant",
                "applorg",
                "iscompensate"
                );
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

    public String getRequestParam() {
        return requestParam;
    }

    public void setRequestParam(String requestParam) {
        this.requestParam = requestParam;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    /**
     * Both Date accessors pass the value through ObjectCloneUtil.cloneObject on read and on write.
     * The DynamicObject constructor, by contrast, assigns the stored dates directly.
     */
    public Date getFailureTime() {
        return (Date) ObjectCloneUtil.cloneObject(failureTime);
    }

    public void setFailureTime(Date failureTime) {
        this.failureTime = (Date) ObjectCloneUtil.cloneObject(failureTime);
    }

    public Date getRetryTime() {
        return (Date) ObjectCloneUtil.cloneObject(retryTime);
    }

    public void setRetryTime(Date retryTime) {
        this.retryTime = (Date) ObjectCloneUtil.cloneObject(retryTime);
    }

    public Integer getRetryCounts() {
        return retryCounts;
    }

    public void setRetryCounts(Integer retryCounts) {
        this.retryCounts = retryCounts;
    }

    public Integer getIsNotified() {
        return isNotified;
    }

    public void setIsNotified(Integer isNotified) {
        this.isNotified = isNotified;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getNotifyMember() {
        return notifyMember;
    }

    public void setNotifyMember(String notifyMember) {
        this.notifyMember = notifyMember;
    }

    public String getCompensateStatus() {
        return compensateStatus;
    }

    public void setCompensateStatus(String compensateStatus) {
        this.compensateStatus = compensateStatus;
    }

    public String getBillTypeName() {
        return billTypeName;
    }

    public void setBillTypeName(String billTypeName) {
        this.billTypeName = billTypeName;
    }

    public String getDealType() {
        return dealType;
    }

    public void setDealType(String dealType) {
        this.dealType = dealType;
    }

    public String getInterfaceType() {
        return interfaceType;
    }

    public void setInterfaceType(String interfaceType) {
        this.interfaceType = interfaceType;
    }

    public String getSourceSystem() {
        return sourceSystem;
    }

    public void setSourceSystem(String sourceSystem) {
        this.sourceSystem = sourceSystem;
    }

    public Long getApplicant() {
        return applicant;
    }

    public void setApplicant(Long applicant) {
        this.applicant = applicant;
    }

    public Long getApplOrg() {
        return applOrg;
    }

    public void setApplOrg(Long applOrg) {
        this.applOrg = applOrg;
    }

    /**
     * This value is stored in the failurereason column and cut to 200 characters on save.
     * getFailureReason's value goes to failurereason_tag without a length limit.
     */
    public String getFailureMsg() {
        return failureMsg;
    }

    public void setFailureMsg(String failureMsg) {
        this.failureMsg = failureMsg;
    }

    public String getIsCompensate() {
        return isCompensate;
    }

    public void setIsCompensate(String isCompensate) {
        this.isCompensate = isCompensate;
    }

    /**
     * Prints every field except failureMsg.
     */
    @Override
    public String toString() {
        return "ExceptionDO{" +
                "billId='" + billId + '\'' +
                ", billNo='" + billNo + '\'' +
                ", billType='" + billType + '\'' +
                ", billTypeName='" + billTypeName + '\'' +
                ", exceptionType='" + exceptionType + '\'' +
                ", requestParam='" + requestParam + '\'' +
                ", failureReason='" + failureReason + '\'' +
                ", failureTime=" + failureTime +
                ", retryTime=" + retryTime +
                ", retryCounts=" + retryCounts +
                ", isNotified=" + isNotified +
                ", notifyType='" + notifyType + '\'' +
                ", notifyMember='" + notifyMember + '\'' +
                ", compensateStatus='" + compensateStatus + '\'' +
                ", dealType='" + dealType + '\'' +
                ", interfaceType='" + interfaceType + '\'' +
                ", sourceSystem='" + sourceSystem + '\'' +
                ", applicant=" + applicant +
                ", applOrg=" + applOrg +
                ", isCompensate=" + isCompensate +
                '}';
    }
}
