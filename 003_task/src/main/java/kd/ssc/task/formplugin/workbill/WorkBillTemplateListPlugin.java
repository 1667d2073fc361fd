/*
 * Replaces the list's data provider so that each loaded page of rows gets a "nextauditor" value
 * filled in from ViewFlowchartUtil.getNextAuditor, with an empty string where that lookup has
 * nothing. A click on a hyperlink in the nextauditor column cancels the list's own handling. It
 * then opens the workflow flowchart for that row's bill through WorkflowServiceHelper, using this
 * list's page id. The bill id is found by matching the clicked row index against the row keys of
 * the selected rows in the "billlistap" control.
 */
package kd.ssc.task.formplugin.workbill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;

/**
 * @description 工作事项选择列表插件
 */
public class WorkBillTemplateListPlugin extends AbstractListPlugin {

    private static final String NEXT_AUDITOR = "nextauditor";


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection dynObjs = super.getData(start, limit);
                // A page with no rows, or whose first row's type has no nextauditor property, is
                // returned as loaded; the first row's type stands for the whole page.
                if (dynObjs.isEmpty() || !dynObjs.get(0).getDataEntityType().getProperties().containsKey("nextauditor")) {
                    return dynObjs;
                } else {
                    List<String> ids = new ArrayList<>(dynObjs.size());
                    // Keys are turned into strings so they match the string keys of the map that
                    // setNextAuditor reads.
                    dynObjs.forEach(v -> ids.add(String.valueOf(v.getPkValue())));
                    if (ids.size() > 0) {
                        setNextAuditor(dynObjs, ids);
                    }
                    return dynObjs;
                }
            }
        });
    }


    /**
     * Fetches next auditors for the whole page in one call, then writes each row's entry; a row
     * whose id is absent or maps to null gets "" rather than null.
     */
    private void setNextAuditor(DynamicObjectCollection collection, List<String> ids) {
        Map<String, String> nextAuditor = ViewFlowchartUtil.getNextAuditor(ids);
        collection.forEach(v -> {
            String id = String.valueOf(v.getPkValue());
            v.set("nextauditor", nextAuditor.get(id) == null ? "" : nextAuditor.get(id));
        });
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fileldName = args.getHyperLinkClickEvent().getFieldName();
        // The selected rows are read before the field check because getSelectRowId needs them to
        // turn the clicked row index into a bill id.
        ListSelectedRowCollection selectedRows = this.<BillList>getControl("billlistap").getSelectedRows();
        int rowIdx = args.getRowIndex();
        // 查看流程图点击
        if (NEXT_AUDITOR.equals(fileldName)) {
            // Cancelling stops the list's own handling of this hyperlink so only the flowchart is
            // opened.
            args.setCancel(true);
            Object billid = getSelectRowId(selectedRows, rowIdx);
            ListShowParameter listshow = (ListShowParameter)this.getView().getFormShowParameter();
            String pageId = listshow.getPageId();
            WorkflowServiceHelper.viewFlowchart(pageId, billid);
        }
    }


    /**
     * Returns the primary key, parsed as a Long from its string form, of the selected row whose
     * row key equals rowIndex; for example, row key 3 with key value 1001 gives 1001L. Returns
     * null when no selected row has that key.
     */
    private Long getSelectRowId(ListSelectedRowCollection selectedRows, int rowIndex) {
        int size = selectedRows.size();
        for (int i = 0; i < size; i++) {
            int rowKey = selectedRows.get(i).getRowKey();
            if (rowIndex == rowKey){
                return Long.parseLong(selectedRows.get(i).getPrimaryKeyValue() + "");
            }
        }
        return null;
    }

}
