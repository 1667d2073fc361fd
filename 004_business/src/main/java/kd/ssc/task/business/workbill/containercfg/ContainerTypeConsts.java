package kd.ssc.task.business.workbill.containercfg;

/**
 * 容器类型常量
 * 
 */
public class ContainerTypeConsts {

    /**
     * 字段集容器
     */
    public static final String FIELD_SET_PANEL = "0";

    /**
     * 高级面板(可增加单据体)
     */
    public static final String ADV_CONTAINER = "1";
}
