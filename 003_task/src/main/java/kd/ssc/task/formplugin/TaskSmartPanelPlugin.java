/*
 * Decides on bind whether the smart-panel insight tab has anything to run; if so, it passes the
 * bill and the schema codes to the inherited sendInvoke. The task type and bill type ids come
 * straight from the show parameters. When a nonzero sampraryLibId is passed, they come instead
 * from the task_taskhistory row of sourcetaskid. An empty schema list hides tabpageap_advappscheme
 * and stops there, and any exception is logged, not thrown. customEvent hides flex_idi unless the
 * page cache holds idi under checked.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.data.idi.formplugin.SmartPanelPlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.helper.TaskBillChildQueryServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

public class TaskSmartPanelPlugin extends SmartPanelPlugin {

    private static final Log logger = LogFactory.getLog(TaskSmartPanelPlugin.class);

    public static final String CACHE_IDI_STATUS = "CACHE_IDI_STATUS";

    public static final String CACHE_IDI_PASS = "CACHE_IDI_PASS";


    public void afterBindData(EventObject e) {
        try {
            // Written first, so the scene value is set even when later steps return early or
            // throw.
            this.getPageCache().put("schemescene", "wfforpc");
            logger.info("kd.ssc.task.formplugin.TaskSmartPanelPlugin#Info: \u8fdb\u5165\u667a\u80fd\u6d1e\u5bdf\u63a5\u53e3\u63d2\u4ef6");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // Concatenation turns a missing billid into the text "null" rather than null.
            String billId = formShowParameter.getCustomParam("billid") + "";
            String billNumber = formShowParameter.getCustomParam("billnumber");
            logger.info(String.format("kd.ssc.task.formplugin.TaskSmartPanelPlugin#\u5355\u636e\u4fe1\u606f: billId=%s, billNumber=%s", billId, billNumber));
            // 查询任务模板id和单据类型id
            Object libId = formShowParameter.getCustomParam("sampraryLibId");
            // Both ids start at 0 and stay 0 when the history row is absent. NumberUtils.toLong
            // also yields 0 for non-numeric text; for example, "abc" gives 0.
            long taskTypeId = 0, billTypeId = 0;
            // A missing or zero library id means the ids are taken directly from the show
            // parameters.
            if (libId == null || NumberUtils.toLong(libId.toString()) == 0) {
                taskTypeId = NumberUtils.toLong(formShowParameter.getCustomParam("tasktypeid") + "");
                billTypeId = NumberUtils.toLong(formShowParameter.getCustomParam("billtypeid") + "");
            } else {
                // 查询历史表信息
                Object sourceTaskId = formShowParameter.getCustomParam("sourcetaskid");
                long hisTaskId = NumberUtils.toLong(sourceTaskId + "");
                QFilter qFilter = new QFilter("id", "=", hisTaskId);
                DynamicObject hisTask = QueryServiceHelper.queryOne("task_taskhistory", "billtype,tasktypeid", qFilter.toArray());
                if (hisTask != null) {
                    taskTypeId = NumberUtils.toLong(hisTask.get("tasktypeid") + "");
                    billTypeId = NumberUtils.toLong(hisTask.get("billtype") + "");
                }
            }

            // 获取智能洞察方案编码列表
            List<String> idiSchemaList = TaskBillChildQueryServiceHelper.listTaskBillChildIdiSchema(billTypeId, taskTypeId);

            // 无数据隐藏智能洞察页签
            if (idiSchemaList == null || idiSchemaList.isEmpty()) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"tabpageap_advappscheme"});
                logger.info(String.format("kd.ssc.task.formplugin.TaskSmartPanelPlugin#Error: \u672a\u8bbe\u7f6e\u5c0fK\u6d1e\u5bdf\u65b9\u6848\uff0c\u9690\u85cf\u9875\u7b7e,taskId:%s,libId%s,taskType:%s,billType:%s", formShowParameter.getCustomParam("taskid"), libId, taskTypeId, billTypeId));
                return;
            }
            // 获取执行所需参数
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billNumber);
            this.sendInvoke(bill, idiSchemaList);
        } catch (Exception ex) {
            logger.error("kd.ssc.task.formplugin.TaskSmartPanelPlugin#Error: \u83b7\u53d6\u667a\u80fd\u68c0\u67e5\u9879\u6570\u636e\u9519\u8bef", ex);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Runs after the parent handler on every custom event; flex_idi stays visible only when
        // checked holds idi.
        String checked = this.getPageCache().get("checked");
        if (!"idi".equals(checked)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flex_idi"});
        }

    }

}
