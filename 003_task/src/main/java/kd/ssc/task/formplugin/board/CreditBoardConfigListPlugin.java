/*
 * A list plugin for credit board configuration records. It guards the Delete and New operations
 * and adjusts the list filter. The filter panel keeps the non-new style, and the useorg column is
 * removed from the common filters. Before Delete, more than one selected row is refused, and so is
 * a record referenced by ssc_creditboarddata rows with the same create org, bill type number and a
 * fixed business-system id. Before New, a service center id is read from the filter container's
 * cached values, and the operation proceeds only if permission() reports access for the current
 * user on that id.
 */
package kd.ssc.task.formplugin.board;

import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterKeyValue;
import kd.bos.entity.filter.FilterKeyValueCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.New;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 信用看板列表插件
 */
public class CreditBoardConfigListPlugin extends AbstractListPlugin {

    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        // Setting this to false on the flat-filter event keeps the filter container out of the new
        // filter style.
        args.setNewFilter(false);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        FilterColumn useOrg = null;
        // Only the first column whose name matches useorg, ignoring case, is taken. It is removed
        // after the loop, because removing it inside the for-each would break the iteration.
        for (FilterColumn column : filterColumns) {
            if (column.getFieldName().equalsIgnoreCase("useorg")) {
                useOrg = column;
                break;
            }
        }
        if (useOrg != null) {
            args.getCommonFilterColumns().remove(useOrg);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Delete) {
            long bizSys = 427215148743160832L;
            ListSelectedRowCollection selectRow = args.getListSelectedData();
            // Only more than one row is refused here; a single row goes on to the reference check.
            if (selectRow.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "CreditBoardConfigListPlugin_1", "ssc-task-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Object selectId = selectRow.get(0).getPrimaryKeyValue();
            DynamicObject config = BusinessDataServiceHelper.loadSingle(selectId, "task_creditboardconfig_");
            // The create org's key is matched against sscid. The number of billtype.basedatafield
            // is matched against entry.bizbill.
            Object sscId = ((DynamicObject)config.get("createorg")).getPkValue();
            String billType = ((DynamicObject)((DynamicObject)config.get("billtype")).get("basedatafield")).getString("number");
            QFilter qFilter = new QFilter("sscid", "=", sscId);
            qFilter.and(new QFilter("entry.bizbill", "=", billType));
            qFilter.and(new QFilter("entry.bizsys", "=", bizSys));
            DynamicObjectCollection creditBoardDatas = QueryServiceHelper.query("ssc_creditboarddata", "entry.id", new QFilter[]{qFilter});
            // Any matching entry counts as a reference and cancels the delete.
            if (creditBoardDatas != null && !creditBoardDatas.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("存在引用关系不能被删除。", "CreditBoardConfigListPlugin_2", "ssc-task-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }else if(args.getSource() instanceof New){
            long sscId = 0l;
            FilterContainer filterContainer = this.getControl("filtercontainerap");
            if(filterContainer!=null){
                // Only the first collection of other filter values is read. Its first
                // FilterKeyValue with key "Value" and a non-empty value list supplies the id, so
                // ["123"] gives 123.
                FilterKeyValueCollection filterValueCollection = (FilterKeyValueCollection) filterContainer.getCachedFilterValues().getOtherFilterValues().getFilterValueCollection().get(0);
                Iterator iterator = filterValueCollection.getFilterKeyValues().iterator();
                while (iterator.hasNext()) {
                    FilterKeyValue value = (FilterKeyValue) iterator.next();
                    if(value.getKey().equals("Value") && !value.getValue().isEmpty()){
                        sscId = Long.parseLong(value.getValue().get(0)+"");
                        break;
                    }
                }
            }
            // When no id was found, sscId stays 0 and the short-circuit skips the permission call,
            // so New is cancelled.
            if(sscId==0L || !this.permission("47156aff000000ac", sscId)){
                this.getView().showTipNotification(ResManager.loadKDString("没有当前组织下的操作权限，禁止操作。", "CreditBoardConfigListPlugin_3", "ssc-task-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Checks the current request user against the given org for a fixed app id and this entity.
     * Only a result of exactly 1 grants access; every other code is treated as denied.
     */
    private boolean permission(String permissionId,Long sscId){
        String appId = "/K1N3DDJX/R9";
        String entityName = "task_creditboardconfig_";
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        int result = PermissionServiceHelper.checkPermission(userId, sscId, appId, entityName, permissionId);
        if (1 == result) {
            return true;
        }
        return false;
    }

}
