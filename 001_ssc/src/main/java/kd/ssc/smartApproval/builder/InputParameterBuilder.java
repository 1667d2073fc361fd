/*
 * Builds one InputParameter per task by reading the task row and then filling in fields from
 * related records: bill values chosen through a field-mapping configuration, the creator's credit
 * file and user record, organisation attributes, withdrawal records, break rules, decisions and
 * detection results. Each build call resets five instance maps. The task step fills them: tasks by
 * id, source-to-history task ids, and tasks grouped by creator, by organisation and by business
 * form plus bill id. Every later step issues one query per group and copies the result to every
 * task in that group, so the task step must run first. Because the maps are instance state, one
 * instance should not run two builds at the same time.
 */
package kd.ssc.smartApproval.builder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.ssc.smartApproval.enums.BillFieldSourceEnum;
import kd.ssc.smartApproval.pojo.IDISchemaResult;
import kd.ssc.smartApproval.pojo.InputParameter;

/**
 * The maps are replaced at the start of each public build call, so values from an earlier call do
 * not carry into the next one.
 */
public class InputParameterBuilder {

    //任务Map
    private Map<Long, InputParameter> taskMap;

    //源任务ID与历史任务ID的映射
    private Map<Long, Long> taskIdMap;

    //用户Map
    private Map<Long, List<InputParameter>> creatorMap;

    //组织Map
    private Map<Long, List<InputParameter>> orgMap;

    //业务单据类型与单据ID
    private Map<String, Map<Long,List<InputParameter>>> billMap;

    /**
     * Logs failures of a whole batch and failures of a single task row.
     */
    private static final Log log = LogFactory.getLog("InputParameterBuilder");

    /**
     * Returns one parameter per history row that was built, in HashMap iteration order rather than
     * the order of the input ids. Ids with no matching row are simply absent from the result.
     */
    public List<InputParameter> buildParameter(List<Long> taskIds){

        if(taskIds == null || taskIds.size() == 0){
            // Collections.EMPTY_LIST is immutable, so callers cannot add to the result returned
            // for empty input or a failed batch.
            return Collections.EMPTY_LIST;
        }

        try {
            // The input size is used as the initial capacity of every map, even though the
            // creator, organisation and form maps usually end up with fewer keys.
            int size = taskIds.size();
            //初始化结构
            taskMap = new HashMap<Long, InputParameter>(size);
            taskIdMap = new HashMap<Long, Long>(size);
            creatorMap = new HashMap<Long, List<InputParameter>>(size);
            orgMap = new HashMap<Long, List<InputParameter>>(size);
            billMap = new HashMap<String, Map<Long,List<InputParameter>>>(size);

            //构建任务部分参数
            buildParameterWithTask(taskIds);

            //构建参数任务扩展
            buildParameterWithConfig();

            //构建申请人信誉评级
            buildParameterWithCreditInfo();

            //构建组织信息
            buildParameterWithOrgInfo();

            //构建申请人信息，性别
            buildParameterWithUserInfo();

            //构建任务撤回数
            buildParameterWithWithDrawal();

            //构建任务打回原因
            buildParameterWithBreakRule();

            //任务决策意见
            buildParameterWithOperation();

            //任务侦查结果
            buildParameterWithIDISchemaResult();

            // taskMap is keyed by task id, so an id repeated in the input still yields a single
            // parameter.
            return new ArrayList<>(taskMap.values());
        }catch (Exception e){
            // An exception in any enrichment step discards the whole batch. Row-level errors from
            // buildSingleParamter are caught there instead, and only that row is dropped.
            log.error(e.getMessage(), e);
            return Collections.EMPTY_LIST;
        }

    }

    /**
     * Reads the task from task_task instead of the history table and leaves state blank. The
     * withdrawal, break-rule and decision steps are not run here. Returns null when taskId is not
     * positive or when no parameter was built. There is no catch, so exceptions from the
     * enrichment steps reach the caller.
     */
    public InputParameter buildSingleParameter(long taskId){

        if(taskId <= 0){
            return null;
        }

        //初始化结构
        taskMap = new HashMap<Long, InputParameter>(1);
        // No source-task entries are added in single mode, so taskIdMap stays empty and the
        // detection step falls back to current task ids.
        taskIdMap = new HashMap<Long, Long>(1);
        creatorMap = new HashMap<Long, List<InputParameter>>(1);
        orgMap = new HashMap<Long, List<InputParameter>>(1);
        billMap = new HashMap<String, Map<Long,List<InputParameter>>>(1);

        //构建任务部分参数
        buildParameterWithSingleTask(taskId);

        //构建参数任务扩展
        buildParameterWithConfig();

        //构建申请人信誉评级
        buildParameterWithCreditInfo();

        //构建组织信息
        buildParameterWithOrgInfo();

        //构建申请人信息，性别
        buildParameterWithUserInfo();

        //任务侦查结果
        buildParameterWithIDISchemaResult();
        List<InputParameter> values = new ArrayList<InputParameter>(taskMap.values());
        // The list has exactly one element only when the row was found and built without error.
        // Otherwise it has none and the method returns null.
        if(values.size() == 1){
            return values.get(0);
        }

        return null;
    }


    /**
     * In batch mode taskIdMap holds source task ids, so detection results are looked up by source
     * id. In single mode the map is empty and the task's own ids are used instead.
     */
    private void buildParameterWithIDISchemaResult(){
        //优先按源任务查询侦查结果，没有源任务时按当前任务查询
         Set<Long> longs = taskIdMap.keySet();
         if(longs.isEmpty()){
             longs = taskMap.keySet();
         }
        // The key-set views are passed to the query directly, not copied.
        Map<Long, IDISchemaResult> resultMap = IDISchemaResult.getSchemaResult(longs);
        Set<Map.Entry<Long, IDISchemaResult>> entries = resultMap.entrySet();
        for(Map.Entry<Long, IDISchemaResult> entry : entries){
            Long key = entry.getKey();
            IDISchemaResult schemaResult = entry.getValue();
            //首先查看当前任务，再查看历史任务
            InputParameter inputParameter = taskMap.get(key);
            //如果当前任务存在，则查询当前任务，不查询历史任务。
            if(inputParameter == null){
                // The key was not a current task id, so it is treated as a source id and
                // translated to the history task built from it. For example, if source 100 maps to
                // history 200, the result for key 100 lands on task 200.
                Long hisId = taskIdMap.get(key);
                if(hisId == null){
                    continue;
                }
                inputParameter = taskMap.get(hisId);
            }
            // A null result writes an empty string, replacing any value already set.
            String vectorValue = schemaResult == null ? "" : schemaResult.getVectorValue();
            if(inputParameter != null){
                inputParameter.setFruleresult(vectorValue);
            }
        }
    }

    /**
     * 构建参数决策意见
     */
    private void buildParameterWithOperation(){


        // Queries the same history table a second time, only for the decision item. Tasks with no
        // decision, or a null one, keep the default value of the operation field.
        if(!taskMap.isEmpty()){
            //历史任务ID
            Set<Long> taskIds = taskMap.keySet();
            String selectField = "id, decisionitem";
            //对应的历史任务
            QFilter qFilter = new QFilter("id", "in", taskIds);
            DynamicObjectCollection operationInfos = QueryServiceHelper.query("task_taskhistory", selectField, qFilter.toArray());
            if(operationInfos != null){
                for(DynamicObject operationInfo : operationInfos){
                    Long taskid = operationInfo.getLong("id");
                    InputParameter buildParam = taskMap.get(taskid);
                    if(buildParam != null){
                        Object decisionItem = operationInfo.get("decisionitem");
                        if(decisionItem != null){
                            // String concatenation turns any non-null decision value into its text
                            // form.
                            buildParam.setOperation(decisionItem + "");
                        }
                    }
                }
            }

        }

    }

    /**
     * 构建打回的规则ID
     */
    private void buildParameterWithBreakRule(){
        // A task can have several break-rule records. They are grouped by histaskid into one list
        // per task. For example, two rows for task 5 with rules A and B give task 5 the list [A,
        // B].
        if(!taskMap.isEmpty()){
            //历史任务ID
            Set<Long> taskIds = taskMap.keySet();
            String selectField = "histaskid,subscorerule";
            //对应的历史任务
            QFilter qFilter = new QFilter("histaskid", "in", taskIds);
            DynamicObjectCollection breakRuleInfos = QueryServiceHelper.query("task_crebreakrulerecord", selectField, qFilter.toArray());
            if(breakRuleInfos != null){
                Map<Long, List<String>> breakRuleMap = new HashMap<Long, List<String>>(16);
                for(DynamicObject breakRuleInfo : breakRuleInfos){
                    long taskid = breakRuleInfo.getLong("histaskid");
                    //按照历史任务赛选打回的规则ID
                    List<String> breakRuleList = breakRuleMap.computeIfAbsent(taskid, v-> new ArrayList<>(8));
                    // A null subscorerule is added as the text "null" because of string
                    // concatenation.
                    breakRuleList.add(breakRuleInfo.get("subscorerule") + "");
                }

                for(Map.Entry<Long, List<String>> entry : breakRuleMap.entrySet()){
                    Long taskid = entry.getKey();
                    List<String> breakRuleList = entry.getValue();
                    InputParameter buildParam = taskMap.get(taskid);
                    if(buildParam != null && !breakRuleList.isEmpty()){
                        buildParam.setBreakrule(breakRuleList);
                    }
                }

            }
        }
    }

    /**
     * 构建撤回数
     */
    private void buildParameterWithWithDrawal(){
        // Withdrawal records are stored against the source task, so the source-id keys are queried
        // and each row is translated back to its history task. This step only runs in batch mode,
        // because the single-task path neither fills taskIdMap nor calls it.
        if(!taskIdMap.isEmpty()){
            //源任务ID
            Set<Long> taskIds = taskIdMap.keySet();
            String selectField = "taskid,withdrawal";
            //对应的源任务
            QFilter qFilter = new QFilter("taskid", "in", taskIds);
            DynamicObjectCollection withdrawalIndos = QueryServiceHelper.query("task_withdrawal_unpass", selectField, qFilter.toArray());
            if(withdrawalIndos != null){
                Map<Long, List<String>> withdrawMap = new HashMap<Long, List<String>>(16);
                for(DynamicObject withdrawInfo : withdrawalIndos){
                    long taskid = withdrawInfo.getLong("taskid");
                    // A row whose source id has no history task, or maps to a negative id, is
                    // skipped.
                    Long hisTaskId = taskIdMap.get(taskid);
                    if(hisTaskId == null || hisTaskId < 0){
                        continue;
                    }
                    //按照历史任务归集撤回记录
                    List<String> withdrawList = withdrawMap.computeIfAbsent(hisTaskId, v-> new ArrayList<>(8));
                    withdrawList.add(withdrawInfo.get("withdrawal") + "");
                }

                for(Map.Entry<Long, List<String>> entry : withdrawMap.entrySet()){
                    Long hisTaskId = entry.getKey();
                    List<String> withdrawList = entry.getValue();
                    InputParameter buildParam = taskMap.get(hisTaskId);
                    if(buildParam != null && !withdrawList.isEmpty()){
                        buildParam.setWithdrawal(withdrawList);
                    }
                }

            }
        }

    }

    /**
     * 构建用户信息
     */
    private void buildParameterWithUserInfo(){

        // Two sources are combined here. The user service supplies gender and user type, and the
        // bos_user table supplies the account creation time. Every task of the same creator
        // receives the same values.
        if(!creatorMap.isEmpty()){
            Set<Long> creatorIds = creatorMap.keySet();
            //性别、用户类型
            List<Map<String, Object>> userInfos = UserServiceHelper.get(new ArrayList<>(creatorIds));
            if(userInfos != null){
                for(Map<String, Object> userInfo : userInfos){
                    // The id is converted through its string form. A value that is not numeric
                    // throws NumberFormatException, which in batch mode is caught by the outer
                    // catch and empties the result.
                    Long creatorid = Long.valueOf(userInfo.get("id") + "");
                    List<InputParameter> buildParams = creatorMap.get(creatorid);
                    if(buildParams != null){
                        for(InputParameter buildParam : buildParams){
                            // A missing gender or user type becomes the text "null", not null.
                            buildParam.setFgender(userInfo.get("gender") + "");
                            buildParam.setFusertype(userInfo.get("usertype") + "");
                        }
                    }
                }
            }
            //创建时间
            String selectField = "id,createtime";
            QFilter qFilter = new QFilter("id", "in", creatorIds);
            DynamicObjectCollection userInfo4Qrys = QueryServiceHelper.query("bos_user", selectField, qFilter.toArray());
            if(userInfo4Qrys != null){
                for(DynamicObject userInfo : userInfo4Qrys){
                    Long creatorid = userInfo.getLong("id");
                    List<InputParameter> buildParams = creatorMap.get(creatorid);
                    if(buildParams != null){
                        for(InputParameter buildParam : buildParams){
                            buildParam.setFcreatetime_user(userInfo.getDate("createtime"));
                        }
                    }
                }
            }

        }

    }

    /**
     * 关联组织信息
     */
    private void buildParameterWithOrgInfo(){

        // Organisation flags are read as booleans and stored as the strings "1" or "0". The
        // pattern id is stored as text and the creation time as a date. All tasks of one
        // organisation share these values.
        if(!orgMap.isEmpty()){
            Set<Long> orgIds = orgMap.keySet();

            String selectField = "id,fyzjimorted,orgpattern,fispurchase,fissale,fisinventory,fisaccounting,createtime,isbizorg";
            QFilter qFilter = new QFilter("id", "in", orgIds);
            DynamicObjectCollection orgInfos = QueryServiceHelper.query("bos_org", selectField, qFilter.toArray());

            if(orgInfos != null){
                for(DynamicObject orgInfo : orgInfos){
                    Long orgid = orgInfo.getLong("id");
                    List<InputParameter> buildParams = orgMap.get(orgid);
                    if(buildParams != null){
                        for(InputParameter buildParam : buildParams){
                            buildParam.setForgpatternid(orgInfo.get("orgpattern") + "");
                            buildParam.setFcreatetime_org(orgInfo.getDate("createtime"));
                            buildParam.setFyzjimported(orgInfo.getBoolean("fyzjimorted") ? "1" : "0");
                            buildParam.setFispurchase(orgInfo.getBoolean("fispurchase") ? "1" : "0");
                            buildParam.setFissale(orgInfo.getBoolean("fissale") ? "1" : "0");
                            buildParam.setFisinventory(orgInfo.getBoolean("fisinventory") ? "1" : "0");
                            buildParam.setFisaccounting(orgInfo.getBoolean("fisaccounting") ? "1" : "0");
                            buildParam.setFisbizorg(orgInfo.getBoolean("isbizorg") ? "1" : "0");
                        }
                    }
                }
            }

        }

    }

    /**
     * 获取用户的信誉评级的参数
     */
    private void buildParameterWithCreditInfo(){

        // Credit files are matched on the user column against the creator ids. If one user has
        // several credit rows, the last row read overwrites the earlier ones on every task of that
        // creator.
        if(!creatorMap.isEmpty()){
            Set<Long> creatorIds = creatorMap.keySet();

            String selectField = "creditlevel,creditvalue,user,unqualifiedtotalnum";
            QFilter qFilter = new QFilter("user", "in", creatorIds);
            DynamicObjectCollection userCreditInfos = QueryServiceHelper.query("task_creditfiles", selectField, qFilter.toArray());

            if(userCreditInfos != null){
                for(DynamicObject userCreditInfo : userCreditInfos){
                    Long userid = userCreditInfo.getLong("user");
                    List<InputParameter> buildParams = creatorMap.get(userid);
                    if(buildParams != null){
                        for(InputParameter buildParam : buildParams){
                            // A null credit level becomes the text "null" because of
                            // concatenation.
                            buildParam.setFcreditlevel(userCreditInfo.get("creditlevel") + "");
                            // The value is converted through its string form. A null column
                            // passes null, which keeps the default 0.
                            buildParam.setFcreditvalue(userCreditInfo.get("creditvalue") == null ? null : Float.valueOf(userCreditInfo.get("creditvalue") + ""));
                            buildParam.setFuser(userCreditInfo.get("user") + "");
                            buildParam.setFunqualifiedtotalnum(userCreditInfo.get("unqualifiedtotalnum") == null ? null : Float.valueOf(userCreditInfo.get("unqualifiedtotalnum") + ""));
                        }
                    }

                }
            }

        }

    }

    /**
     * 构建任务扩展的参数
     */
    private void buildParameterWithConfig(){

        // Each business form is handled separately. Each of the three lookups runs its own
        // mapping, form-metadata and bill queries, so one form can cost up to nine queries.
        if(!billMap.isEmpty()){
            for(Map.Entry<String, Map<Long,List<InputParameter>>> entry : billMap.entrySet()){
                String bizBill = entry.getKey();
                Set<Long> billIds = entry.getValue().keySet();
                //根据基础资料配置获取金额
                getMoneyFromConfig(bizBill, billIds);
                //获取类型
                getBizTypeFromConfig(bizBill, billIds);
                //获取是否需要图片
                getIsNeedImage(bizBill, billIds);
            }
        }

    }

    /**
     * 根据配置获取是否需要图片
     */
    private void getIsNeedImage(String bizBill, Set<Long> billIds){

        // Bills missing from the result keep the default image flag. A null field value becomes
        // the text "null".
        Map<Long, Object> configValueMap = getConfigValue(bizBill, billIds, BillFieldSourceEnum.fisneedimage.getFieldName());
        Map<Long, List<InputParameter>> billChildMap = billMap.get(bizBill);
        if(configValueMap != null && billChildMap != null){
            for(Map.Entry<Long, Object> configEntry : configValueMap.entrySet()){
                Long billid = configEntry.getKey();
                Object configValue = configEntry.getValue();
                List<InputParameter> buildParams = billChildMap.get(billid);
                if(buildParams != null){
                    for(InputParameter buildParam : buildParams){
                        buildParam.setFisneedimage(configValue + "");
                    }
                }
            }
        }

    }

    /**
     * 通过基础资料配置获取业务类型
     * @param bizBill
     * @param billIds
     */
    private void getBizTypeFromConfig(String bizBill, Set<Long> billIds){

        // Uses the same mapping path as the image flag, but with the fee-type source field. The
        // value is stored as its string form.
        Map<Long, Object> configValueMap = getConfigValue(bizBill, billIds, BillFieldSourceEnum.ffeetype.getFieldName());
        Map<Long, List<InputParameter>> billChildMap = billMap.get(bizBill);
        if(configValueMap != null && billChildMap != null){
            for(Map.Entry<Long, Object> configEntry : configValueMap.entrySet()){
                Long billid = configEntry.getKey();
                Object configValue = configEntry.getValue();
                List<InputParameter> buildParams = billChildMap.get(billid);
                if(buildParams != null){
                    for(InputParameter buildParam : buildParams){
                        buildParam.setFfeetype(configValue + "");
                    }
                }
            }
        }

    }

    /**
     * 通过基础资料配置获取金额
     */
    private void getMoneyFromConfig(String bizBill, Set<Long> billIds){

        // configValueMap is never null, because getConfigValue always returns a map, so it is
        // iterated without a check. billChildMap exists because bizBill comes from billMap's own
        // keys.
        Map<Long, Object> configValueMap = getConfigValue(bizBill, billIds, BillFieldSourceEnum.fmoney.getFieldName());
        Map<Long, List<InputParameter>> billChildMap = billMap.get(bizBill);
        for(Map.Entry<Long, Object> configEntry : configValueMap.entrySet()){
            Long billid = configEntry.getKey();
            Object configValue = configEntry.getValue();
            float money;
            // Only Float, Double, Integer and BigDecimal values are parsed through their text. For
            // example, a BigDecimal of 1234.56 becomes 1234.56f, at float precision. A Long, a
            // String or a null falls through to 0.
            if(configValue instanceof Float
                    || configValue instanceof Double
                    || configValue instanceof Integer
                    || configValue instanceof BigDecimal){
                money = Float.parseFloat(configValue + "");
            }else {
                money = 0.00f;
            }

            List<InputParameter> buildParams = billChildMap.get(billid);
            if(buildParams != null){
                for(InputParameter buildParam : buildParams){
                    buildParam.setFmoney(money);
                }
            }
        }

    }

    /**
     * Two steps: the mapping table is asked which field of the form carries configField, and then
     * that field is read from the given bills. The result maps bill id to raw value. It is empty
     * when bizBill is blank, there are no ids, no mapping matches or the mapped field name is
     * blank.
     */
    private Map<Long, Object> getConfigValue(String bizBill, Set<Long> billIds, String configField){
        Map<Long, Object> configValueMap = new HashMap<Long, Object>();
        if(StringUtils.isNotBlank(bizBill) && !billIds.isEmpty()){
            //1、获取基础资料中配置的字段，单据头必须是当前单据。
            String selectField = "entryentity.mappedfieldnumber";
            QFilter titleFilter = new QFilter("billtype", "=", bizBill);
            QFilter entryFilter = new QFilter("entryentity.billfieldsourcenumber", "=", configField);
            // queryOne returns a single row, so if several mapping entries match, only one of them
            // is used.
            DynamicObject configFieldInfo = QueryServiceHelper.queryOne("task_mapping_basefield", selectField, new QFilter[]{titleFilter, entryFilter});

            if(configFieldInfo != null){
                String fieldNum = configFieldInfo.getString("entryentity.mappedfieldnumber");
                //2、根据单据获取配置的字段的值，key为单据id，value为字段值
                String entityNum = getEntityNum(bizBill);
                QFilter qFilter = new QFilter("id", "in", billIds);
                if(StringUtils.isNotBlank(fieldNum)){
                    // The mapped field name is used both as the selected column and as the key for
                    // reading the value back.
                    selectField = "id," + fieldNum;
                    DynamicObjectCollection sourceFieldInfos = QueryServiceHelper.query(entityNum, selectField, qFilter.toArray());
                    if(sourceFieldInfos != null){
                        for(DynamicObject sourceFieldInfo : sourceFieldInfos){
                            Long billid = sourceFieldInfo.getLong("id");
                            Object configFieldValue = sourceFieldInfo.get(fieldNum);
                            configValueMap.put(billid, configFieldValue);
                        }
                    }
                }

            }
        }

        return configValueMap;
    }


    /**
     * Uses bizBill as a metadata id and returns the form number, or an empty string when no row
     * matches.
     */
    private String getEntityNum(String bizBill){
        String selectField = "number";
        QFilter qFilter = new QFilter("id", "=", bizBill);
        DynamicObject entityInfo = QueryServiceHelper.queryOne("bos_formmeta", selectField, qFilter.toArray());
        if(entityInfo != null){
            return entityInfo.get("number") + "";
        }

        return "";
    }

    /**
     * 构建任务的基础数据
     * @param taskIds
     */
    private void buildParameterWithTask(List<Long> taskIds){
        // History rows are read by id. Ids that match no row produce nothing, with no error
        // raised.
        String selectField = "id,billtype,orgid,sscid,imageok,creator,createtime,billid,state,sourcetaskid";
        QFilter qFilter = new QFilter("id", "in", taskIds);
        DynamicObjectCollection taskInfos = QueryServiceHelper.query("task_taskhistory", selectField, qFilter.toArray());
        if(taskInfos != null){
            for(DynamicObject task : taskInfos){
                Long taskid = buildSingleParamter(task, true);
                if(taskid != null){
                    Long sourceTaskId = task.getLong("sourcetaskid");
                    // taskIdMap maps source id to history id. If two history tasks share one
                    // source id, the later row overwrites the earlier, and only that later task
                    // receives withdrawals and detection results.
                    taskIdMap.put(sourceTaskId, taskid);
                }

            }
        }
    }

    private void buildParameterWithSingleTask(long taskId){
        // No state or source id is selected for live tasks, so the single path never fills
        // taskIdMap.
        String selectField = "id,billtype,orgid,sscid,imageok,creator,createtime,billid";
        QFilter qFilter = new QFilter("id", "=", taskId);
        DynamicObject task = QueryServiceHelper.queryOne("task_task", selectField, qFilter.toArray());
        if(task != null){
            buildSingleParamter(task, false);
        }
    }

    /**
     * Registers the task in taskMap and in the creator, organisation and form indexes that the
     * enrichment steps read. isHis decides whether state comes from the row or is left blank. If
     * an exception occurs, it is logged with the task id and null is returned, so the caller
     * records no source mapping for that row.
     */
    private Long buildSingleParamter(DynamicObject task, boolean isHis){
        try {
            InputParameter buildParam = new InputParameter();
            Long taskid = task.getLong("id");
            //获取业务单据ID
            String bizBill = getBizbillId(task.getLong("billtype"));
            Long orgId = task.getLong("orgid");
            Long creatorId = task.getLong("creator");
            Long billId = task.getLong("billid");

            //构建Model，记录的是任务id
            buildParam.setFid(taskid + "");
            // Ids are stored as strings by concatenation, so a null column becomes the text
            // "null".
            buildParam.setFbilltypeid(task.get("billtype") + "");
            buildParam.setForgid(task.get("orgid") + "");
            buildParam.setFsscid(task.get("sscid") + "");
            buildParam.setFimageok(task.get("imageok") + "");
            buildParam.setFcreatorid(task.get("creator") + "");
            buildParam.setFcreatetime(task.getDate("createtime"));
            buildParam.setFrecordtype(bizBill);
            if(isHis){
                buildParam.setFstate(task.get("state") + "");
            } else {
                //是临时任务
                buildParam.setFstate("");
            }

            // A repeated task id replaces the earlier parameter in taskMap.
            taskMap.put(taskid, buildParam);

            // Each new creator or organisation list is preallocated with room for 256 tasks.
            List<InputParameter> creatorList = creatorMap.computeIfAbsent(creatorId, l -> new ArrayList<>(256));
            creatorList.add(buildParam);

            List<InputParameter> orgList = orgMap.computeIfAbsent(orgId, l -> new ArrayList<>(256));
            orgList.add(buildParam);

            // Tasks are grouped by form and then by bill id. A form id of "" is kept as a key, but
            // getConfigValue skips it because it is blank.
            Map<Long, List<InputParameter>> childMap = billMap.computeIfAbsent(bizBill, v-> new HashMap<>(32));
            List<InputParameter> billList = childMap.computeIfAbsent(billId, l -> new ArrayList<InputParameter>(2));
            billList.add(buildParam);

            return taskid;
        }catch (Exception e){
            log.error("Building task param error: " + task.getLong("id"),e);
            return null;
        }

    }

    /**
     * 获取业务单据FormId
     * @param fbilltypeid
     * @return
     */
    private String getBizbillId(long fbilltypeid){
        // Returns the form bound to the task bill type, or an empty string when the bill type has
        // no row.
        String selectField = "bindbill";
        QFilter qFilter = new QFilter("id", "=", fbilltypeid);
        DynamicObject bizBill = QueryServiceHelper.queryOne("task_taskbill", selectField, qFilter.toArray());
        if(bizBill != null){
            return bizBill.getString("bindbill");
        }

        return "";
    }

}
