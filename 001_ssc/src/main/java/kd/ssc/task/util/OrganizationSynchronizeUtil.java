/*
 * Keeps each task bill's list of applicable organizations in step with the organizations linked to
 * its shared service center, and writes one sync log row per input record. The list constructor
 * queries the organization service once per distinct center and maps each bill id to that center's
 * organization list. A sync call then runs these steps in order: optional validation, building the
 * updated bills from that map, and building the log rows. Both sets of objects are saved in a
 * single transaction. The log rows are collected through the pendingLogData field, which
 * getAllLogInfo resets before any row is added.
 */
package kd.ssc.task.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.ssc.task.dto.SynBailedOrgDTO;

/**
 * 业务单据适用组织同步数据校验逻辑工具类
 *
 */
public class OrganizationSynchronizeUtil {

    private static final Log log = LogFactory.getLog(OrganizationSynchronizeUtil.class);

    /**
     * Bill id to organization ids; bills sharing a center share one list instance, and validation
     * or update building adds an empty list for bills with no entry.
     */
    private Map<Long, List<Long>> bizBillOrgMap;

    private List<SynBailedOrgDTO> synBailedDtos;

    /**
     * Target list for saveSynLog; only meaningful after getAllLogInfo has pointed it at the list
     * it returns.
     */
    private List<DynamicObject> pendingLogData = new ArrayList<>();

    /**
     * With empty inputs, both sync methods return 0 at once without touching the database.
     */
    public OrganizationSynchronizeUtil() {
        this.synBailedDtos = new ArrayList<>();
        this.bizBillOrgMap = new HashMap<>(16);
    }

    public OrganizationSynchronizeUtil(List<SynBailedOrgDTO> synBailedDtos) {
        if (synBailedDtos == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("入参不能为空值", "OrganizationSynchronizeUtil_14", "ssc-task-common", new Object[0]));
        }
        this.synBailedDtos = synBailedDtos;
        // A null center id makes the unboxing comparison in dataPrepared throw, so center ids must
        // be set on every record.
        this.bizBillOrgMap = dataPrepared(synBailedDtos);
    }

    /**
     * 数据校验，成功的数据填充确保共享中心-组织共享维度
     * 数据校验失败的记录错误日志
     *
     * @return 成功处理的数据数量
     */
    public int synBailedOrganizationForList() {
        int successDataSize = 0;
        if (synBailedDtos.isEmpty()) {
            return successDataSize;
        }
        try {
            // Failed bills are excluded from updates below but still get an error log row.
            Map<Long, String> failedMap = dataValidate();
            Set<Long> failedKeySet = failedMap.keySet();
            // Must run before getAllLogInfo, because it creates a map entry for every non-failed
            // bill, and getAllLogInfo calls isEmpty on the entry without a null check.
            List<DynamicObject> successData = constructBizDataWithBailedOrg(failedKeySet);
            List<DynamicObject> logData = getAllLogInfo(failedMap);
            // Bill updates and log rows commit or roll back together; if either save fails,
            // neither is kept.
            try (TXHandle h = TX.required(this.getClass().getName() + "synBailedOrganizationForList")) {
                try {
                    SaveServiceHelper.save(successData.toArray(new DynamicObject[0]));
                    SaveServiceHelper.save(logData.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    h.markRollback();
                    // Rethrown so the outer catch logs it; successDataSize is then still 0.
                    throw e;
                }
            }
            // Counts only updated bills, not log rows or bills skipped for having no
            // organizations.
            successDataSize = successData.size();
        } catch (Exception e) {
            // Any failure, including in validation or preparation, ends here; callers see 0
            // instead of an exception.
            log.error("业务单据批量同步适用组织失败，本次同步数据Id："
                            + synBailedDtos.stream().map(SynBailedOrgDTO::getBizBillId).collect(Collectors.toList()),
                    e);
        }
        return successDataSize;
    }

    /**
     * 不需要校验的批量同步，成功的数据填充确保共享中心-组织共享维度
     *
     * @return 成功处理的数据数量
     */
    public int synBailedOrganizationWithoutValidate() {
        int successDataSize = 0;
        if (synBailedDtos.isEmpty()) {
            return successDataSize;
        }
        try {
            // An empty failed set lets every bill with a non-empty organization list be updated.
            List<DynamicObject> successData = constructBizDataWithBailedOrg(new HashSet<>(0));
            // With no failures, each bill is logged as success or as missing delegation, depending
            // on whether its organization list is empty.
            List<DynamicObject> logData = getAllLogInfo(new HashMap<>());
            try (TXHandle h = TX.required(this.getClass().getName() + "synBailedOrganizationWithoutValidate")) {
                try {
                    SaveServiceHelper.save(successData.toArray(new DynamicObject[0]));
                    SaveServiceHelper.save(logData.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    h.markRollback();
                    throw e;
                }
            }
            successDataSize = successData.size();
        } catch (Exception e) {
            log.error("业务单据批量同步适用组织失败，本次同步数据Id："
                            + synBailedDtos.stream().map(SynBailedOrgDTO::getBizBillId).collect(Collectors.toList()),
                    e);
        }
        return successDataSize;
    }

    /**
     * 预处理数据
     *
     * @return 业务单据-获取的委托组织
     */
    private Map<Long, List<Long>> dataPrepared(List<SynBailedOrgDTO> synBailedDtos) {
        // 业务单据-获取的委托组织
        Map<Long, List<Long>> bizBillOrgMap = new HashMap<>(synBailedDtos.size());
        // 共享中心-委托组织关系
        Map<Long, List<Long>> orgEntrustMap = new HashMap<>(16);
        for (SynBailedOrgDTO dto : synBailedDtos) {
            Long bizBillId = dto.getBizBillId();
            Long sscId = dto.getSscid();
            // Records without a center are left out of the map; validation later rejects them with
            // the missing-center message.
            if (0L == sscId) {
                continue;
            }
            // Caches per center, so three bills on one center cause one service query.
            if (!orgEntrustMap.containsKey(sscId)) {
                List<Long> bailedOrg = getAllBailedOrganization(sscId);
                orgEntrustMap.put(sscId, bailedOrg);
                // If a bill id appears twice, the later record's list replaces the earlier one.
                bizBillOrgMap.put(bizBillId, bailedOrg);
            } else {
                List<Long> bailedOrg = orgEntrustMap.get(sscId);
                bizBillOrgMap.put(bizBillId, bailedOrg);
            }
        }
        return bizBillOrgMap;
    }

    /**
     * 获取该业务单据的所有同步日志信息
     *
     * @param failedMap 校验失败的业务单据id以及原因
     * @return 成功/失败日志信息
     */
    private List<DynamicObject> getAllLogInfo(Map<Long, String> failedMap) {
        List<DynamicObject> logData = new ArrayList<>(synBailedDtos.size());
        // saveSynLog appends to pendingLogData, so this assignment is what makes the returned list
        // fill up.
        pendingLogData = logData;
        for (SynBailedOrgDTO dto : synBailedDtos) {
            Long bizBillId = dto.getBizBillId();
            Set<Long> failedIdSet = failedMap.keySet();
            if (failedIdSet.contains(bizBillId)) {
                String failedMsg = failedMap.get(bizBillId);
                // 保存失败日志
                saveSynErrorLog(dto, failedMsg);
            } else {
                List<Long> bailedOrg = bizBillOrgMap.get(bizBillId);
                // An empty list means the center has no linked organizations, so the bill is
                // logged as not synced, with status "1", even though it passed validation.
                if (bailedOrg.isEmpty()) {
                    // 保存共享中心委托关系未设置日志
                    saveSynWarnLog(dto);
                } else {
                    // 保存成功的日志
                    saveSynSuccessLog(dto);
                }
            }
        }
        return logData;
    }

    /**
     * 更新关联的业务单据数据
     *
     * @param failedKeySet 校验不通过的业务单据ID
     * @return 更新相关业务单据适用组织
     */
    private List<DynamicObject> constructBizDataWithBailedOrg(Set<Long> failedKeySet) {
        List<DynamicObject> successData = new ArrayList<>(synBailedDtos.size());
        for (SynBailedOrgDTO dto : synBailedDtos) {
            Long bizBillId = dto.getBizBillId();
            // Skipping here, while getAllLogInfo still writes an error row, keeps one log row per
            // record.
            if (failedKeySet.contains(bizBillId)) {
                // 已校验不通过，不做更新操作
                continue;
            }
            // key: 业务单据 value: 适用组织
            List<Long> bailedOrg = bizBillOrgMap.computeIfAbsent(bizBillId, k -> new ArrayList<>(0));
            // Bills with no organizations are not loaded or saved, which leaves their current
            // organization entries unchanged.
            if (!bailedOrg.isEmpty()) {
                DynamicObject update = updateBizData(bizBillId, bailedOrg);
                if (update != null) {
                    successData.add(update);
                }
            }
        }
        return successData;
    }

    /**
     * 数据合规性校验
     *
     * @return 校验出的不合规数据
     */
    public Map<Long, String> dataValidate() {
        // Public so callers can pre-check; calling it also adds empty entries to bizBillOrgMap for
        // bills that have none.
        Map<Long, String> failed = new HashMap<>(synBailedDtos.size());
        for (SynBailedOrgDTO eachDto : synBailedDtos) {
            Map.Entry<Boolean, String> validateResult = validate(eachDto);
            // Keyed by bill id, so duplicate ids keep only the last failure message.
            if (!validateResult.getKey()) {
                failed.put(eachDto.getBizBillId(), validateResult.getValue());
            }
        }
        return failed;
    }

    /**
     * 单条校验
     *
     * @return 校验结果封装map
     */
    private Map.Entry<Boolean, String> validate(SynBailedOrgDTO dto) {
        // 具体校验逻辑
        // 原始单据数据合法性
        Long bizBillId = dto.getBizBillId();
        Long sscid = dto.getSscid();
        String bindBill = dto.getBindBill();
        // The missing-center case is checked first; a record lacking both fields gets only the
        // center message.
        if (0L == sscid || StringUtils.isBlank(bindBill)) {
            return new AbstractMap.SimpleEntry<>(Boolean.FALSE, getErrorLogCausedByData(dto));
        }
        List<Long> bailedOrg = bizBillOrgMap.computeIfAbsent(bizBillId, k -> new ArrayList<>(0));
        // 共享中心-组织委托关系不存在，会造成业务单据适用组织为空，属于最终到日志的一类情况
        if (bailedOrg.isEmpty()) {
            // Not a failure; getAllLogInfo logs it as a warning instead.
            return new AbstractMap.SimpleEntry<>(Boolean.TRUE, "");
        }
        // A non-empty list goes to the shared organization-usage check, whose result is returned
        // as is.
        return validateOrgUsed(bailedOrg, dto);
    }

    /**
     * 数据本身造成的错误日志
     *
     * @return 错误日志内容
     */
    private String getErrorLogCausedByData(SynBailedOrgDTO dto) {
        String failedMsg;
        // Only reached from validate, so a non-zero center here means the source bill was blank.
        if (dto.getSscid() == 0) {
            failedMsg = ResManager.loadKDString("字段“共享中心”缺失，同步失败", "OrganizationSynchronizeUtil_1",
                    "ssc-task-common", new Object[0]);
        } else {
            failedMsg = ResManager.loadKDString("字段“来源单据”缺失，同步失败", "OrganizationSynchronizeUtil_2",
                    "ssc-task-common", new Object[0]);
        }
        return failedMsg;
    }

    /**
     * 生成同步错误日志
     */
    private void saveSynErrorLog(SynBailedOrgDTO dto, String failedMsg) {
        saveSynLog(dto, false, failedMsg);
    }

    private void saveSynSuccessLog(SynBailedOrgDTO dto) {
        saveSynLog(dto, true, "");
    }

    private void saveSynWarnLog(SynBailedOrgDTO dto) {
        String msg = ResManager.loadKDString("共享中心委托关系未设置，同步失败", "OrganizationSynchronizeUtil_8",
                "ssc-task-common", new Object[0]);
        // Uses the failure status, so warnings and errors look alike in the log apart from the
        // reason text.
        saveSynLog(dto, false, msg);
    }

    private void saveSynLog(SynBailedOrgDTO dto, boolean synSuccess, String failedMsg) {
        // The row is only built here; it is saved later with the bill updates in the caller's
        // transaction.
        DynamicObject opLogDyo = BusinessDataServiceHelper.newDynamicObject("task_synorglog");
        Long bizBillId = dto.getBizBillId();
        Long sscid = dto.getSscid();
        opLogDyo.set("bizbill", bizBillId);
        opLogDyo.set("sscid", sscid);
        opLogDyo.set("syntime", new Date());
        // Status "0" marks success, "1" marks any failure or warning.
        if (synSuccess) {
            opLogDyo.set("synstatus", "0");
        } else {
            opLogDyo.set("synstatus", "1");
        }
        // Truncates long reasons: a 200-character message keeps its first 150 characters, and
        // shorter ones stay unchanged.
        if (failedMsg.length() > 150) {
            failedMsg = failedMsg.substring(0, 150);
        }
        opLogDyo.set("failurereason", failedMsg);
        // Each log row is collected and saved later together with the bill updates.
        pendingLogData.add(opLogDyo);
    }

    /**
     * 查询委托关系中该sscid对应的所有企业
     *
     * @return 所有企业的组织IDs
     */
    private List<Long> getAllBailedOrganization(Long sscid) {
        // Results are cached per center in dataPrepared, so this runs once per distinct center per
        // instance.
        return OrgUnitServiceHelper.getFromOrgs("12", sscid, "10", false);
    }

    /**
     * 更新关联的业务单据
     *
     * @param bizBillId         业务单据ID
     * @param bailedOrganizationList 委托企业列表
     */
    private DynamicObject updateBizData(Long bizBillId, List<Long> bailedOrganizationList) {
        DynamicObject bizBillDyo = null;
        try {
            // A load error is logged and yields null, so the caller skips that bill and the rest
            // of the batch continues.
            bizBillDyo = BusinessDataServiceHelper.loadSingle(bizBillId, "task_taskbill");
        } catch (Exception e) {
            log.error("业务单据不存在", e);
            return null;
        }
        if (bizBillDyo != null) {
            DynamicObjectCollection orgs = bizBillDyo.getDynamicObjectCollection("sscbillorgpar");
            // Clearing first makes the bill's entries exactly match the delegated organizations,
            // dropping any stale ones.
            orgs.clear();
            for (Long orgId : bailedOrganizationList) {
                DynamicObject newOrg = orgs.addNew();
                newOrg.set("fbasedataid", orgId);
            }
            // The bill object is only changed in memory here; it is persisted by the caller's
            // save.
            bizBillDyo.set("sscbillorgpar", orgs);
        }
        return bizBillDyo;
    }

    public Map<Long, List<Long>> getBizBillOrgMap() {
        return bizBillOrgMap;
    }

    /**
     * Replacing the map changes which organizations later validation and update calls use, because
     * those calls read this field.
     */
    public void setBizBillOrgMap(Map<Long, List<Long>> bizBillOrgMap) {
        this.bizBillOrgMap = bizBillOrgMap;
    }

    private Map.Entry<Boolean, String> validateOrgUsed(List<Long> bailedOrg, SynBailedOrgDTO dto) {
        // 使用公用的校验逻辑
        if (bailedOrg.isEmpty()) {
            return new AbstractMap.SimpleEntry<>(Boolean.TRUE, "");
        }
        String bindbill = dto.getBindBill();
        Long bizBillId = dto.getBizBillId();
        return BizBillValidateUtil.validateOrgUsed(bailedOrg, bizBillId, bindbill);
    }
}
