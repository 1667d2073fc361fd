/*
 * Describes one recorded error, naming the entity and data key concerned, an error state, a short
 * message, a stack text and a creation time, and saves it to the som_knowledge_excp entity.
 * save2DB writes a single record, while the static batchSave2DB builds one row per DTO and saves
 * them in one call. Both put errorInfo in the errorstack field and errorStack in errorstack_tag.
 */
package kd.ssc.smartcs.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description: 异常信息
 */
public class ExcpDto {

    private String entityNum = "";  //实体
    private String dataId = "";  //数据主键
    private String errorState = "";   //错误状态
    /**
     * Unlike the other fields, errorInfo has no default and stays null until set.
     */
    private String errorInfo;  //错误信息
    private String errorStack = "";  //错误堆栈
    private Date createTime = new Date();  //创建时间

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public String getErrorState() {
        return errorState;
    }

    public void setErrorState(String errorState) {
        this.errorState = errorState;
    }

    public String getErrorStack() {
        return errorStack;
    }

    public void setErrorStack(String errorStack) {
        this.errorStack = errorStack;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        // Null is stored as is; longer text is cut to its first 255 characters, so a 400-character
        // message keeps characters 0 to 254.
        if (errorInfo != null) {
            if (errorInfo.length() > 255) {
                errorInfo = errorInfo.substring(0, 255);
            }
        }
        this.errorInfo = errorInfo;
    }

    @Override
    public String toString() {
        return "ExcpDto{" +
                "entityNum='" + entityNum + '\'' +
                ", dataId='" + dataId + '\'' +
                ", errorState='" + errorState + '\'' +
                ", errorInfo='" + errorInfo + '\'' +
                ", createTime=" + createTime +
                '}';
    }

    public void save2DB(){

        DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("som_knowledge_excp");
        dyo.set("entitynum",this.getEntityNum());
        // dataId must hold a decimal long here: the empty default makes Long.parseLong throw
        // NumberFormatException before anything is saved.
        dyo.set("dataid",Long.parseLong(this.getDataId()));
        dyo.set("errorstate",this.getErrorState());
        dyo.set("errorstack",this.getErrorInfo());
        dyo.set("errorstack_tag",this.getErrorStack());
        dyo.set("createtime",this.getCreateTime());

        SaveServiceHelper.save(new DynamicObject[]{dyo});

    }

    public static int batchSave2DB(List<ExcpDto> dtos){
        // Null or empty input returns 0 before any save.
        if (dtos == null || dtos.size() == 0) {
            return 0;
        }
        List<DynamicObject> dyos = new ArrayList<>(dtos.size());
        for (ExcpDto dto:dtos) {
            DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("som_knowledge_excp");
            dyo.set("entitynum",dto.getEntityNum());
            // Unlike save2DB, dataId is set as the raw string without parsing.
            dyo.set("dataid",dto.getDataId());
            dyo.set("errorstate",dto.getErrorState());
            dyo.set("errorstack",dto.getErrorInfo());
            dyo.set("errorstack_tag",dto.getErrorStack());
            dyo.set("createtime",dto.getCreateTime());
            dyos.add(dyo);
        }
        // The result is the length of the array that save returns, or 0 if it returns null.
        Object[] rtn = SaveServiceHelper.save(dyos.toArray(new DynamicObject[0]));
        if (rtn == null) {
            return 0;
        } else {
            return rtn.length;
        }
    }

}
