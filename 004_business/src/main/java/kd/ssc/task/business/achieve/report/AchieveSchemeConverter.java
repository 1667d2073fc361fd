/*
 * Turns one performance scheme record into new, unsaved evaluation records for a given period, one
 * for each object the scheme assesses: a group, a user or a role, chosen by the scheme's
 * assessobject value. The constructor rejects a null scheme and runs prepareData, which fixes the
 * object collection and the target field key before anything else reads them. buildEvaluationData
 * then calls computeIndicatorActualValue once for all objects. It copies the scheme's indicator
 * rows into each record along with that object's actual value. getApplicant fills in the applicant
 * for each object type, and the list is returned unsaved.
 */
package kd.ssc.task.business.achieve.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.ssc.enums.achieve.IndicatorTypeEnum;
import kd.ssc.task.business.achieve.indicator.CompIndicatorActualCompute;

public class AchieveSchemeConverter {

    private static final Log LOGGER = LogFactory.getLog(AchieveSchemeConverter.class);

    private static  final String LOG_PREFIX = "-- ssc AchieveSchemeConverter --";

    /**
     * The next three fields are set by prepareData during construction and are only read
     * afterwards.
     */
    private final DynamicObject scheme;
    private final Date startDate;
    private final Date endDate;
    private String assessType;
    private String assessObjFiledKey;
    private DynamicObjectCollection assessObjects;

    /**
     * startDate and endDate are not checked here; they are copied into every record and passed to
     * indicator computation. An assessobject other than "1", "2" or "3" makes prepareData throw,
     * so a built converter always has a known type.
     */
    public AchieveSchemeConverter(DynamicObject scheme, Date startDate, Date endDate) {
        if (scheme == null) {
            ErrorCode code = new ErrorCode("fi.ssc.schemeDataError", ResManager.loadKDString("绩效方案评价对象类型错误：绩效评价方案不存在。", "AchieveSchemeConverter_0", "ssc-task-business"));
            throw new KDException(code);
        }
        this.scheme = scheme;
        this.startDate = startDate;
        this.endDate = endDate;
        prepareData();
    }

    /**
     * Returns null, not an empty list, when the scheme lists no assessed objects. Each call
     * creates new records and draws new code-rule numbers, so calling it twice gives two distinct
     * sets.
     */
    public List<DynamicObject> buildEvaluationData() {
        if (assessObjects == null || assessObjects.size() < 1 ) {
            return null;
        }

        List<DynamicObject> result = new ArrayList<>();
        // 根据考评对象，创建考评结果
        long currUserId = RequestContext.get().getCurrUserId();
        Object ssc = scheme.get("sscid");
        String sscId = scheme.getString("sscid.id");
        Object assessPlanId = scheme.get("id");
        // This local shadows the field of the same name and holds the raw stored value; the person
        // check below compares against it, while computation uses the field.
        Object assessType = scheme.get("assessobject");
        Object assessPeriod = scheme.get("assessperiod");
        DynamicObjectCollection schemeIndicEntry = scheme.getDynamicObjectCollection("entryentity_po");
        // 一次性计算指标实际值
        Map<Long, Map<Long, BigDecimal>> indicatorActualValues = computeIndicatorActualValue();
        for (DynamicObject assessObject : assessObjects) {
            DynamicObject newAchEva = BusinessDataServiceHelper.newDynamicObject("ssc_achieveevalute");
            long assessObjId = assessObject.getLong("fbasedataid.id");
            // The number comes from the entity's code rule, scoped by the service center id.
            newAchEva.set("number", CodeRuleServiceHelper.getNumber("ssc_achieveevalute", newAchEva, sscId));
            newAchEva.set("sscid", ssc);
            newAchEva.set("assessplanid", assessPlanId);
            newAchEva.set("assessdimension", assessType);
            newAchEva.set("assessperiod", assessPeriod);
            // The field key depends on the type, e.g. type "1" writes the object id into
            // assessgroupid, "3" into assessroleid.
            newAchEva.set(assessObjFiledKey, assessObjId);
            newAchEva.set("assessname", assessObject.get("fbasedataid.name"));
            newAchEva.set("periodstart", startDate);
            newAchEva.set("periodend", endDate);
            // For groups this may run one or two queries per object.
            newAchEva.set("applicant", getApplicant(assessObjId));
            newAchEva.set("createtime", new Date());
            newAchEva.set("creator", currUserId);
            newAchEva.set("enable", "1");
            newAchEva.set("status", "A");
            // 评价对象类型为人员时，记录该人员的主部门
            if ("2".equals(assessType)) {
                long userMainOrgId = UserServiceHelper.getUserMainOrgId(assessObjId);
                newAchEva.set("dept", userMainOrgId);
            }
            DynamicObjectCollection evaluationEntry = newAchEva.getDynamicObjectCollection("entryentity_po");
            for (DynamicObject row : schemeIndicEntry) {
                DynamicObject addNew = evaluationEntry.addNew();
                addNew.set("poachieveid", row.get("poachieveid"));
                addNew.set("potargettype", row.get("potargettype"));
                addNew.set("pounitid", row.get("pounitid"));
                addNew.set("postandard", row.get("postandard"));
                addNew.set("potarget", row.get("potarget"));
                addNew.set("poweight", row.get("poweight"));
                addNew.set("scoringstandard", row.get("podescription"));

                // Indicator ids from the scheme rows are the keys of the precomputed map.
                Long indicatorId = row.getLong("poachieveid.id");
                // 设置指标实际值
                BigDecimal actualValue = indicatorActualValues.get(indicatorId) == null ?
                        null : indicatorActualValues.get(indicatorId).get(assessObjId);
                addNew.set("poactual", actualValue);
            }
            result.add(newAchEva);
        }
        return result;
    }

    /**
     * Returns indicator id to (object id to actual value). An indicator type not in
     * IndicatorTypeEnum throws, as does any failure while computing a computable indicator; that
     * failure is logged and rethrown with the indicator number and message.
     */
    public Map<Long, Map<Long, BigDecimal>> computeIndicatorActualValue() {
        /**
         * 批量计算指定评价对象组的方案实际业绩值
         */
        Map<Long, Map<Long, BigDecimal>> indicatorActualValues = new HashMap<>();
        DynamicObjectCollection schemeIndicEntry = scheme.getDynamicObjectCollection("entryentity_po");
        Set<Long> indicatorIds = schemeIndicEntry.stream()
                .map(entry -> entry.getLong("poachieveid.id"))
                .collect(Collectors.toSet());
        // The id set is deduplicated, so indicators repeated across scheme rows are queried once.
        QFilter idFilter = new QFilter("id", "in", indicatorIds);
        String selectFields = "id,number,targettype,ruleexpjson_tag,maxscore,minscore,setup,setdown";
        DynamicObjectCollection indicators = QueryServiceHelper.query("ssc_achievetarget", selectFields, idFilter.toArray());
        // The same object ids that buildEvaluationData iterates, so every lookup there has a
        // matching key if the computer returned one.
        Set<Long> assessObjIds = assessObjects.stream()
                .map(assessEntry -> assessEntry.getLong("fbasedataid.id"))
                .collect(Collectors.toSet());
        // Factor groups already fetched by one computable indicator are handed to the next one, so
        // shared factor groups are not queried again; it starts null for the first.
        Map<Long, Map<String, Object>> compedFactor = null;
        for (DynamicObject indicator : indicators) {
            long id = indicator.getLong("id");
            // Skips an id already handled, including subjective ones whose stored value is null.
            if (indicatorActualValues.containsKey(id)) {
                continue;
            }
            IndicatorTypeEnum targetType = IndicatorTypeEnum.getIndicatorTypeByValue(indicator.getString("targettype"));
            if (targetType == null) {
                ErrorCode code = new ErrorCode("fi.ssc.indicatorDataError",
                        String.format(ResManager.loadKDString("绩效指标%s类型错误：没有该类型的绩效指标。", "AchieveSchemeConverter_2", "ssc-task-business"),
                                indicator.getPkValue()));
                throw new KDException(code);
            }
            switch (targetType) {
                case COMPUTABILITY_INDICATOR:
                    // 考评因子组形式的指标，批量查询考评因子
                    try {
                        CompIndicatorActualCompute actualCompute = new CompIndicatorActualCompute(
                                        scheme.getLong("sscid.id"), indicator, startDate, endDate);
                        // 随着循环会变化的值放在外部
                        actualCompute.setCompedFactors(compedFactor);
                        // The String field assessType selects how objects are resolved inside the
                        // computation.
                        Map<Long, BigDecimal> elementActualValue = actualCompute.batchComputeIndicatorActualValue(this.assessType, assessObjIds);
                        // 已查询的因子组，每次查询同一个因子组后取回，在查询后续的指标时使用
                        compedFactor = actualCompute.getCompedFactors();
                        indicatorActualValues.put(id, elementActualValue);
                    } catch (Exception e) {
                        LOGGER.error(LOG_PREFIX + "compute indicator actual value error:", e);
                        ErrorCode code = new ErrorCode("fi.ssc.computeIndicatorActualError",
                                String.format(ResManager.loadKDString("绩效指标%1s实际值计算错误：%2s", "AchieveSchemeConverter_3", "ssc-task-business"),
                                indicator.getString("number"), e.getMessage()));
                        throw new KDException(code);
                    }
                    break;
                case SUBJECTIVITY_INDICATOR:
                    // Stored as null so the id is marked handled and readers get no actual value.
                    indicatorActualValues.put(id, null);
                    break;
            }
        }
        return indicatorActualValues;
    }

    /**
     * Returns the user id to store as applicant for one assessed object id.
     */
    private Long getApplicant(Long value) {
        // 考评对象 用来存储申请人(人员/分组长/角色)
        Long applicant;
        // 申请人字段直接存储申请人id，按考评对象类型（分组、人员、岗位）分别处理
        switch (assessType) {
            // For a person the object id is already the user id.
            case "2":
                applicant = value;
                break;
            case "1":
                // 如果该分组中有组员配置为组长，返回组长，否则返回分组第一个用户为申请人
                QFilter filter1 = new QFilter("entryentity.teamleader", "=", "1");
                QFilter filter2 = new QFilter("id", "=", value);
                // The query flattens group entry rows and keeps only leader rows, so the first
                // row's user is taken if several leaders exist.
                DynamicObjectCollection leaderUsers = QueryServiceHelper.query("task_usergroup",
                        "id,entryentity.teamleader,entryentity.userfield",
                        new QFilter[]{filter1, filter2});
                if (leaderUsers != null && leaderUsers.size() > 0) {
                    applicant = leaderUsers.get(0).getLong("entryentity.userfield");
                } else {
                    // With no leader, the group is loaded in full and its first member row is
                    // used; an empty group gives a null applicant.
                    DynamicObject userGroup = BusinessDataServiceHelper.loadSingle(value,
                            "task_usergroup");
                    DynamicObjectCollection users = userGroup.getDynamicObjectCollection("entryentity");
                    applicant = users.isEmpty() ? null : users.get(0).getLong("userfield_id");
                }
                break;
            case "3":
                // 岗位取当前用户为申请人
                applicant = RequestContext.get().getCurrUserId();
                break;
            // Unreachable after prepareData validated the type, but kept so the switch yields a
            // value or throws.
            default:
                ErrorCode code = new ErrorCode("fi.ssc.schemeDataError", String.format(ResManager.loadKDString("绩效方案评价对象类型错误：没有%s类型的评价方案。", "AchieveSchemeConverter_1", "ssc-task-business"), assessType));
                throw new KDException(code);
        }
        return applicant;
    }

    /**
     * Maps the type to its source collection and record field: "1" groupids/assessgroupid, "2"
     * userids/assessuserid, "3" roleids/assessroleid. A null assessobject makes the String switch
     * throw NullPointerException.
     */
    private void prepareData() {
        this.assessType = scheme.getString("assessobject");
        switch (assessType) {
            case "1":
                this.assessObjects = scheme.getDynamicObjectCollection("groupids");
                this.assessObjFiledKey = "assessgroupid";
                break;
            case "2":
                this.assessObjects = scheme.getDynamicObjectCollection("userids");
                this.assessObjFiledKey = "assessuserid";
                break;
            case "3":
                this.assessObjects = scheme.getDynamicObjectCollection("roleids");
                this.assessObjFiledKey = "assessroleid";
                break;
            default:
                ErrorCode code = new ErrorCode("fi.ssc.schemeDataError", String.format(ResManager.loadKDString("绩效方案评价对象类型错误：没有%s类型的评价方案。", "AchieveSchemeConverter_1", "ssc-task-business"), assessType));
                throw new KDException(code);
        }

    }
}
