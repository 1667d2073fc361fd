/*
 * Resolves a service name to an implementation class name through a fixed lookup table, then asks
 * TypesContainer.getOrRegisterSingletonInstance for an instance of that class. The table is filled
 * once in the static initializer and only read afterwards. Callers can pass either a class, whose
 * simple name becomes the key, or the key string itself. An unknown key fails with a
 * RuntimeException instead of returning null.
 */
package kd.ssc.task.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * description: 服务工厂
 *
 */
public class ServiceFactory {

    /**
     * Holds 28 entries once class initialization ends, so the 8 is only a starting capacity that
     * the HashMap grows past. Values are fully qualified class names handed to TypesContainer.
     */
    private static Map<String, String> serviceMap = new HashMap<>(8);

    static {
        // Keys are the services' interface names, as getService(Class) looks them up; a lookup by
        // name must use the exact key string, or the unknown-name exception is thrown.
        serviceMap.put("ITaskService", "kd.ssc.task.service.TaskService");
        // This implementation lives in a different package tree from the others, but it is looked
        // up the same way.
        serviceMap.put("ImageService", "kd.bos.imageplatform.service.ImageServiceImpl");
        serviceMap.put("TaskBillFieldMapUpgradeService", "kd.ssc.task.upgradeservice.TaskBillFieldMapUpgradeServiceImpl");
        serviceMap.put("ICreditService", "kd.ssc.task.service.CreditServiceImpl");
        serviceMap.put("CreditFilesCompanyUpgradeService", "kd.ssc.task.upgradeservice.CreditFilesCompanyUpgradeServiceImpl");
        serviceMap.put("TaskStateRecordUpgradeService", "kd.ssc.task.upgradeservice.TaskStateRecordUpgradeServiceImpl");
        serviceMap.put("GeneralDataService", "kd.ssc.task.service.GeneralDataServiceImpl");
        serviceMap.put("CreditBaseDataUpgradeService", "kd.ssc.task.upgradeservice.CreditBaseDataUpgradeServiceImpl");
        serviceMap.put("ImageStrategyUpgradeService", "kd.ssc.task.upgradeservice.ImageStrategyUpgradeServiceImpl");
        serviceMap.put("SmartCustomerService", "kd.ssc.task.service.SmartCustomerServiceImpl");
        serviceMap.put("KnowledgeService", "kd.ssc.task.service.KnowledgeServiceImpl");
        serviceMap.put("WorkBillFlowNumUpgradeService", "kd.ssc.task.upgradeservice.WorkBillFlowNumUpgradeServiceImpl");
        serviceMap.put("TaskBillChildUpgradeService", "kd.ssc.task.upgradeservice.TaskBillChildUpgradeServiceImpl");
        serviceMap.put("WorkBillSubEntryFlowNumUpgradeService", "kd.ssc.task.upgradeservice.WorkBillSubEntryFlowNumUpgradeServiceImpl");
        // This key lacks the "Service" suffix, so getService(Class) finds it only for a type whose
        // simple name is exactly "ScsGlobalParamUpgrade".
        serviceMap.put("ScsGlobalParamUpgrade","kd.ssc.task.upgradeservice.ScsGlobalParamUpgradeImpl");
        serviceMap.put("AchieveFactorPresetDataUpgradeService","kd.ssc.task.upgradeservice.AchieveFactorPresetDataUpgradeServiceImpl");
        serviceMap.put("AchieveIndicatorClassifyUpgradeService","kd.ssc.task.upgradeservice.AchieveIndicatorClassifyUpgradeServiceImpl");
        serviceMap.put("AchieveSchemeDataUpgradeService", "kd.ssc.task.upgradeservice.AchieveSchemeDataUpgradeServiceImpl");
        serviceMap.put("AchieveEvaluateDataUpgradeService","kd.ssc.task.upgradeservice.AchieveEvaluateDataUpgradeServiceImpl");
        serviceMap.put("AchieveExtraScoreUpgradeService","kd.ssc.task.upgradeservice.AchieveExtraScoreUpgradeServiceImpl");
        serviceMap.put("AchieveTargetUpgradeService", "kd.ssc.task.upgradeservice.AchieveTargetUpgradeServiceImpl");
        serviceMap.put("ApprovalResultDataUpgradeService","kd.ssc.task.upgradeservice.ApprovalResultDataUpgradeServiceImpl");
        serviceMap.put("WorkBillFieldPropertyUpgradeService","kd.ssc.task.upgradeservice.WorkBillFieldPropertyUpgradeServiceImpl");
        serviceMap.put("TaskBillChildFieldUpgradeService","kd.ssc.task.upgradeservice.TaskBillChildFieldUpgradeServiceImpl");
        serviceMap.put("ExtrapointDataUpgradeService", "kd.ssc.task.upgradeservice.ExtrapointDataUpgradeServiceImpl");
        serviceMap.put("AchieveDeptUpgradeService", "kd.ssc.task.upgradeservice.AchieveDeptUpgradeServiceImpl");
        serviceMap.put("TaskBillUpdateFirstReceiveTimeService",
                "kd.ssc.task.upgradeservice.TaskBillUpdateFirstReceiveTimeServiceImpl");
        serviceMap.put("TaskBillAuditOpConfigUpgradeService", "kd.ssc.task.upgradeservice.TaskBillAuditOpConfigUpgradeServiceImpl");
    }

    /**
     * Only the simple name is used, so two types with the same simple name in different packages
     * resolve to the same entry. For example, ICreditService.class gives "ICreditService" and then
     * "kd.ssc.task.service.CreditServiceImpl". The cast is unchecked, so a mismatched type
     * surfaces at the caller's assignment.
     */
    public static <T> T getService(Class<T> clazz) {
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        // A null serviceName also yields null here, because HashMap accepts null keys, and so it
        // takes the exception path below.
        String className = serviceMap.get(serviceName);
        if (className == null) {
            // Builds the message from the ResManager resource "ServiceFactory_0" with the
            // requested name substituted for %s.
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "ssc-task-servicehelper", new Object[0]), serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
