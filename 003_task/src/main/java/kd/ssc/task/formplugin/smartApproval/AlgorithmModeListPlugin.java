/*
 * List plugin for the approval algorithm models. It checks the feature license before the list
 * opens, limits the list to the newest model row of each of the four algorithms, and sets each
 * row's name and description to localized text chosen by the row's number before the page is
 * packaged. Toolbar operations open the mapping settings or a model detail page in a new tab. A
 * third operation back-fills approval results from task history and scores whether each prediction
 * matched the real decision. setFilter relies on getLastTrainModIds, and the syncdata operation
 * runs syncApprovalInfoFromHisTask, which loads, updates and saves the approval results in one
 * pass.
 */
package kd.ssc.task.formplugin.smartApproval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.smartApproval.enums.AlgriModelNameEnum;
import kd.ssc.task.util.SscLicenseUtil;

/**
 * 算法模型列表插件
 */
public class AlgorithmModeListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        SscLicenseUtil.checkFeatureLicense("PRO_SSC_IAA", e);
    }

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = (BillList) this.getControl("billlistap");
        // Sets name and description on every row of the page just before it is packaged for
        // display, so the list shows localized text picked by each row's number.
        billList.addBeforePackageDataListener(event -> {
            String name = "";
            String description = "";
            for (DynamicObject row : event.getPageData()) {
                if (AlgriModelNameEnum.UNPASS.getNumber().equals(row.getString("number"))) {
                    name = AlgriModelNameEnum.UNPASS.getBridge().loadKDString();
                    description = ResManager.loadKDString("基于过去12个月的审核任务数据训练，用于预测审核任务的通过、不通过以及对应概率"
                            + "并且给与审核结果推荐，同时本算法还会推荐并展示预测每一条任务的解析过程和历史相似审核任务供审核人员参考", "TaskDataUploadHelper_1",
                            "ssc-task-formplugin");
                } else if (AlgriModelNameEnum.WITHDRAWAL.getNumber().equals(row.getString("number"))) {
                    name = AlgriModelNameEnum.WITHDRAWAL.getBridge().loadKDString();
                    description = ResManager.loadKDString("基于过去12个月的审核任务数据训练，如果审核任务预测结果为“不通过”则会根据多项相关因素预测并推荐概率最高的“批退原因”选项。",
                            "TaskDataUploadHelper_3", "ssc-task-formplugin");
                } else if (AlgriModelNameEnum.OPERATION.getNumber().equals(row.getString("number"))) {
                    name = AlgriModelNameEnum.OPERATION.getBridge().loadKDString();
                    description = ResManager.loadKDString("基于过去12个月的审核任务数据训练，本算法将根据预测的审核结果（通过/不通过）和其他相关因素推荐每条审核任务默认的审批“操作类型”选项。",
                            "TaskDataUploadHelper_5", "ssc-task-formplugin");
                } else if (AlgriModelNameEnum.BREAKRULE.getNumber().equals(row.getString("number"))) {
                    name = AlgriModelNameEnum.BREAKRULE.getBridge().loadKDString();
                    description = ResManager.loadKDString("基于过去12个月的审核任务数据训练，如果审核任务预测结果为“通过”则会根据多项相关因素预测并推荐概率最高的“信用扣分项”选项。",
                            "TaskDataUploadHelper_7", "ssc-task-formplugin");
                }
                row.set("name", name);
                row.set("description", description);
            }
        });
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 只允许展示最后一个训练算法id
        List<Long> lastTrainModeId = getLastTrainModIds();
        // getLastTrainModIds holds at most one id per algorithm, so older training runs of the
        // same model are filtered out of the list.
        e.getQFilters().add(new QFilter("id", "in", lastTrainModeId));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only Donothing operations are handled, and they are told apart by operate key; keys
        // other than config, detail and syncdata fall through with no effect.
        if (source instanceof Donothing) {
            String opKey = ((Donothing) source).getOperateKey();
            if ("config".equals(opKey)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("task_mapping_setting");
                showParameter.getOpenStyle().setTargetKey("tabap");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 参数设置
                this.getView().showForm(showParameter);
            } else if ("detail".equals(opKey)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("task_algri_mode_detail");
                showParameter.getOpenStyle().setTargetKey("tabap");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The detail page gets the focused row's number as custom param "number". The
                // caption is set only when the number maps to a known model; otherwise the form's
                // own caption stays.
                String number = ((Donothing) source).getListFocusRow().getNumber();
                AlgriModelNameEnum nameEnum = AlgriModelNameEnum.getByNumber(number);
                if (nameEnum != null) {
                    showParameter.setCaption(nameEnum.getBridge().loadKDString());
                }
                showParameter.setCustomParam("number", number);
                // 算法详情页
                this.getView().showForm(showParameter);
            } else if ("syncdata".equals(opKey)) {
                syncApprovalInfoFromHisTask();
            }
        }
    }

    /**
     * Copies subject and bill number from task history onto approval results that have a real
     * result but no bill number yet. It then scores each prediction against the real decision and
     * saves all changed rows in one update.
     */
    private void syncApprovalInfoFromHisTask() {
        // Loads at most 2000 rows per run: those whose realpass differs from a single space and
        // whose billnumber equals one. Once a row gets a bill number from history that is not
        // itself a single space, later runs no longer pick it, so repeated runs work through a
        // larger backlog in batches.
        DynamicObject[] approvalResults = BusinessDataServiceHelper.load("task_approval_result", "taskid,subject," +
                        "billnumber,predictpass,breakrule,operation,withdrawal," +
                        "realpass,realbreakrule,realoperation,realwithdrawal," +
                        "realpredictresult,breakrulepredictresult,operationpredictresult," +
                        "withdrawalpredictresult,newrealbreakrule,newrealwithdrawal"
                , new QFilter("realpass", "!=", " ").and(new QFilter("billnumber", "=", " ")).toArray()
                , null, 2000);
        if (approvalResults.length == 0) {
            getView().showSuccessNotification("There is no approval result need to be synchronized.");
            return;
        }
        // Task ids are deduplicated so that one history query covers all loaded results.
        Set<Long> taskIds = Arrays.stream(approvalResults)
                .map(e -> e.getLong("taskid")).collect(Collectors.toSet());
        DynamicObjectCollection taskHis = QueryServiceHelper.query("task_taskhistory"
                , "sourcetaskid,subject,billnumber"
                , new QFilter("sourcetaskid", "in", taskIds).toArray());

        // When several history rows share a source task id, the first one returned wins; the merge
        // function avoids the duplicate-key exception toMap would otherwise throw.
        Map<Long, DynamicObject> id2HisTask = taskHis.stream()
                .collect(Collectors.toMap(e -> e.getLong("sourcetaskid"), e -> e, (a, b) -> a));
        List<DynamicObject> toBeUpdated = new ArrayList<>(approvalResults.length);
        for (DynamicObject approvalRes : approvalResults) {
            try {
                DynamicObject hisTask = id2HisTask.get(approvalRes.getLong("taskid"));
                // Results with no matching history row are left untouched and are not saved.
                if (hisTask != null) {
                    approvalRes.set("billnumber", hisTask.getString("billnumber"));
                    approvalRes.set("subject", hisTask.getString("subject"));
                    // For a real pass, realpredictresult is 1 when the prediction was also a pass.
                    // The break-rule score is 1 if any real break rule id appears in the predicted
                    // breakrule text in double quotes; for example, id 1024 matches when that text
                    // contains "1024" with its quotes. The score is also 1 when no real break rule
                    // was recorded.
                    if ("1".equals(approvalRes.getString("realpass"))) {
                        approvalRes.set("realpredictresult", "1".equals(approvalRes.getString("predictpass")) ? "1" : "0");
                        DynamicObjectCollection newrealbreakrule = approvalRes.getDynamicObjectCollection("newrealbreakrule");
                        if (!newrealbreakrule.isEmpty()) {
                            String breakRulePredictRes = "0";
                            for (DynamicObject dynamicObject : newrealbreakrule) {
                                long id = dynamicObject.getLong("fbasedataid_id");
                                if (approvalRes.getString("breakrule").contains("\"" + id + "\"")) {
                                    breakRulePredictRes = "1";
                                    break;
                                }
                            }
                            approvalRes.set("breakrulepredictresult", breakRulePredictRes);
                        } else {
                            approvalRes.set("breakrulepredictresult", "1");
                        }
                    } else if ("0".equals(approvalRes.getString("realpass"))) {
                        approvalRes.set("realpredictresult", "0".equals(approvalRes.getString("predictpass")) ? "1" : "0");
                        DynamicObjectCollection newrealwithdrawal = approvalRes.getDynamicObjectCollection("newrealwithdrawal");
                        if (!newrealwithdrawal.isEmpty()) {
                            String withdrawalPredictRes = "0";
                            for (DynamicObject dynamicObject : newrealwithdrawal) {
                                long id = dynamicObject.getLong("fbasedataid_id");
                                if (approvalRes.getString("withdrawal").contains("\"" + id + "\"")) {
                                    withdrawalPredictRes = "1";
                                    break;
                                }
                            }
                            approvalRes.set("withdrawalpredictresult", withdrawalPredictRes);
                        } else {
                            approvalRes.set("withdrawalpredictresult", "1");
                        }
                        String operation = approvalRes.getString("realoperation");
                        if (StringUtils.isBlank(operation)) {
                            approvalRes.set("operationpredictresult", "1");
                        } else if (approvalRes.getString("operation").contains("\"" + operation + "\"")) {
                            approvalRes.set("operationpredictresult", "1");
                        } else {
                            approvalRes.set("operationpredictresult", "0");
                        }
                    }
                    // The add is the last step in the try, so a row whose scoring throws is
                    // reported and left out of the save, though its fields may already have been
                    // changed in memory.
                    toBeUpdated.add(approvalRes);
                }
            } catch (Exception e) {
                getView().showTipNotification(String.format("Error on sync approval data, %s", e.getMessage()));
            }
        }
        // All rows are saved in one update call. The count shown is the number of rows that had a
        // history match and raised no error.
        SaveServiceHelper.update(toBeUpdated.toArray(new DynamicObject[0]));
        getView().showSuccessNotification(String.format("%s rows have been synchronized.", toBeUpdated.size()));
    }

    /**
     * 获取每个算法最后训练的模型id
     *
     * @return 模型id
     */
    private List<Long> getLastTrainModIds() {
        // The numbers are wrapped in single quotes here because they are joined straight into the
        // SQL IN list.
        List<String> modelNumber = Arrays.asList("'" + AlgriModelNameEnum.UNPASS.getNumber() + "'",
                "'" + AlgriModelNameEnum.WITHDRAWAL.getNumber() + "'",
                "'" + AlgriModelNameEnum.BREAKRULE.getNumber() + "'",
                "'" + AlgriModelNameEnum.OPERATION.getNumber() + "'");
        List<Long> ids = new ArrayList<>(4);
        // Groups by model number and takes the largest fid as that model's last training. The
        // result therefore holds at most four ids, and fewer when a model has no rows.
        String sql = "select max(fid) as mid,fnumber from t_tk_approve_algorithm where fnumber in ("
                + StringUtils.join(modelNumber.toArray(new String[0]), ",") + ") group by fnumber";
        // Runs on the ssc route, and try-with-resources closes the DataSet once every row has been
        // read.
        try (DataSet dt = DB.queryDataSet(this.getClass().getName(), DBRoute.of("ssc"), sql)) {
            for (Row r : dt) {
                ids.add(r.getLong("mid"));
            }
        }
        return ids;
    }
}
