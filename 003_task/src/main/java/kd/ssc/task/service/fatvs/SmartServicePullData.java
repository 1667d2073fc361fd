/*
 * Supplies indicator data to the skill framework: pullData reads the skill number and time window
 * from the run context, dates the result by the window start, and dispatches to one of two
 * builders. Each builder resets the fail and total counts, sets the total to the number of records
 * inside the window, then fills the result with a list of indicator maps keyed by number, name,
 * valueType and value. The quality-inspection builder reads the newest model init record with
 * status 0, while the service-robot builder aggregates the knowledge Q&A log through DataSet
 * queries. A static helper reads a Boolean application parameter and falls back to false.
 */
package kd.ssc.task.service.fatvs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SmartServicePullData implements ISkillRunnable {
    private static final Log log = LogFactory.getLog(SmartServicePullData.class);

    @Override
    public SkillRunResult pullData(SkillRunContext skillRunContext) {
        // 技能运行结果（返回参数对象）
        SkillRunResult skillResult = skillRunContext.getSkillResult();
        // 技能实体编码
        String skillNum = skillRunContext.getSkillNum();
        // 数据拉取周期：开始、结束时间
        Date startTime = skillRunContext.getStartTime();
        Date endTime = skillRunContext.getEndTime();
        // The date is set before dispatch, so a skill number that matches no case still returns a
        // dated but otherwise untouched result.
        skillResult.setDate(startTime);
        // 根据技能编码，获取需要的数据
        switch (skillNum) {
            case "znzj":
                smartQualityInspection(skillResult, startTime, endTime);
                break;
            case "gxkfjqr":
                smartService(skillResult, startTime, endTime);
                break;
            default:
                break;
        }
        return skillResult;
    }

    /**
     * 智能质检
     */
    private void smartQualityInspection(SkillRunResult skillResult, Date startTime, Date endTime) {
        // 失败的数据条数
        skillResult.setFailCount(0);
        // 总数据量
        skillResult.setTotalCount(0);
        String selectField = "id";
        QFilter qFilter0 = new QFilter("predictlevel", "!=", " ");
        // The window is open at the start and closed at the end (start < completetime <= end), so
        // adjacent windows where one end equals the next start never count a task twice.
        qFilter0.and(QFilter.of("completetime > ? and completetime <= ?", new Object[]{startTime, endTime}));
        DynamicObjectCollection operationInfos = QueryServiceHelper.query("task_taskhistory", selectField, qFilter0.toArray());
        // Only ids are selected because just the row count feeds totalCount; a null collection
        // leaves the total at the 0 set above.
        if (operationInfos != null) {
            skillResult.setTotalCount(operationInfos.size());
        }

        //定义数据体
        List<Map<String, String>> resultList = new ArrayList<>();
        // 定义指标对象
        Map<String, String> resultMap1 = new HashMap<>();
        resultMap1.put("number", "zql");
        resultMap1.put("name", ResManager.loadKDString("准确率", "SmartServicePullData_0",
                "ssc-task-formplugin", new Object[0]));
        resultMap1.put("valueType", "1");
        Map<String, String> resultMap2 = new HashMap<>();
        resultMap2.put("number", "yjzl");
        resultMap2.put("name", ResManager.loadKDString("预检总量", "SmartServicePullData_1",
                "ssc-task-formplugin", new Object[0]));
        resultMap2.put("valueType", "0");
        Map<String, String> resultMap3 = new HashMap<>();
        resultMap3.put("number", "ddxll");
        resultMap3.put("name", ResManager.loadKDString("迭代训练量", "SmartServicePullData_2",
                "ssc-task-formplugin", new Object[0]));
        resultMap3.put("valueType", "0");

        // 取最新一条状态为0的模型初始化记录
        QFilter qFilter = new QFilter("status", "=", "0");
        // Sorting by createtime descending with a limit of 1 yields at most the newest status-0
        // record; with none, accuracy stays 0 and both counts stay "0".
        DynamicObjectCollection query = QueryServiceHelper.query("task_modelinitrecord",
                "accuracy, usedtimes, traindata",
                qFilter.toArray(), "createtime desc", 1);
        double acc = 0;
        String usedtimes = "0";
        String traindata = "0";
        if (!CollectionUtils.isEmpty(query)) {
            DynamicObject dy = query.get(0);
            String accuracy = dy.getString("accuracy");
            // accuracy must be a numeric string such as "0.9567"; it is multiplied by 100 and
            // rounded half-up to two places, giving 95.67.
            BigDecimal bigDecimal = new BigDecimal(accuracy);
            acc = bigDecimal.multiply(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            usedtimes = dy.getString("usedtimes");
            traindata = dy.getString("traindata");
        }

        // Concatenating the double gives text such as "95.67%", or "0.0%" when no record was
        // found.
        resultMap1.put("value", acc + "%");
        resultMap2.put("value", usedtimes);
        resultMap3.put("value", traindata);

        resultList.add(resultMap1);
        resultList.add(resultMap2);
        resultList.add(resultMap3);
        skillResult.setData(resultList);
    }

    /**
     * 客服机器人
     */
    private void smartService(SkillRunResult skillResult, Date startTime, Date endTime) {
        // 失败的数据条数
        skillResult.setFailCount(0);
        // 总数据量
        skillResult.setTotalCount(0);
        // Same half-open window as the inspection query (start < asktime <= end); only ids are
        // fetched since totalCount needs just the row count.
        QFilter qFilter = QFilter.of("asktime > ? and asktime <= ?", new Object[]{startTime, endTime});
        DynamicObjectCollection query = QueryServiceHelper.query("som_knowledge_qa_log", "id", qFilter.toArray());
        if (null != query) {
            skillResult.setTotalCount(query.size());
        }

        List<Map<String, String>> resultList = new ArrayList<>();
        // 定义指标对象
        Map<String, String> resultMap2 = new HashMap<>();
        resultMap2.put("number", "wxzcs");
        resultMap2.put("name", ResManager.loadKDString("问询总次数", "SmartServicePullData_3",
                "ssc-task-formplugin", new Object[0]));
        resultMap2.put("valueType", "0");
        //填充值问询次数
        resultMap2.put("value", getTotal(null) + "");
        Map<String, String> resultMap3 = new HashMap<>();
        resultMap3.put("number", "wxcszgwt");
        resultMap3.put("name", ResManager.loadKDString("问询次数最高问题", "SmartServicePullData_4",
                "ssc-task-formplugin", new Object[0]));
        resultMap3.put("valueType", "2");

        resultMap3.put("value", getAskNumTop1(null));
        resultList.add(resultMap2);
        resultList.add(resultMap3);

        skillResult.setData(resultList);
    }


    /**
     * 查询问询次数最高问题
     */
    private String getAskNumTop1(QFilter[] filters) {
        // Returned unchanged when the grouped DataSet yields no row.
        String ques = "";
        // 以类名加方法名作为算法标识
        String algoKey = this.getClass() + ".getAskNumTop1()";
        // Both DataSets are closed by try-with-resources; the pipeline groups log rows by
        // knowledge id and question, counts each group into asknum, sorts descending and keeps one
        // row. Example: A asked 5 times and B 3 times gives A; among equal counts this code sets
        // no order.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "som_knowledge_qa_log",
                "knowledge.id knowlid, knowledge.question question ", filters, null);
             DataSet resultSet = dataSet
                .groupBy(new String[]{"knowlid", "question"}).count("asknum").finish()
                .orderBy(new String[]{"asknum desc"}).top(1)) {
            // 取第一行的问题
            for (Row row : resultSet) {
                // top(1) already limits the set to one row; the break also stops after the first
                // non-empty question if more rows arrived.
                if (StringUtils.isNotEmpty(ques)) {
                    break;
                }
                ques = row.getString("question");
            }
        }
        return ques;
    }

    /**
     * 问询总次数
     */
    private int getTotal(QFilter[] filters) {
        // 以类名加方法名作为算法标识
        String algoKey = this.getClass() + ".getTotal()";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "som_knowledge_qa_log",
                "id", filters, null)) {
            // The row count is returned directly, and try-with-resources still closes the DataSet
            // after the return.
            return dataSet.count("id", false);

        }
    }

    /**
     * 根据key, 获取ssc设置里的true或者false
     */
    private static boolean getSscSettingInfo(String key) {
        // The parameter is read for the root org with the fixed application id and arguments
        // shown, so every caller gets the same setting.
        AppParam param = new AppParam("83bfebc8000020ac", "12",
                OrgUnitServiceHelper.getRootOrgId(), 0L);
        Object params = SystemParamServiceHelper.loadAppParameterFromCache(param, key);
        // Anything other than a Boolean, including a missing value, falls through to false and is
        // logged with the key.
        if (params != null && params instanceof Boolean) {
            return (boolean) params;
        } else {
            // 如果没有获取到值， 则默认为false
            log.info("任务风险预测-获取配置：获取 " + key + "设置参数为空");
            return false;
        }
    }


}
