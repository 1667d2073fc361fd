/*
 * Pulls the robot's question-and-answer logs from the AI "cbp" service page by page and stores
 * them as som_knowledge_qa_log records. execute loads the tenant's global parameters (robot, skill
 * and last pull time), requests pages recursively starting at page 1, and then writes the run's
 * start time back as the new pull time. For each page, parseResult keeps only log rows whose
 * intention id matches a local question, resolves who asked, and builds the log objects. The
 * instance fields carry state between calls: now stays fixed for the whole run as the query end
 * time, and totalPage is set once from the first parsed page.
 */
package kd.ssc.task.formplugin.smartcs.schedule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.smartcs.enums.OperationEnum;
import kd.ssc.smartcs.enums.TerminalAppEnum;
import kd.ssc.task.util.DateUtil;

public class SmartCSPullRobotQALogSchedule extends AbstractTask {

    private static final Log log = LogFactory.getLog(SmartCSPullRobotQALogSchedule.class);

    /**
     * 全局参数
     */
    private DynamicObject golbalParam;
    /**
     * AI机器人id
     */
    private long robotId;
    /**
     * AI技能id
     */
    private long skillId;
    /**
     * 拉取时间
     */
    private Date pullTime;
    /**
     * 当前时间
     */
    private final Date now = new Date();

    /**
     * Stays null until the first page is parsed, becomes 0 when the service reports no rows, and
     * is not recomputed afterwards.
     */
    private Integer totalPage;

    /**
     * The same value is sent as the page size and used to compute the page count.
     */
    private final static int pageSize = 1000;

    private static final String qaLogEntity = "som_knowledge_qa_log";


    @Override
    public void execute(RequestContext request, Map<String, Object> paramsMap) throws KDException {
        //拉取全局参数
        boolean loadSucess = this.loadGlobalParams(request);
        // When there is no global record, nothing is pulled and the pull time is not touched.
        if (loadSucess) {
            //调用AI服务,拉取问答日志
            pullAIRobotQALog(1);
            //写回当前拉取记录的时间点
            writeBackPullTime();
        }

    }

    private boolean loadGlobalParams(RequestContext request) {
        //过滤字段
        QFilter qFilter = new QFilter("qxtenantid", "=", request.getTenantId());
        QFilter accountFil = new QFilter("accountid", "=", request.getAccountId());
        //查询字段
        String selectFields = String.join(",", "robotid", "skillid", "pulltime");
        //查询条件(精确查询动态对象),如果找不到则返回null
        golbalParam =
                BusinessDataServiceHelper.loadSingle("som_knowledge_global", selectFields,
                        new QFilter[]{qFilter, accountFil});
        if (golbalParam == null) {
            log.error("loadGlobalParams() error. Global parameters not exists");
            return false;
        }
        //机器人id
        this.robotId = golbalParam.getLong("robotid");
        //技能id
        this.skillId = golbalParam.getLong("skillid");
        //拉取时间
        this.pullTime = golbalParam.getDate("pulltime");
        // On the first run the window starts six months before now.
        if (pullTime == null) {
            //初始默认拉取6个月以内的数据
            this.pullTime = DateUtil.addMonth(now, -6);
        }
        return true;
    }

    /**
     * 拉取问答日志
     *
     * @param curPage 当前页码
     */
    private void pullAIRobotQALog(int curPage) {
        String inputParams = buildInputParams(curPage);
        String result = invokeCbpService(inputParams);
        JSONObject resultJson = JSONObject.parseObject(result);
        int code = resultJson.getIntValue("code");
        log.info(String.format(" inputParams = %s, code = %s, message = %s, traceId = %s", inputParams, code,
                resultJson.getString("msg"), resultJson.getString("traceId")));

        // A non-zero code ends the recursion, so later pages are not requested in this run.
        if (0 != code) {
            log.info(String.format("api invoke failed! curPage = %s, totalPage = %s", curPage, totalPage));
            return;
        }
        // 解析服务数据, 并转为动态对象
        List<DynamicObject> qaLogs = parseResult(resultJson);

        // An empty page saves nothing, but later pages are still requested, since a page can be
        // empty only because none of its intentions matched a local entry.
        if (qaLogs.isEmpty()) {
            log.info(String.format("skip! qaLogs is empty. curPage = %s, totalPage = %s", curPage, totalPage));
        } else {
            // 保存问答日志数据
            SaveServiceHelper.save(qaLogs.toArray(new DynamicObject[qaLogs.size()]));
        }
        // 如果分页未读取完成,递归
        // 判断分页
        curPage++;
        // With totalPage 3, pages 1, 2 and 3 are fetched; with totalPage 0 the check 2 <= 0 fails,
        // so only page 1 is read.
        if (curPage <= totalPage) {
            pullAIRobotQALog(curPage);
        }
    }

    /**
     * 获取 AI问答机器人的问答日志
     *
     * @param inputParams 接口入参(json)
     * @return 接口返回结果(json)
     */
    protected String invokeCbpService(String inputParams) {
        // Calls the AI service's adminOperate with the skill-log operation and the JSON
        // parameters, and expects a JSON string back.
        return (String) DispatchServiceHelper.invokeBizService("ai", "cbp", "CbpService", "adminOperate",
                new Object[]{OperationEnum.GET_SKILLLOG.getOperate(), inputParams});
    }

    /**
     * 写回当前拉取记录的时间点
     */
    private void writeBackPullTime() {
        // The start of this run, not the time of the latest log, becomes the next window's start
        // time.
        golbalParam.set("pulltime", now);
        SaveServiceHelper.save(new DynamicObject[]{golbalParam});
    }

    /**
     * 组装接口的入参
     *
     * @param curPage 当前页码
     * @return 接口入参(json)
     */
    private String buildInputParams(int curPage) {
        //准备rpc服务入参
        Map<String, Object> inputParams = new HashMap<>(8);
        //机器人id
        inputParams.put("robotId", robotId);
        //技能id
        inputParams.put("skillId", skillId);
        //开始时间
        inputParams.put("startTime", pullTime);
        //结束时间
        inputParams.put("endTime", now);
        //分页信息
        Map<String, Integer> pageInfo = new HashMap<>(2);
        // Page numbers are 1-based, matching the first call from execute.
        pageInfo.put("current", curPage);
        pageInfo.put("pageSize", pageSize);
        inputParams.put("pagination", pageInfo);
        return SerializationUtils.toJsonString(inputParams);
    }

    /**
     * 解析服务返回结果,转为问答日志动态对象
     *
     * @return 问答日志动态对象列表
     */
    private List<DynamicObject> parseResult(JSONObject resultJson) {
        List<DynamicObject> qaLogs = new ArrayList<>(pageSize);
        // 处理返回结果
        //获取返回数据
        JSONObject data = resultJson.getJSONObject("data");
        if (this.totalPage == null) {
            // 分页信息(只有首次访问才需要查询)
            JSONObject pageInfo = data.getJSONObject("pagination");
            int total = pageInfo.getIntValue("total");
            if (total == 0) {
                this.totalPage = 0;
                return qaLogs;
            }
            // Integer division plus one: a total of 2500 gives 2 + 1 = 3 pages, and a total of
            // 2000 also gives 3.
            this.totalPage = total / pageSize + 1;
        }
        //数据集
        JSONArray jsonArr = data.getJSONArray("list");

        // AI问答id对应的苍穹问答id、共享中心id
        Map<Long, Object[]> qaInfo = getKnowledgeInfoByAiQaIds(jsonArr);
        // totalPage is already set at this point, so pullAIRobotQALog still moves on to the next
        // page.
        if (qaInfo.isEmpty()) {
            log.warn(String.format(" qaInfo is empty! inputParams = %s, totalPage = %s",
                    buildInputParams(data.getIntValue("current")), totalPage));
            return qaLogs;
        }


        //第一次查询，转换来源一致的openId为KDCC的userId，存入map，可以减少后续查询
        Map<String, Long> kdccUserIds = convert2KDCCUserIds(jsonArr);
        for (Object obj : jsonArr) {
            JSONObject jsonObj = (JSONObject) obj;
            //入口(网页、微信、钉钉、应用等)
            String terminalApp = jsonObj.getString("entranceType");
            //对应的苍穹问答信息
            Object[] knowlInfo = qaInfo.get(jsonObj.getLong("intentionId"));
            if (knowlInfo == null) {
                // 如果不存在该问答，跳过
                continue;
            }
            //问答日志动态对象
            DynamicObject qaLog = BusinessDataServiceHelper.newDynamicObject(qaLogEntity);

            // 苍穹问答id、共享中心id
            qaLog.set("knowledge", knowlInfo[0]);
            qaLog.set("sscid", knowlInfo[1]);
            // Stays 0 for an unknown terminal or an open id with no matching user.
            Long userId = 0L;
            // These two entrance types already carry the platform user id, so it is used directly.
            if (TerminalAppEnum.PC_CHATBOT.name().equals(terminalApp)
                    || TerminalAppEnum.CQ_CHATBOT.name().equals(terminalApp)) {
                // PC的CBP直接使用苍穹用户id
                userId = jsonObj.getLongValue("userId");
            } else if (TerminalAppEnum.YZJ_CHATBOT.name().equals(terminalApp)
                    || TerminalAppEnum.NATIVE_CHATBOT.name().equals(terminalApp)
                    || TerminalAppEnum.APP_CHATBOT.name().equals(terminalApp)) {
                // 其他渠道OpenId，需要转换
                userId = kdccUserIds.get(jsonObj.getString("openId"));
                if (userId == null) {
                    userId = 0L;
                    log.warn("未找到云之家openId为" + jsonObj.getString("openId") + "的苍穹用户");
                }
            } else {
                // 未定义终端，仅记录日志
                log.info("未知终端：" + terminalApp);
            }

            //问答日志设值    入口
            qaLog.set("entrancetype", terminalApp);

            //提问人 + 提问人名称
            qaLog.set("askuser", userId);
            qaLog.set("askusername", jsonObj.getString("userName"));

            //用户输入
            qaLog.set("input", jsonObj.getString("input"));

            //机器人回复
            String replay = jsonObj.getString("replay");
            if (StringUtils.isNotEmpty(replay)) {
                // replay_tag keeps the full reply, while replay is cut to its first 255
                // characters.
                qaLog.set("replay_tag", replay);
                // 长度不能超过255
                if (replay.length() > 255) {
                    replay = replay.substring(0, 255);
                }
                qaLog.set("replay", replay);
            }

            //提问时间
            qaLog.set("asktime", jsonObj.getDate("time"));
            //触发的关键字
            qaLog.set("triggerkeyword", jsonObj.getString("keywordString"));

            //用户的反馈 字段默认为空
            qaLog.set("feedback", jsonObj.getString("feedback"));
            // 保存
            qaLogs.add(qaLog);
        }
        return qaLogs;
    }

    /**
     * 根据AI问答的id判断AI问答是否存在于维护的问答信息中
     *
     * @param jsonArr json中的数据
     * @return 存在于维护的问答信息中的id [苍穹问答id，共享中心id]
     */
    private Map<Long, Object[]> getKnowledgeInfoByAiQaIds(JSONArray jsonArr) {
        // 拉取来源数据过滤
        Set<Long> aiQAIds = new HashSet<>(64);
        jsonArr.forEach(item -> {
            JSONObject jsonObj = (JSONObject) item;
            // The set removes repeated intention ids before they are used in the "in" filter.
            aiQAIds.add(jsonObj.getLong("intentionId"));
        });

        // 查询知识库问答基础信息, AI问答id:[苍穹问答id，共享中心id]
        Map<Long, Object[]> qaInfo = new HashMap<>(64);
        QFilter aiQAIdFil = new QFilter("aiquestionid", "in", aiQAIds);
        String algoKey = this.getClass().getName() + ".getKnowledgeInfoByAiQaIds()";
        // The owning shared-service centre is read through the question's area creator
        // organization and aliased as sscid; try-with-resources closes the DataSet.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "som_knowledge_info", "id,area.createorg.id sscid,aiquestionid", new QFilter[]{aiQAIdFil}, null)) {
            for (Row row : dataSet) {
                Long[] tempArr = new Long[]{row.getLong("id"), row.getLong("sscid")};
                // When several questions share one AI question id, the row read last wins.
                qaInfo.put(row.getLong("aiquestionid"), tempArr);
            }
        }
        return qaInfo;
    }

    private Map<String,Long> convert2KDCCUserIds(JSONArray jsonArr) {
        // 拉取来源数据过滤
        Set<String> openIds = new HashSet<>(64);
        jsonArr.forEach(item -> {
            JSONObject jsonObj = (JSONObject)item;
            String terminalApp = jsonObj.getString("entranceType");
            // Only these three chatbot channels carry open ids that need converting, matching the
            // branch in parseResult.
            if (TerminalAppEnum.YZJ_CHATBOT.toString().equals(terminalApp)
                    || TerminalAppEnum.NATIVE_CHATBOT.toString().equals(terminalApp)
                    || TerminalAppEnum.APP_CHATBOT.name().equals(terminalApp)) {
                openIds.add(jsonObj.getString("openId"));
            }
        });

        Map<String,Long> kdccUserIds = new HashMap<>(64);
        // When no row needs conversion, the user query is skipped.
        if(openIds.isEmpty()){
            return kdccUserIds;
        }

        QFilter openIdFil = new QFilter("useropenid","in",openIds);
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass() + "convert2KDCCUserId()","bos_user","id, useropenid",new QFilter[]{openIdFil},null);
        try(DataSet tmp = ds){
            for(Row row : tmp){
                // Only open ids that match a bos_user record get an entry, so parseResult finds
                // null for the rest and falls back to 0.
                kdccUserIds.put(row.getString("useropenid"), row.getLong("id"));
            }
        }

        return kdccUserIds;
    }
}
