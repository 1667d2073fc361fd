/*
 * Filters a list of pending tasks down to those whose linked business bill names a user whose
 * credit file satisfies a credit filter rule. getNextValidTaskSet wraps each task in a
 * QualityCreditPojo and parses its bill id. It loads the bills to read the user field named by
 * appObj, then loads credit files whose status is not 'D' for those users. The credit level name
 * and value are copied onto the pojos, and the rule is evaluated per task as an Excel formula. The
 * pojos are filled step by step, so initialization, credit lookup and checking must run in that
 * order.
 */
package kd.ssc.task.business.quality.credit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterScriptBuilder;
import kd.bos.entity.property.UserProp;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class QualityCheckCreditHelper {
    private static final Log log = LogFactory.getLog(QualityCheckCreditHelper.class);

    /**
     * 查询影像质检-信用关联原单类型-影影象质检业务对象标识
     *
     * @param bizBill 业务对象标识
     * @return 应用对象标识
     */
    public static String queryAppObjNum(String bizBill) {
        QFilter qFilter = new QFilter("bizbill", QCP.equals, bizBill);
        QFilter enableFilter = new QFilter("enable", QCP.equals, '1');
        // Both filters must match, so only an enabled configuration row for this business object
        // is considered.
        DynamicObject dynObj = QueryServiceHelper.queryOne("fircm_creditarg", "appobj",
                new QFilter[]{qFilter, enableFilter});
        // An empty string, not null, signals that no enabled configuration exists for bizBill.
        if (dynObj == null) {
            return "";
        }
        return dynObj.getString("appobj");
    }

    /**
     * 查询影像质检-信用关联原单类型-影影象质检业务对象字段名称
     *
     * @param bizBill 业务对象标识
     * @param appObj  应用对象标识-影像质检
     * @return 应用对象字段名称
     */
    public static String queryAppObjName(String bizBill, String appObj) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizBill);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // Only UserProp fields are compared, so a non-user field whose key equals appObj still
        // yields an empty string.
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof UserProp) {
                // 字段名称
                LocaleString displayName = prop.getDisplayName();
                // 字段标识
                String propName = prop.getName();
                if (appObj.equals(propName)) {
                    return displayName.toString();
                }
            }
        }
        return "";
    }

    /**
     * 获取下一个有效的待处理任务集合
     *
     * @param taskSet          拼单的用户对应的待处理任务集合
     * @param creditFilterJson 信用过滤规则
     * @param formNumber       单据标识
     * @param appObj           原单用户字段标识
     * @return 有效的待处理任务集合
     */
    public static List<DynamicObject> getNextValidTaskSet(List<DynamicObject> taskSet, String creditFilterJson,
                                                          String formNumber, String appObj) {
        // A null or empty list is returned as the same reference.
        if (CollectionUtils.isEmpty(taskSet)) {
            return taskSet;
        }

        // Without a rule, form key or user field key no filtering happens and every task passes
        // through unchanged. Once filtering runs, tasks lacking credit data are dropped instead.
        if (StringUtils.isEmpty(creditFilterJson) || StringUtils.isEmpty(formNumber) || StringUtils.isEmpty(appObj)) {
            return taskSet;
        }

        // Each step fills the pojos for the next: bill ids and users, then credit fields, then the
        // check reads those fields.
        List<QualityCreditPojo> pojoList = initQualityCreditPojoList(taskSet);
        queryAppObjCreditInfo(pojoList, formNumber, appObj);
        return checkValidTask(pojoList, creditFilterJson);
    }

    /**
     * 初始化QualityCreditPojo集合
     *
     * @param taskSet 全部待处理任务
     * @return QualityCreditPojo集合
     */
    private static List<QualityCreditPojo> initQualityCreditPojoList(List<DynamicObject> taskSet) {
        List<QualityCreditPojo> pojoList = new ArrayList<>(16);
        for (DynamicObject taskDynObj : taskSet) {
            String billId = taskDynObj.getString("billid");
            long taskId = taskDynObj.getLong("id");

            QualityCreditPojo pojo = new QualityCreditPojo();
            pojo.setTaskId(taskId);
            // The bill id stays a string here and is parsed to a long later in getBillIds.
            pojo.setBillIdStr(billId);
            pojo.setTaskDynObj(taskDynObj);
            pojoList.add(pojo);
        }
        return pojoList;
    }

    /**
     * 校验并收集有效的任务
     *
     * @param pojoList 存放字符串BillId和转换后的LongBillId以及任务Id
     * @return 校验后的任务集合
     */
    private static List<DynamicObject> checkValidTask(List<QualityCreditPojo> pojoList, String creditFilterJson) {
        if (CollectionUtils.isEmpty(pojoList)) {
            return new ArrayList<>();
        }

        List<DynamicObject> validTaskDynObjs = new ArrayList<>();
        for (QualityCreditPojo pojo : pojoList) {
            String creditLevelName = pojo.getCreditLevelName();
            Integer creditValue = pojo.getCreditValue();

            // A missing level name drops the task. This happens when its bill id is not numeric,
            // its bill or user is not found, the user has no credit file, or an earlier lookup
            // returned early.
            if (StringUtils.isEmpty(creditLevelName)) {
                log.error("未查询到用户信用信息,userId:" + pojo.getUserId()
                        + ",taskId:" + pojo.getTaskId());
                continue;
            }
            // These keys are the variable names the generated formula script refers to, taken from
            // the task_qualityscalef7credit fields.
            Map<String, Object> map = new HashMap<>();
            map.put("creditlevel.name", creditLevelName);
            map.put("creditvalue", creditValue);

            // The expression depends only on creditFilterJson, so every task is evaluated against
            // the same formula with its own values.
            String creFormula = getCreExpFormular(creditFilterJson);
            // Defaulting to "false" means a formula error excludes the task instead of aborting
            // the whole check.
            Object result = "false";
            try {
                result = FormulaEngine.execExcelFormula(creFormula, map);
            } catch (FormulaException e) {
                log.error("报账信用单据规则解析失败:" + creFormula, e);
            }
            // Only a result whose string form is exactly "true" keeps the task; for example
            // Boolean.TRUE passes, while any other value or a null-free non-true result does not.
            if ("true".equals(result.toString())) {
                validTaskDynObjs.add(pojo.getTaskDynObj());
            }
        }
        return validTaskDynObjs;
    }

    private static String getCreExpFormular(String creditFilterJson) {
        // The rule JSON is read as a FilterCondition and compiled against the
        // task_qualityscalef7credit entity, whose fields supply the variable names.
        FilterCondition fc = SerializationUtils.fromJsonString(creditFilterJson, FilterCondition.class);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("task_qualityscalef7credit");
        FilterBuilder filterBuilder = new FilterBuilder(entityType, fc);
        filterBuilder.buildFilter(false);
        FilterObject filterObject = filterBuilder.getFilterObject();
        // "1 = 2" is always false, so an empty or unbuildable rule rejects every task.
        if (filterObject == null)
            return "1 = 2";
        FilterScriptBuilder scriptBuilder = new FilterScriptBuilder();
        String[] filterScript = scriptBuilder.buildFilterScript(filterObject);
        // Only the first element of the built script array is used as the formula.
        return filterScript[0];
    }

    /**
     * 查询原单类型对应的应用对象用户id、报账信用等级、信用关等级那个数值
     *
     * @param pojoList 存放对象集合
     * @param formNum  原单类型标识
     * @param appObj   应用对象字段标识
     */
    private static void queryAppObjCreditInfo(List<QualityCreditPojo> pojoList, String formNum, String appObj) {
        if (CollectionUtils.isEmpty(pojoList)) {
            return;
        }

        //业务单据id集合
        Set<Long> billIds = getBillIds(pojoList);
        //业务单据数据
        DynamicObject[] bizBillDynObjs = queryBizBillInfo(formNum, appObj, billIds);
        // Returning here leaves every pojo without credit data, so checkValidTask later drops all
        // tasks.
        if (bizBillDynObjs == null || bizBillDynObjs.length == 0) {
            log.warn("查询不到原单信息：" + billIds);
            return;
        }

        //业务原单关联的用户id集合
        Set<Long> userIds = getUserIds(pojoList, appObj, bizBillDynObjs);
        //用户关联的信用文件数据
        DynamicObject[] creditFiles = getCreditFile(userIds);
        // Same outcome as a missing bill: no credit level names are set and no task passes.
        if (creditFiles == null || creditFiles.length == 0) {
            log.warn("查询不到信用档案信息：" + userIds);
            return;
        }
        //给类型赋值
        buildAppObjCreditInfo(pojoList, creditFiles);
    }

    /**
     * 构建用户、信用等级、信用数值信息
     *
     * @param pojoList    集合
     * @param creditFiles 信用档案数据
     */
    private static void buildAppObjCreditInfo(List<QualityCreditPojo> pojoList, DynamicObject[] creditFiles) {
        for (QualityCreditPojo pojo : pojoList) {
            if (pojo.getUserId() == null) {
                continue;
            }
            for (DynamicObject creditFile : creditFiles) {
                // The Long is unboxed for comparison. If a user has several non-'D' credit files,
                // each match overwrites the last, so the last file in the array wins.
                boolean isSameUser = creditFile.getLong("user.id") == pojo.getUserId();
                if (isSameUser) {
                    pojo.setCreditValue(creditFile.getInt("creditvalue"));
                    pojo.setCreditLevelName(creditFile.getString("creditlevel.name"));
                }
            }
        }
    }


    /**
     * 组装任务用户id集合
     *
     * @param pojoList       全部任务
     * @param appObj         应用对象用户字段标识
     * @param bizBillDynObjs 查询的原单信息
     * @return 任务关联的用户id集合
     */
    private static Set<Long> getUserIds(List<QualityCreditPojo> pojoList, String appObj,
                                        DynamicObject[] bizBillDynObjs) {
        Set<Long> userIds = new HashSet<>();
        for (QualityCreditPojo pojo : pojoList) {
            // Tasks whose bill id failed to parse are skipped and never get a user.
            if (pojo.getBillIdLong() == null) {
                continue;
            }
            for (DynamicObject bizBillDynObj : bizBillDynObjs) {
                // Several tasks pointing at the same bill each receive that bill's user.
                boolean isSameBill = bizBillDynObj.getLong("id") == pojo.getBillIdLong();
                if (isSameBill) {
                    // An empty user field makes getDynamicObject return null; such a bill is
                    // skipped and its task gets no user.
                    DynamicObject userDynObj = bizBillDynObj.getDynamicObject(appObj);
                    if (userDynObj == null) {
                        continue;
                    }
                    long userId = userDynObj.getLong("id");
                    pojo.setUserId(userId);
                    // The set collapses users shared by many bills, so each credit file is loaded
                    // once.
                    userIds.add(userId);
                }
            }
        }
        return userIds;
    }

    /**
     * 根据原单类型标识、应用对象字段标识、单据id集合查询原单信息
     *
     * @param formNum 原单类型标识
     * @param appObj  应用对象用户字段标识
     * @param billIds 单据id集合
     * @return 单据数据
     */
    private static DynamicObject[] queryBizBillInfo(String formNum, String appObj, Set<Long> billIds) {
        // Only the id and the user field are loaded, which is all getUserIds reads.
        String selectFields = "id" + "," + appObj;
        DynamicObject[] bizBillDynObjs = BusinessDataServiceHelper.load(formNum,
                selectFields, new QFilter[]{new QFilter("id", QCP.in, billIds)});
        return bizBillDynObjs;
    }

    /**
     * 组装业务单据id集合
     *
     * @return 业务单据id集合
     */
    private static Set<Long> getBillIds(List<QualityCreditPojo> pojoList) {
        Set<Long> billIds = new HashSet<>(16);
        for (QualityCreditPojo pojo : pojoList) {
            long billIdL;
            try {
                // For example "12345" becomes 12345L, while "abc" is logged and skipped, leaving
                // billIdLong null for that pojo.
                billIdL = Long.parseLong(pojo.getBillIdStr());
            } catch (NumberFormatException e) {
                log.error("transfer billId error,only support long type billId:" + pojo.getBillIdStr()
                        + ",taskId:" + pojo.getTaskId());
                continue;
            }
            pojo.setBillIdLong(billIdL);
            // Duplicate bill ids from different tasks collapse into one query entry.
            billIds.add(billIdL);
        }
        return billIds;
    }

    /**
     * 根据用户id集合查询信用档案
     *
     * @param userIds 所有任务关联的用户
     * @return 信用档案
     */
    private static DynamicObject[] getCreditFile(Set<Long> userIds) {
        QFilter userFil = new QFilter("user", QCP.in, userIds);
        // Credit files with status 'D' are excluded from the lookup.
        QFilter statusFilter = new QFilter("status", QCP.not_equals, 'D');
        // These are the exact fields buildAppObjCreditInfo reads: the owning user's id, the level
        // name and the numeric value.
        String selectFileds = "id,user.id,creditlevel.name,creditvalue";
        return BusinessDataServiceHelper.load("task_creditfiles", selectFileds,
                new QFilter[]{userFil, statusFilter});
    }
}
