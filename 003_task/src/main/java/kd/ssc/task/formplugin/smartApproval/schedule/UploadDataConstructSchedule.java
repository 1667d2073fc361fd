/*
 * Runs as a scheduled task that copies reviewed tasks from the task history into the
 * task_approval_tempdata staging table, one time window of up to a month per run. Each run first
 * clears the staging table. The clear is total when the forcedClear setting is "true"; otherwise
 * it happens only once no row is still waiting for upload. Then, if smart approval is enabled, the
 * run drops rows older than twelve months, takes its next window from the newest fcreatetime
 * stored, and builds and saves rows in batches. Rows with taskid "0" are time markers that record
 * how far the window has advanced, and the routine deletes keep them.
 */
package kd.ssc.task.formplugin.smartApproval.schedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.smartApproval.builder.InputParameterBuilder;
import kd.ssc.smartApproval.enums.TaskDataUploadStatusEnum;
import kd.ssc.smartApproval.pojo.InputParameter;
import kd.ssc.smartApproval.util.TaskDataUploadHelper;

public class UploadDataConstructSchedule extends AbstractTask {

    /**
     * Largest slice of task ids given to the builder at once; 12,345 ids go out as 5,000, 5,000
     * and 2,345.
     */
    private static final int pageSize = 5000;

    private static final Log log = LogFactory.getLog("UploadDataConstructSchedule");

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // Clearing runs before the enable check, so a forced clear still happens while smart
        // approval is switched off.
        try {
            //检测清空临时表标记
            String isClear = TaskDataUploadHelper.getSettingInfo("forcedClear");
            // Only the exact text "true" turns on the forced clear.
            Boolean isForcedClearTmp = StringUtils.equals(isClear, "true");
            clearTmp(isForcedClearTmp);

            String isEnable = TaskDataUploadHelper.getSettingInfo("isEnableSmartApproval");
            if (!StringUtils.equals(isEnable, "true")) {
                return;
            }

            //删除一年前的历史数据
            deleteHisData();

            //查询需要处理的历史任务
            List<Long> taskIds = getHisTask();

            inputParamBuildAndSave(taskIds);

        } catch (Exception e) {
            log.error("智能审核助手数据预处理报错" + e.getMessage(), e);
            // The original exception is logged, then rethrown inside a KDException whose error
            // code carries its message.
            throw new KDException(e, new ErrorCode("UploadDataConstructSchedule", e.getMessage()));
        }
    }

    /**
     * @Method: 删除1年前的数据（保留时间标记）
     **/
    private void deleteHisData() {
        Date oneYearBeforeNow = iniLastTime();

        QFilter timeFilter = new QFilter("fcreatetime", "<", oneYearBeforeNow);
        // Markers are kept even when older than twelve months, so the window position survives the
        // purge.
        QFilter stmpFilter = new QFilter("taskid", "!=", "0");

        DeleteServiceHelper.delete("task_approval_tempdata",
                new QFilter[]{timeFilter, stmpFilter});
    }

    /**
     * @Method: 强制清空临时表，或在无待上传数据时清空临时表（保留时间标记）
     **/
    private void clearTmp(Boolean isForcedClearTmp) {

        if (isForcedClearTmp) {
            // Called without a filter to empty the table, markers included, so the next window
            // falls back to starting twelve months ago.
            DeleteServiceHelper.delete("task_approval_tempdata", null);
            //执行完清空任务后，务必把标记状态恢复
            DynamicObject sscParamDyo = BusinessDataServiceHelper.loadSingle("task_paramcontrol", "paramvalue",
                    new QFilter("paramname", "=", "forcedClear").toArray());
            // Setting the parameter back to "false" makes the forced clear happen once; the next
            // run takes the normal branch.
            sscParamDyo.set("paramvalue", "false");
            SaveServiceHelper.save(new DynamicObject[]{sscParamDyo});
        } else {
            //检测未上传成功的任务, 重试次数不超过3次
            QFilter uploadStateFilter = new QFilter("status", "=", TaskDataUploadStatusEnum.NotUpload.getValue());
            // Pending rows are those never uploaded, or those in retry state with fewer than three
            // attempts; an ErrorRetry row with count 3 or more no longer blocks the clear.
            QFilter retryUploadFilter = new QFilter("count", "<", 3).and(new QFilter("status", "=", TaskDataUploadStatusEnum.ErrorRetry.getValue()));
            if (!QueryServiceHelper.exists("task_approval_tempdata", uploadStateFilter.or(retryUploadFilter).toArray())) {
                QFilter deleteFilter = new QFilter("taskid", "!=", "0");
                DynamicObjectCollection lastData = QueryServiceHelper.query("task_approval_tempdata", "fcreatetime",
                        new QFilter[]{deleteFilter, new QFilter("fcreatetime", "!=", null)}, "fcreatetime desc", 1);
                if (lastData != null && !lastData.isEmpty()) {
                    // Before the data rows are deleted, their newest fcreatetime is saved as a
                    // marker, so getLastTime still resumes from the same point.
                    saveTimeStmp(lastData.get(0).getDate("fcreatetime"));
                }
                DeleteServiceHelper.delete("task_approval_tempdata",
                        deleteFilter.toArray());
            }
        }
    }

    /**
     * @Method: 查询需要处理的历史任务
     **/
    private List<Long> getHisTask() {
        Date lastTime = getLastTime();
        Date completeTime = getCompleteTime();

        //上次处理时间晚于昨天，无需处理
        if (lastTime.after(completeTime)) {
            return Collections.emptyList();
        }

        // Window is (lastTime, lastTime plus one month]; from 15 January it covers up to and
        // including 15 February, and Calendar clamps 31 January to the last day of February.
        Date oneMonthAfterLast = getOneMonthAfterLast(lastTime);

        //taskhistory中状态为审核通过或审核不通过的任务
        QFilter timeFilter = new QFilter("createtime", ">", lastTime).and(new QFilter("createtime", "<=", oneMonthAfterLast));
        QFilter stateFilter = new QFilter("state", "in", new String[]{TaskStateEnum.AUDIT_PASSED.getValue(), TaskStateEnum.AUDIT_NOTPASSED.getValue()});

        DynamicObjectCollection hisTasks =
                QueryServiceHelper.query("task_taskhistory", "id", new QFilter[]{timeFilter, stateFilter});

        //如果没有查询到已审核的任务，直接移到下一个月
        if (hisTasks == null || hisTasks.isEmpty()) {
            Date now = new Date();

            // Capping at now keeps the marker out of the future; a future marker would make later
            // runs skip tasks created between now and the window end.
            if (oneMonthAfterLast.after(now)) {
                oneMonthAfterLast = now;
            }

            saveTimeStmp(oneMonthAfterLast);

            return Collections.emptyList();
        }


        // Every matching id in the window is returned; batching is left to inputParamBuildAndSave.
        return hisTasks.stream().map(t -> t.getLong("id")).collect(Collectors.toList());
    }

    /**
     * @Method: 当某月无数据时, 记录时间标记
     **/
    private void saveTimeStmp(Date oneMonthAfterLast) {
        InputParameter timeStmp = new InputParameter();

        timeStmp.setFid("0");
        timeStmp.setFcreatetime(oneMonthAfterLast);

        // Saved as Uploaded so the pending check in clearTmp does not count the marker.
        DynamicObject saveDyo = getSaveDyo(timeStmp, TaskDataUploadStatusEnum.Uploaded);
        SaveServiceHelper.save(new DynamicObject[]{saveDyo});
    }

    /**
     * Cut-off is exactly 24 hours before now, not the start of yesterday.
     */
    private Date getCompleteTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        return calendar.getTime();
    }

    private Date getOneMonthAfterLast(Date lastTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(lastTime);
        calendar.add(Calendar.MONTH, 1);
        return calendar.getTime();
    }

    private Date getLastTime() {
        // Newest fcreatetime over all rows, markers included, decides where the next window
        // starts.
        QFilter qFilter = new QFilter("fcreatetime", "!=", null);
        DynamicObjectCollection lastData =
                QueryServiceHelper.query("task_approval_tempdata",
                        "fcreatetime",
                        qFilter.toArray(),
                        "fcreatetime desc",
                        1);
        // With no stored time, the start falls back to twelve months ago, the same limit
        // deleteHisData keeps.
        Date lastTime = iniLastTime();

        if (lastData != null && !lastData.isEmpty()) {
            lastTime = lastData.get(0).getDate("fcreatetime");
            return lastTime;
        }

        return lastTime;

    }

    /**
     * @Method: 初始化上次更新的时间
     **/
    private Date iniLastTime() {
        Calendar calendar = Calendar.getInstance();

        calendar.add(Calendar.MONTH, -12);
        return calendar.getTime();
    }

    /**
     * @Method: 拼装输入参数并存入临时表
     **/
    private void inputParamBuildAndSave(List<Long> taskIds) {
        if (taskIds.isEmpty()) {
            return;
        }
        int total = taskIds.size();
        // Rounds up so a partial last slice still gets a pass: 12,345 ids give 3 pages, exactly
        // 10,000 give 2.
        int page = (int) Math.ceil(total / (double) pageSize);
        int complete = 0;
        InputParameterBuilder builder = new InputParameterBuilder();
        //分页处理中间表数据
        for (int i = 0; i < page; i++) {
            List<Long> taskSubList;
            // Only the last slice can be short; with 12,345 ids the third pass takes indexes
            // 10,000 to 12,344.
            if (complete + pageSize > total) {
                taskSubList = taskIds.subList(complete, total);
                complete = total;
            } else {
                taskSubList = taskIds.subList(complete, complete + pageSize);
                complete += pageSize;
            }

            // Each slice is built and saved before the next starts, so a failure midway leaves the
            // earlier slices stored.
            List<InputParameter> buildParams = builder.buildParameter(taskSubList);
            saveTmp(buildParams);
        }
    }

    /**
     * @Method: 拼装单据存入到中间表中
     **/
    private void saveTmp(List<InputParameter> buildParams) {
        if (buildParams != null) {
            // A null or empty result saves nothing.
            List<DynamicObject> saveDatas = new ArrayList<>(buildParams.size());
            for (InputParameter buildParam : buildParams) {
                DynamicObject saveDyo = getSaveDyo(buildParam, TaskDataUploadStatusEnum.NotUpload);
                saveDatas.add(saveDyo);
            }

            if (!saveDatas.isEmpty()) {
                SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Maps one InputParameter to a new staging row, with the upload status chosen by the caller.
     */
    private DynamicObject getSaveDyo(InputParameter buildParam, TaskDataUploadStatusEnum status) {
        DynamicObject saveDyo = BusinessDataServiceHelper.newDynamicObject("task_approval_tempdata");
        saveDyo.set("taskid", buildParam.getFid());
        saveDyo.set("fbilltypeid", buildParam.getFbilltypeid());
        saveDyo.set("forgid", buildParam.getForgid());
        saveDyo.set("fsscid", buildParam.getFsscid());
        saveDyo.set("fimageok", buildParam.getFimageok());
        saveDyo.set("fcreatorid", buildParam.getFcreatorid());
        saveDyo.set("fcreatetime", buildParam.getFcreatetime());
        saveDyo.set("frecordtype", buildParam.getFrecordtype());
        saveDyo.set("ffeetype", buildParam.getFfeetype());
        saveDyo.set("fmoney", buildParam.getFmoney());
        saveDyo.set("fisneedimage", buildParam.getFisneedimage());
        saveDyo.set("fcreditlevel", buildParam.getFcreditlevel());
        saveDyo.set("fcreditvalue", buildParam.getFcreditvalue());
        saveDyo.set("fuser", buildParam.getFuser());
        saveDyo.set("funqualifiedtotalnum", buildParam.getFunqualifiedtotalnum().intValue());
        saveDyo.set("fyzjimported", buildParam.getFyzjimported());
        saveDyo.set("forgpatternid", buildParam.getForgpatternid());
        saveDyo.set("fispurchase", buildParam.getFispurchase());
        saveDyo.set("fissale", buildParam.getFissale());
        saveDyo.set("fisinventory", buildParam.getFisinventory());
        saveDyo.set("fisaccounting", buildParam.getFisaccounting());
        saveDyo.set("fcreatetime_org", buildParam.getFcreatetime_org());
        saveDyo.set("fisbizorg", buildParam.getFisbizorg());
        saveDyo.set("fgender", buildParam.getFgender());
        saveDyo.set("fusertype", buildParam.getFusertype());
        saveDyo.set("fstate", buildParam.getFstate());
        saveDyo.set("fcreatetime_user", buildParam.getFcreatetime_user());
        saveDyo.set("fruleresult", buildParam.getFruleresult());
        List<String> withdrawal = buildParam.getWithdrawal();
        // Only the first two entries are kept, and the list is stored as its toString text, so [a,
        // b, c] becomes "[a, b]".
        if (withdrawal.size() > 2) {
            withdrawal = withdrawal.subList(0, 2);
        }
        saveDyo.set("withdrawal", withdrawal.toString());
        List<String> breakrule = buildParam.getBreakrule();
        if (breakrule.size() > 2) {
            breakrule = breakrule.subList(0, 2);
        }
        saveDyo.set("breakrule", breakrule.toString());
        saveDyo.set("operation", buildParam.getOperation());
        saveDyo.set("status", status.getValue());
        // Attempt count starts at 0; clearTmp treats retry rows with count below 3 as still
        // pending.
        saveDyo.set("count", 0);
        return saveDyo;
    }
}
