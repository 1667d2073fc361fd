/*
 * Carries one bill exception record and converts it to and from ExceptionDO. Instances come from
 * either constructor or from the nested builder, none of which validate anything. transform2Do
 * checks the record with ExceptionHelperUtil.isLegalDto, copies each non-null field into a new
 * ExceptionDO, then queries form metadata and the bill itself to add the bill type name, bill
 * number, applicant and applying org. transformFromDo goes the other way and overwrites only the
 * fields the ExceptionDO has set. failureTime passes through ObjectCloneUtil.cloneObject in its
 * setter, its getter and the builder.
 */
package kd.ssc.exception.dto;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.constant.EntityField;
import kd.ssc.exception.domain.ExceptionDO;
import kd.ssc.exception.factory.GetOrgByDifBillFactory;
import kd.ssc.exception.factory.GetUserByDifBillFactory;
import kd.ssc.exception.util.ExceptionHelperUtil;
import kd.ssc.task.util.ObjectCloneUtil;

public class ExceptionDTO {
    private String billId;

    private String billType;

    private String exceptionCode;

    private String requestParam;

    private String failureReason;

    private String failureMsg;

    private Date failureTime;

    private String dealType;

    private String interfaceType;

    private String sourceSystem;

    private String isCompensate;


    /**
     * Only the three identifying fields are set; every other field stays null until a setter or
     * transformFromDo fills it.
     */
    public ExceptionDTO(String billId, String billType, String exceptionCode) {
        this.billId = billId;
        this.billType = billType;
        this.exceptionCode = exceptionCode;
    }

    public ExceptionDTO(String billId, String billType, String exceptionCode, String requestParam, String failureReason) {
        this.billId = billId;
        this.billType = billType;
        this.exceptionCode = exceptionCode;
        this.requestParam = requestParam;
        this.failureReason = failureReason;
    }

    /**
     * Returns null, without querying anything, when isLegalDto rejects this DTO, so callers must
     * check the result before using it.
     */
    public ExceptionDO transform2Do() {
        if (!ExceptionHelperUtil.isLegalDto(this)) {
            return null;
        }

        // exceptionCode is passed as the ExceptionDO's exception type; transformFromDo maps it
        // back through getExceptionType.
        ExceptionDO exceptionDo = new ExceptionDO(billId, billType, exceptionCode);

        // Each optional field is copied only when non-null, so no ExceptionDO setter is ever
        // called with null from here.
        if (requestParam != null) {
            exceptionDo.setRequestParam(requestParam);
        }
        if (failureMsg != null) {
            exceptionDo.setFailureMsg(failureMsg);
        }
        if (failureReason != null) {
            exceptionDo.setFailureReason(failureReason);
        }
        if (failureTime != null) {
            // Passes the failureTime field itself, not getFailureTime, so cloneObject is not
            // applied on this path.
            exceptionDo.setFailureTime(failureTime);
        }
        if (dealType != null) {
            exceptionDo.setDealType(dealType);
        }
        if (interfaceType != null) {
            exceptionDo.setInterfaceType(interfaceType);
        }
        if (sourceSystem != null) {
            exceptionDo.setSourceSystem(sourceSystem);
        }
        if (isCompensate != null) {
            exceptionDo.setIsCompensate(isCompensate);
        }

        //最后补充从单据查询到的字段
        qryAndSetInf2Do(exceptionDo);

        return exceptionDo;
    }

    /**
     * 查询单据相关信息（单据类型名称、单据号、申请人和申请组织）并设置到单据异常对象
     * @param exceptionDo
     */
    private void qryAndSetInf2Do(ExceptionDO exceptionDo) {

        // 查询单据类型名称
        String billTypeFileds = EntityField.buildSelectField("name");
        // The bill type string is matched against the number field of bos_formmeta. If no form
        // matches, the bill type name is simply left unset.
        QFilter[] billTypeQfilters = new QFilter[] {new QFilter("number", "=", this.billType)};
        if (QueryServiceHelper.exists("bos_formmeta", billTypeQfilters)) {
            DynamicObject dyo = QueryServiceHelper.queryOne("bos_formmeta",
                    billTypeFileds, billTypeQfilters);
            // A blank name is skipped, so the ExceptionDO keeps whatever bill type name it had.
            String billTypeName = dyo.getString("name");
            if (StringUtils.isNotBlank(billTypeName)) {
                exceptionDo.setBillTypeName(billTypeName);
            }
        }

        // 根据传入的单据ID查询是否存在指定的单据
        QFilter[] qFilters = new QFilter[] {new QFilter("id", "=", Long.valueOf(this.billId))};
        // billType doubles as the entity name to query. The id filter above uses
        // Long.valueOf(billId), which throws NumberFormatException when billId is not a decimal
        // number, so transform2Do fails rather than returning null in that case.
        if (QueryServiceHelper.exists(this.billType, qFilters)) {
            String selectFields = EntityField.buildSelectField("billno");
            // A null field name from either factory means that bill type has no org or user field
            // to read. For a type where both return a name, the query selects billno plus those
            // two fields; otherwise it selects billno alone.
            String org = GetOrgByDifBillFactory.getOrg(billType);
            if (org != null) {
                selectFields = EntityField.buildSelectField(selectFields, org);
            }
            String user = GetUserByDifBillFactory.getUser(billType);
            if (user != null) {
                selectFields = EntityField.buildSelectField(selectFields, user);
            }
            DynamicObject dyo = QueryServiceHelper.queryOne(this.billType, selectFields, qFilters);
            String billNo = dyo.getString("billno");
            if (StringUtils.isNotBlank(billNo)) {
                exceptionDo.setBillNo(billNo);
            }
            // 申请人
            if (user != null) {
                // Reads the id under the same field name added to the select list. It becomes the
                // applicant only if a bos_user record with that id exists.
                Long creator = dyo.getLong(user);
                if (QueryServiceHelper.exists("bos_user", creator)) {
                    exceptionDo.setApplicant(creator);
                }
            }
            // 申请组织
            if (org != null) {
                // Same pattern for the org id, checked against bos_org before it becomes the
                // applying org.
                Long orgId = dyo.getLong(org);
                if (QueryServiceHelper.exists("bos_org", orgId)) {
                    exceptionDo.setApplOrg(orgId);
                }
            }
        }
    }

    /**
     * A null argument leaves this DTO untouched. Each field is overwritten only when the
     * ExceptionDO value is non-null, so values already on the DTO survive wherever the DO has
     * nothing.
     */
    public void transformFromDo(ExceptionDO exceptionDo) {
        if (exceptionDo == null) {
            return;
        }
        if (exceptionDo.getBillId() != null) {
            this.setBillId(exceptionDo.getBillId());
        }
        if (exceptionDo.getBillType() != null) {
            this.setBillType(exceptionDo.getBillType());
        }
        if (exceptionDo.getExceptionType() != null) {
            this.setExceptionCode(exceptionDo.getExceptionType());
        }
        if (exceptionDo.getRequestParam() != null) {
            this.setRequestParam(exceptionDo.getRequestParam());
        }
        if (exceptionDo.getFailureMsg() != null) {
            this.setFailureMsg(exceptionDo.getFailureMsg());
        }
        if (exceptionDo.getFailureReason() != null) {
            this.setFailureReason(exceptionDo.getFailureReason());
        }
        if (exceptionDo.getFailureTime() != null) {
            // Goes through setFailureTime, so the incoming date passes through cloneObject before
            // it is stored.
            this.setFailureTime(exceptionDo.getFailureTime());
        }
        if (exceptionDo.getDealType() != null) {
            this.setDealType(exceptionDo.getDealType());
        }
        if (exceptionDo.getInterfaceType() != null) {
            this.setInterfaceType(exceptionDo.getInterfaceType());
        }
        if (exceptionDo.getSourceSystem() != null) {
            this.setSourceSystem(exceptionDo.getSourceSystem());
        }
        if (exceptionDo.getIsCompensate() != null) {
            this.setIsCompensate(exceptionDo.getIsCompensate());
        }
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getExceptionCode() {
        return exceptionCode;
    }

    public void setExceptionCode(String exceptionCode) {
        this.exceptionCode = exceptionCode;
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

    public Date getFailureTime() {
        // Every read passes through cloneObject, matching what setFailureTime does on write.
        return ObjectCloneUtil.cloneObject(failureTime);
    }

    public void setFailureTime(Date failureTime) {
        this.failureTime = ObjectCloneUtil.cloneObject(failureTime);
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

    @Override
    public String toString() {
        // Lists every field except failureMsg, and prints the failureTime field directly.
        return "ExceptionDTO{" +
                "billId='" + billId + '\'' +
                ", billType='" + billType + '\'' +
                ", exceptionCode='" + exceptionCode + '\'' +
                ", requestParam='" + requestParam + '\'' +
                ", failureReason='" + failureReason + '\'' +
                ", failureTime=" + failureTime +
                ", dealType='" + dealType + '\'' +
                ", interfaceType='" + interfaceType + '\'' +
                ", sourceSystem='" + sourceSystem + '\'' +
                ", isCompensate='" + isCompensate + '\'' +
                '}';
    }

    /**
     * A fluent builder in which each setter stores its value and returns the same builder, so
     * calls can be chained in any order. build() passes the builder to the
     * ExceptionDTO(ExceptionDTOBuilder) constructor. Nothing is validated here; the legality check
     * only runs later in transform2Do.
     */
    public static class ExceptionDTOBuilder{
        private String billId;
        private String billType;
        private String exceptionCode;
        private String requestParam;
        private String failureReason;
        private String failureMsg;
        private Date failureTime;
        private String dealType;
        private String interfaceType;
        private String sourceSystem;
        private String isCompensate;

        public ExceptionDTOBuilder() {

        }

        public ExceptionDTOBuilder billId(String billId){
            this.billId = billId;
            return this;
        }

        public ExceptionDTOBuilder billType(String billType){
            this.billType = billType;
            return this;
        }

        public ExceptionDTOBuilder exceptionCode(String exceptionCode){
            this.exceptionCode = exceptionCode;
            return this;
        }

        public ExceptionDTOBuilder requestParam(String requestParam){
            this.requestParam = requestParam;
            return this;
        }

        public ExceptionDTOBuilder failureReason(String failureReason){
            this.failureReason = failureReason;
            return this;
        }

        public ExceptionDTOBuilder failureMsg(String failureMsg){
            this.failureMsg = failureMsg;
            return this;
        }

        public ExceptionDTOBuilder failureTime(Date failureTime){
            // The date passes through cloneObject once, when it is set on the builder.
            this.failureTime = ObjectCloneUtil.cloneObject(failureTime);
            return this;
        }

        public ExceptionDTOBuilder dealType(String dealType){
            this.dealType = dealType;
            return this;
        }

        public ExceptionDTOBuilder interfaceType(String interfaceType){
            this.interfaceType = interfaceType;
            return this;
        }

        public ExceptionDTOBuilder sourceSystem(String sourceSystem){
            this.sourceSystem = sourceSystem;
            return this;
        }

        public ExceptionDTOBuilder isCompensate(String isCompensate){
            this.isCompensate = isCompensate;
            return this;
        }

        /**
         * Can be called more than once; each call creates a new ExceptionDTO from the builder's
         * current values.
         */
        public ExceptionDTO build(){
            return new ExceptionDTO(this);
        }

    }

    /**
     * Copies all eleven builder fields one by one. failureTime is assigned without another
     * cloneObject call, because the builder already applied one when the date was set.
     */
    public ExceptionDTO(ExceptionDTOBuilder builder){
        this.billId = builder.billId;
        this.billType = builder.billType;
        this.exceptionCode = builder.exceptionCode;
        this.requestParam = builder.requestParam;
        this.failureReason = builder.failureReason;
        this.failureMsg = builder.failureMsg;
        this.failureTime = builder.failureTime;
        this.dealType = builder.dealType;
        this.interfaceType = builder.interfaceType;
        this.sourceSystem = builder.sourceSystem;
        this.isCompensate = builder.isCompensate;
    }

    /**
     * Equivalent to calling new ExceptionDTOBuilder(); every builder field starts as null.
     */
    public static ExceptionDTOBuilder builder(){
        return new ExceptionDTOBuilder();
    }

}
