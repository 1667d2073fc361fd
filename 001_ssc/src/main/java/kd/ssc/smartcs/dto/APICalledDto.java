/*
 * Holds the details of one outbound API call (method, parameters, result, success flag, call time,
 * trace ID, operation and private input) and writes them as a row of the som_smartcs_api_call
 * entity through save2DB. Callers fill it through the setters, then call save2DB; every text field
 * starts as an empty string, callTime as the construction time and calledSuccess as true.
 */
package kd.ssc.smartcs.dto;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description: 调用API信息
 */
public class APICalledDto {

    /**
     * The empty-string defaults matter: save2DB calls length() on parameter, result and
     * privateParamter, so setting any of them to null makes it throw NullPointerException.
     */
    private String method = "";
    private String parameter = "";
    private String result = "";
    private boolean calledSuccess = true;
    private Date callTime = new Date();
    //对应车企交互的tranceId
    private String traceId = "";
    private String operate = "";
    //字段调用api传入的私有信息
    private String privateParamter = "";

    @Override
    public String toString() {
        return "APICalledDto{" +
                "method='" + method + '\'' +
                ", parameter='" + parameter + '\'' +
                ", result='" + result + '\'' +
                ", calledSuccess=" + calledSuccess +
                ", callTime=" + callTime +
                ", traceId='" + traceId + '\'' +
                ", operate='" + operate + '\'' +
                ", privateParamter='" + privateParamter + '\'' +
                '}';
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean isCalledSuccess() {
        return calledSuccess;
    }

    public void setCalledSuccess(boolean calledSuccess) {
        this.calledSuccess = calledSuccess;
    }

    public Date getCallTime() {
        return callTime;
    }

    public void setCallTime(Date callTime) {
        this.callTime = callTime;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public String getPrivateParamter() {
        return privateParamter;
    }

    public void setPrivateParamter(String privateParamter) {
        this.privateParamter = privateParamter;
    }

    /**
     * Each long text goes into the row twice: in full into its _tag field and, cut to at most 255
     * characters, into the plain field. For example, a 300-character parameter fills parameter_tag
     * with all 300 characters and parameter with the first 255.
     */
    public void save2DB(){

        DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("som_smartcs_api_call");
        dyo.set("method", this.getMethod());
        dyo.set("parameter_tag",this.getParameter());
        dyo.set("result_tag",this.getResult());
        dyo.set("success",this.isCalledSuccess());
        // callTime is written to createtime, so a value set before saving replaces the
        // construction time.
        dyo.set("createtime",this.getCallTime());
        dyo.set("traceid",this.getTraceId());
        dyo.set("operate",this.getOperate());
        dyo.set("privateinput_tag",this.getPrivateParamter());
        String absPara = this.getParameter();
        if (absPara.length()>255) {
            absPara = absPara.substring(0,255);
        }
        dyo.set("parameter",absPara);
        String absResult = this.getResult();
        if (absResult.length()>255) {
            absResult = absResult.substring(0,255);
        }
        dyo.set("result",absResult);
        String privateInput = this.getPrivateParamter();
        if (privateInput.length()>255) {
            privateInput = privateInput.substring(0,255);
        }
        dyo.set("privateinput",privateInput);
        // The record is saved alone as a one-element array, so each call of save2DB saves one
        // newly created object.
        SaveServiceHelper.save(new DynamicObject[]{dyo});

    }

}
