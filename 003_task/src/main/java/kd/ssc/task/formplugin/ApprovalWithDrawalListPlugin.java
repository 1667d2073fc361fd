/*
 * Backs a pop-up list for choosing batch-return reasons while approving a task, adds a credit text
 * to each listed row, and returns the choice to the opening form. beforeCreateListDataProvider
 * installs a provider whose getData loads the normal page and collects each row's
 * "subscorerule.id". It then fills each row's "cutcredit" from getSubScoreStr, which reads
 * "subscorestr" from enabled "fircm_subscorerule" records. afterBindData picks the visible buttons
 * from "bf", "decisionitemids" and whether the parent is "task_approve". click reads the selected
 * keys, sends them back with the caller's parameters and the button key, and closes the view.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * description: 采购审核任务时，选择批退原因并确定，将选择的备注信息返回到采购提单中
 */
public class ApprovalWithDrawalListPlugin extends AbstractListPlugin {
    /**
     * 上级表单
     */
    private static final String FORM_TASKAPPROVAL = "task_approve";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these four keys route clicks to click below.
        this.addClickListeners(new String[] { "btnup", "btndown", "btnok", "okandnext" });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        // Capacity 15 is ample for the nine entries the largest branch puts.
        Map<String, Object> returnData = new HashMap<String, Object>(15);
        // Downward send and confirm need at least one reason; only this path also returns
        // "nodeItemId", which the other two branches leave out.
        if ("btndown".equalsIgnoreCase(key) || "btnok".equalsIgnoreCase(key)) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            Object[] selectWithDrawalIds = selectedRows.getPrimaryKeyValues();
            // An empty selection shows a tip and keeps the dialog open; nothing is returned.
            if (selectWithDrawalIds == null || selectWithDrawalIds.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择批退原因。", "ApprovalWithDrawalListPlugin_0",
                        "ssc-task-formplugin", new Object[] {}));
                return;
            } else {
                FormShowParameter param = this.getView().getFormShowParameter();
                returnData.put("decisionitemids", param.getCustomParam("decisionitemids"));
                returnData.put("nodeItemId", param.getCustomParam("nodeItemId"));
                returnData.put("taskids", param.getCustomParam("taskids"));
                returnData.put("withdrawalids", Arrays.asList(selectWithDrawalIds));
                returnData.put("opinion", param.getCustomParam("opinion"));
                returnData.put("innermsg", param.getCustomParam("innermsg"));
                returnData.put("operationkey", param.getCustomParam("operationkey"));
                // "isCanRescan" is echoed back in every branch, so the parent receives the same
                // flag it passed.
                returnData.put("isCanRescan", param.getCustomParam("isCanRescan"));
                returnData.put("btnkey", key);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }

        } else if ("btnup".equalsIgnoreCase(key)) {
            // Upward transfer has no selection check and can return an empty id list.
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            Object[] selectWithDrawalIds = selectedRows.getPrimaryKeyValues();
            FormShowParameter param = this.getView().getFormShowParameter();
            returnData.put("decisionitemids", param.getCustomParam("decisionitemids"));
            returnData.put("taskids", param.getCustomParam("taskids"));
            returnData.put("withdrawalids", Arrays.asList(selectWithDrawalIds));
            returnData.put("opinion", param.getCustomParam("opinion"));
            returnData.put("innermsg", param.getCustomParam("innermsg"));
            returnData.put("operationkey", param.getCustomParam("operationkey"));
            returnData.put("isCanRescan", param.getCustomParam("isCanRescan"));
            // Written as a literal because equalsIgnoreCase above accepts any letter case.
            returnData.put("btnkey", "btnup");
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }else if ("okandnext".equalsIgnoreCase(key)){
            // Confirm-and-next checks the selection like confirm and returns "okandnext" as
            // btnkey.
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            Object[] selectWithDrawalIds = selectedRows.getPrimaryKeyValues();
            if (selectWithDrawalIds == null || selectWithDrawalIds.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择批退原因。", "ApprovalWithDrawalListPlugin_0",
                        "ssc-task-formplugin", new Object[] {}));
                return;
            } else {
                FormShowParameter param = this.getView().getFormShowParameter();
                returnData.put("decisionitemids", param.getCustomParam("decisionitemids"));
                returnData.put("taskids", param.getCustomParam("taskids"));
                returnData.put("withdrawalids", Arrays.asList(selectWithDrawalIds));
                returnData.put("opinion", param.getCustomParam("opinion"));
                returnData.put("innermsg", param.getCustomParam("innermsg"));
                returnData.put("operationkey", param.getCustomParam("operationkey"));
                returnData.put("isCanRescan", param.getCustomParam("isCanRescan"));
                returnData.put("btnkey", key);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String parentFormId = formShowParameter.getParentFormId();
        //单据穿透过来的
        if (!"task_task".equals(formShowParameter.getCustomParam("bf"))) {
            // A missing "bf", or any value other than "task_task", shows confirm-and-next here.
            this.getView().setVisible(Boolean.TRUE, new String[] { "okandnext" });
        }
        // The caller must pass a List here, since any other type throws ClassCastException; null
        // or empty means no decision items.
        List<Object> decisionitemids = (List<Object>) formShowParameter.getCustomParam("decisionitemids");
        //当决策项时进入以下逻辑（或上级传递来，或决策动作时）
        if (decisionitemids != null && decisionitemids.size() != 0) {
                //有决策项，且onperation的情况
                this.getView().setVisible(Boolean.TRUE, new String[] { "btnup", "btndown" });
                // With decision items the parent form is ignored: upward and downward send show
                // and confirm hides.
                this.getView().setVisible(Boolean.FALSE, new String[] { "btnok" });
        }
        //单据穿透过来的（没决策项）
        //（或底下主体过来的）没有决策项
        else {
               // Without decision items from "task_approve", only confirm shows. Confirm-and-next
               // is hidden even if the "bf" check above showed it, because this call runs later
               // and wins.
               if (FORM_TASKAPPROVAL.equalsIgnoreCase(parentFormId)) {
                this.getView().setVisible(Boolean.TRUE, new String[] { "btnok" });
                this.getView().setVisible(Boolean.FALSE, new String[] { "btnup", "btndown","okandnext" });
            }else{
                // Without decision items from any other parent, only downward send shows, and
                // confirm-and-next keeps whatever the "bf" check set.
                this.getView().setVisible(Boolean.TRUE, new String[] { "btndown" });
                this.getView().setVisible(Boolean.FALSE, new String[] { "btnup", "btnok" });
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The anonymous provider replaces the list's default one; its getData runs for each page
        // with the requested start and limit.
        args.setListDataProvider(new ListDataProvider() {
            @SuppressWarnings("all")
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                //原有数据
                DynamicObjectCollection collection = super.getData(start, limit);
                //评分规则id
                List<Long> subScoreRuleIds = new ArrayList<>(10);
                // Rule ids are gathered in row order with duplicates kept; the IN filter in the
                // query matches each id once anyway.
                collection.forEach(v -> subScoreRuleIds.add(v.getLong("subscorerule.id")));
                // A page with no rows skips the query and is returned unchanged.
                if (subScoreRuleIds.size() > 0) {
                    //设置信用信息
                    setCreditInfo(collection, subScoreRuleIds);
                }
                // The same collection is returned, now carrying the cutcredit values.
                return collection;
            }

            /**
             * 设置信用信息
             *
             * @param collection  原数据
             * @param ids         评分规则id
             */
            private void setCreditInfo(DynamicObjectCollection collection, List<Long> ids) {
                //主体得分情况
                //按名称得分，名称，得分1#名称，得分2
                Map<Long, String> subScoreStrMap = getSubScoreStr(ids);
                // A rule id with no enabled record is absent from the map, so its rows get null in
                // cutcredit, overwriting any value already there.
                collection.forEach(v -> {
                    Long subScoreRuleId = v.getLong("subscorerule.id");
                    v.set("cutcredit", subScoreStrMap.get(subScoreRuleId));
                });
            }
        });
    }

    /**
     * Maps each enabled rule id to its subscorestr text, for example ids [5, 7] with only 5
     * enabled yield a one-entry map keyed by 5.
     */
    public Map<Long, String> getSubScoreStr(List<Long> ids) {
        Map<Long, String> returnData = new HashMap<>(16);
        // An empty id list returns the empty map without querying.
        if (CollectionUtils.isEmpty(ids)) {
            return returnData;
        }
        // The algo key tags the DataSet query with this class and method.
        String algoKey = this.getClass() + ".getSubScoreStr()";
        QFilter idFil = new QFilter("id", "in", ids);
        // Only records whose enable field equals the character '1' match, which is how disabled
        // rules drop out.
        QFilter enableFil = new QFilter("enable", "=", '1');

        DataSet resultDS = QueryServiceHelper.queryDataSet(algoKey,
                "fircm_subscorerule", "id,subscorestr",
                new QFilter[] { idFil,enableFil }, null);

        // try-with-resources closes the DataSet after iteration, even if reading a row throws.
        try (DataSet allDs = resultDS) {
            for (Row row : allDs) {
                Long id = row.getLong("id");
                String subscorestr = row.getString("subscorestr");
                // If an id were read twice, the later row's text would replace the earlier one.
                returnData.put(id, subscorestr);
            }
        }
        return returnData;
    }
}
