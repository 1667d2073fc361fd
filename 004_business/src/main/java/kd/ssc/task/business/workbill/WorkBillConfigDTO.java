/*
 * Carries every setting needed to generate or update the bill form metadata for one work bill: the
 * owning application, the form id, number and name, the header table name, the database route, and
 * two lists of container configs. WorkBillConfigDTOBuilder fills it from a work bill record and
 * sets only the container list. The list of containers to delete starts empty and stays empty
 * unless a caller sets it.
 */
package kd.ssc.task.business.workbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.ssc.task.business.workbill.containercfg.ContainerApCfg;

/**
 * 工单配置：由工单生成的单据表单元数据模型的全部配置
 */
public class WorkBillConfigDTO {

    /**
     * 表单所属应用ID
     */
    private String bizAppId;
    /**
     * 表单ID，表单尚未生成时为空
     */
    private String formId;
    /**
     * 表单标识
     */
    private String formNumber;
    /**
     * 表单名称
     */
    private LocaleString formName;
    /**
     * 单据头数据库表名
     */
    private String tableName;
    /**
     * 数据库路由
     */
    private String dbRoute;
    /**
     * 表单上的容器
     */
    private List<ContainerApCfg> containerCfgLi = new ArrayList<>(4);
    /**
     * 要从表单删除的容器
     */
    private List<ContainerApCfg> delContainerCfgLi = new ArrayList<>(2);

    /**
     * The application id can only be given here, since it has no setter, so an instance is tied to
     * one application for its whole life.
     */
    public WorkBillConfigDTO(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public LocaleString getFormName() {
        return formName;
    }

    public void setFormName(LocaleString formName) {
        this.formName = formName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDBRoute() {
        return dbRoute;
    }

    public void setDBRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    /**
     * Returns the live list rather than a copy, so adding a container to the result changes this
     * config directly.
     */
    public List<ContainerApCfg> getContainerCfgLi() {
        return containerCfgLi;
    }

    public void setContainerCfgLi(List<ContainerApCfg> containerCfgLi) {
        this.containerCfgLi = containerCfgLi;
    }

    /**
     * Starts as an empty list of capacity 2, so callers can iterate it without a null check unless
     * a setter has replaced it.
     */
    public List<ContainerApCfg> getDelContainerCfgLi() {
        return delContainerCfgLi;
    }

    /**
     * Replaces the default empty list outright; a null argument leaves this getter returning null.
     */
    public void setDelContainerCfgLi(List<ContainerApCfg> delContainerCfgLi) {
        this.delContainerCfgLi = delContainerCfgLi;
    }
}
