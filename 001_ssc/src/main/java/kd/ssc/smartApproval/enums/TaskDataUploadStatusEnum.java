/*
 * Tracks where a task's data stands in its upload to the algorithm interface, as string codes "0"
 * to "3" read through getValue.
 */
package kd.ssc.smartApproval.enums;

public enum TaskDataUploadStatusEnum {

    NotUpload("0"),//未上传
    Uploaded("1"),//已上传
    ErrorRetry("2"),//调用算法接口失败，待重新上传
    DataError("3");//接口返回数据相关的错误


    private String value ;

    private  TaskDataUploadStatusEnum(String val){
        this.value = val;
    }

    public String getValue(){
        return this.value;
    }
}
