/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

/** The source of a form/list operation: key, type, entity, option and the list rows it acts on. */
public class DefaultEntityOperate extends kd.bos.form.operate.DefaultDynamicFormOperate {
    private String operateKey;
    private String type;
    private String entityId;
    private LocaleString operateName;
    private OperateOption option = OperateOption.create();
    private boolean cancelRefresh;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();
    private ListSelectedRow listFocusRow;

    /** The source object for an operation of this type (save, submit, unaudit, delete, statusconvert, donothing...). */
    public static DefaultEntityOperate of(String type, String operateKey) {
        String t = type == null ? "" : type.toLowerCase();
        DefaultEntityOperate op;
        switch (t) {
            case "save":
                op = new Save();
                break;
            case "saveandnew":
                op = new SaveAndNew();
                break;
            case "submit":
                op = new Submit();
                break;
            case "unaudit":
                op = new UnAudit();
                break;
            case "delete":
                op = new Delete();
                break;
            case "enable":
            case "disable":
            case "statusconvert":
                op = new StatusConvert();
                break;
            case "donothing":
                op = new Donothing();
                break;
            default:
                op = new DefaultEntityOperate();
        }
        op.setType(type);
        op.setOperateKey(operateKey);
        return op;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public LocaleString getOperateName() {
        return operateName == null ? new LocaleString(operateKey) : operateName;
    }

    public void setOperateName(LocaleString operateName) {
        this.operateName = operateName;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public boolean isCancelRefresh() {
        return cancelRefresh;
    }

    public void setCancelRefresh(boolean cancelRefresh) {
        this.cancelRefresh = cancelRefresh;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    public ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }

    public void setListFocusRow(ListSelectedRow listFocusRow) {
        this.listFocusRow = listFocusRow;
    }
}
