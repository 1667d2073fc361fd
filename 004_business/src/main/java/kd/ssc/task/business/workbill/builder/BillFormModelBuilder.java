/*
 * Creates, updates and deletes the runtime form and entity metadata of a work bill described by a
 * WorkBillConfigDTO. It derives a copy of the template form "2LYDMCNXHB+5", sets names, keys,
 * table and route, and lets FieldsetPanelApBuilder and AdvConApBuilder add, update or remove
 * controls per container config. It then turns the form into a design map and saves it through the
 * shared DesignerData. Create and delete run in their own new transactions and report the outcome
 * in a result map with success and message keys. Before fields or a whole model are removed,
 * existsBizData checks the bill tables for rows and drops the empty ones.
 */
package kd.ssc.task.business.workbill.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dao.DesignerData;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.MetaBuildContext;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.AppUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.business.workbill.WorkBillConfigDTO;
import kd.ssc.task.business.workbill.containercfg.AdvConApCfg;
import kd.ssc.task.business.workbill.containercfg.ContainerApCfg;
import kd.ssc.task.business.workbill.containercfg.FieldsetPanelApCfg;

/**
 *@description 工单表单元数据(动态表单)
 **/
public class BillFormModelBuilder {

    private static final Log log = LogFactory.getLog(BillFormModelBuilder.class);

    /**
     * Key of the Boolean outcome, both in the maps DesignerData and MetadataDao return and in the
     * maps this class builds.
     */
    private static final String SUCCESS = "success";

    /**
     * Key under which DesignerData returns a list whose first element is read as an ErrorInfo to
     * fill the message.
     */
    private static final String ERRORS = "errors";

    private static final String MESSAGE = "message";

    /**
     * Name of the new transaction opened by createBillFormModel; the next two name the
     * transactions for dropping tables and deleting metadata.
     */
    private static final String SSC_TASK_BILLFORMMODELBUILDER_SAVE = "ssc.task.billFormModelBuilder.save";

    private static final String SSC_TASK_BILLFORMMODELBUILDER_DELTABLE = "ssc.task.billFormModelBuilder.deltable";

    private static final String SSC_TASK_BILLFORMMODELBUILDER_DELMETADATA = "ssc.task.billFormModelBuilder.delmetadata";

    private static final String BOS_FORMMETA = "bos_formmeta";

    /**
     * Entity whose rows link a form to an app and a function group; create writes one row and
     * delete removes it again.
     */
    private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";

    private static final String BIZAPP = "bizapp";

    private static final String BIZUNIT = "bizunit";

    /**
     * 功能分组编码-功能单元
     */
    public static final String BIZUNIT_VALUE = "2O+0I8AANUD9";

    /**
     * Key for the new form's id; like FORMNAME it is only put into the result on a successful
     * create.
     */
    private static final String FORMID = "formid";

    private static final String FORMNAME = "formname";

    /**
     * Text searched for in exception messages to recognise a duplicate-key failure from the
     * database.
     */
    private static final String DUPLICATEENTRY = "Duplicate entry";

    /**
     * Resource project passed to every ResManager.loadKDString call for the localized texts.
     */
    private static final String SSC_TASK_BUSINESS = "ssc-task-business";

    /**
     * 表单元数据设计对象
     */
    private DesignerData designerData;

    /**
     * 工单配置
     */
    private WorkBillConfigDTO billConfig;

    /**
     * Each builder holds one config, which every public method reads, so an instance serves a
     * single work bill.
     */
    public BillFormModelBuilder(WorkBillConfigDTO billConfig) {
        designerData = new DesignerData();
        this.billConfig = billConfig;
    }

    /**
     * The design map is built before the transaction opens, so a KDException for a missing
     * developer registration reaches the caller instead of becoming a result map. The save, the
     * function-group link and both log entries then run in one new transaction.
     */
    public Map<String, Object> createBillFormModel() {
        Map<String, Object> message = new HashMap<>(8);

        // The Chinese-locale name is used only in log and message texts.
        String formName = billConfig.getFormName().getLocaleValue_zh_CN();
        Map<String, Object> metaDataMap = buildDesignFormMetaDataMap();

        // requiresNew lets these steps commit or roll back together, separately from any
        // transaction the caller already holds.
        try (TXHandle tx = TX.requiresNew(SSC_TASK_BILLFORMMODELBUILDER_SAVE)) {
            try {
                Map<String, Object> save = designerData.save(metaDataMap);
                // A save that reports success false with errors returns early, with success false
                // and the first ErrorInfo's text as message.
                if (save.get(SUCCESS) != null && !(Boolean) save.get(SUCCESS) && save.get(ERRORS) != null) {
                    message.put(SUCCESS, Boolean.FALSE);
                    message.put(MESSAGE, ((ErrorInfo) ((ArrayList) save.get(ERRORS)).get(0)).getError());
                    return message;
                }

                // 记录日志
                String formId = (String) metaDataMap.get("id");
                AppUtils.addLog(BOS_FORMMETA, ResManager.loadKDString("保存", "BillFormModelBuilder_0", SSC_TASK_BUSINESS)
                        , String.format(ResManager.loadKDString("动态创建单据【%s】元模型", "BillFormModelBuilder_1",
                                SSC_TASK_BUSINESS), formName));

                // The link row ties the new form to the configured app and the fixed function
                // group BIZUNIT_VALUE; deleteBillFormModel finds it again by that group and the
                // form id.
                DynamicObject dObject = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_UNITRELFORM);
                dObject.set(BIZAPP, billConfig.getBizAppId());
                dObject.set(BIZUNIT, BIZUNIT_VALUE);
                dObject.set("form", formId);
                SaveServiceHelper.save(new DynamicObject[]{dObject});

                // 记录日志
                AppUtils.addLog(BOS_FORMMETA, ResManager.loadKDString("保存", "BillFormModelBuilder_0", SSC_TASK_BUSINESS)
                        , ResManager.loadKDString("保存表单和功能分组的关联关系", "BillFormModelBuilder_2", SSC_TASK_BUSINESS));

                message.put(FORMID, formId);
                message.put(FORMNAME, formName);
                message.put(SUCCESS, Boolean.TRUE);
                message.put(MESSAGE, ResManager.loadKDString("创建成功", "BillFormModelBuilder_3", SSC_TASK_BUSINESS));
            } catch (NullPointerException e) {
                log.error(e);
                tx.markRollback();
                message.put(SUCCESS, Boolean.FALSE);
                String msg = String.format(ResManager.loadKDString("单据【%s】元模型创建失败，请查看日志调用链"
                        , "BillFormModelBuilder_4", SSC_TASK_BUSINESS), formName);
                if (msg.contains(DUPLICATEENTRY)) {
                    msg = String.format(ResManager.loadKDString("该表单编码【%1$s】在运行期表中存在垃圾元数据，请先手动清除。详情：%2$s"
                            , "BillFormModelBuilder_5", SSC_TASK_BUSINESS), billConfig.getFormNumber(), msg);
                }
                message.put(MESSAGE, msg);
            } catch (Exception e) {
                log.error(e);
                tx.markRollback();
                message.put(SUCCESS, Boolean.FALSE);
                String msg = e.getMessage();
                // When the database reports a duplicate key, the message names the form number and
                // wraps the original text as detail, asking for leftover runtime metadata to be
                // cleared by hand.
                if (e.getMessage().contains(DUPLICATEENTRY)) {
                    msg = String.format(ResManager.loadKDString("该表单编码【%1$s】在运行期表中存在垃圾元数据，请先手动清除。详情：%2$s"
                            , "BillFormModelBuilder_5", SSC_TASK_BUSINESS), billConfig.getFormNumber(), msg);
                }
                message.put(MESSAGE, msg);
            }
        }

        return message;
    }

    /**
     * 构造表单元数据，动态生成表单元数据MAP
     *
     * @see FormMetadata //表单元数据
     * @see EntityMetadata //实体元数据
     */
    private Map<String, Object> buildDesignFormMetaDataMap() {
        String appId = billConfig.getBizAppId();
        LocaleString formName = billConfig.getFormName();
        String formNumber = billConfig.getFormNumber();

        // 基础表单
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta("2LYDMCNXHB+5", MetaCategory.Form);
        // The template form just read is reused as the new form: a fresh id and the template as
        // parent make it a derived form, not an edit of the template.
        formMeta.setId(DBServiceHelper.genStringId());
        formMeta.setParentId("2LYDMCNXHB+5");
        formMeta.setName(formName);
        formMeta.setKey(formNumber);
        formMeta.setModelType("BillFormModel");
        // Called after the template is read, so the template's own inherit path gets the template
        // id appended.
        formMeta.setInheritPath(getInheritPath(formMeta));
        // 标准开发
        formMeta.setDevType("0");
        formMeta.setBizappId(appId);
        // Every item copied from the template is flagged as inherited; the entity items get the
        // same flag below.
        setInheritFlag(formMeta.getItems());

        // 基础实体
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        // The entity is read by the template form's entity id, before that id is replaced further
        // down.
        MainEntity mainEntity = entityMeta.getRootEntity();
        // The entity takes the new form's id, and the form is later pointed at it, so form and
        // entity share one id.
        entityMeta.setId(formMeta.getId());
        entityMeta.setParentId("2LYDMCNXHB+5");
        entityMeta.setModelType("BillFormModel");
        mainEntity.setTemplate(false);
        ((BillEntity) mainEntity).setDefaultPageSetting("{\"mblist\":\"\",\"pclist\":\"\",\"pcbill\":\"\",\"mbbill\":\"\"}");
        entityMeta.setName(formName);
        entityMeta.setKey(formNumber);
        mainEntity.setKey(formNumber);
        // Table name and route come from the config; these are the tables later checked and
        // dropped by existsBizData.
        mainEntity.setTableName(billConfig.getTableName());
        mainEntity.setdbRoute(billConfig.getDBRoute());
        entityMeta.setBizappId(appId);
        setInheritFlag(entityMeta.getItems());
        formMeta.bindEntityMetadata(entityMeta);
        formMeta.setEntityId(entityMeta.getId());

        // 设计器参数
        createMetaBuildContext(formMeta);

        //构建单据控件
        List<ContainerApCfg> containerCfgLi = billConfig.getContainerCfgLi();
        // Controls are added to the already bound form and entity; configs of any type other than
        // the two handled are skipped.
        createControl(formMeta, entityMeta, containerCfgLi);

        // 构造isv信息
        String currentIsv = ISVService.getISVInfo().getId();
        // The developer check runs after the metadata is built; an empty ISV id aborts with a
        // KDException instead of a result map.
        if (StringUtils.isEmpty(currentIsv)) {
            ErrorCode errCode = new ErrorCode("ssc.task.createBillModel"
                    , ResManager.loadKDString("创建单据元数据模型失败。", "BillFormModelBuilder_6", SSC_TASK_BUSINESS));
            throw new KDException(errCode, ResManager.loadKDString("当前数据中心未注册开发商，请用超级用户登录并注册开发商。", "BillFormModelBuilder_7", SSC_TASK_BUSINESS));
        } else {
            entityMeta.setIsv(currentIsv);
            formMeta.setIsv(currentIsv);
        }

        // 构造元模型信息
        Map<String, Object> metaDataMap = formMeta.buildDesignMeta(RequestContext.get().getLang().name());
        return metaDataMap;
    }

    /**
     * 返回表单继承路径,inheritPath + "," + "2LYDMCNXHB+5"
     *
     * @param formMeta //表单元数据
     * @return inheritPath
     */
    private String getInheritPath(FormMetadata formMeta) {
        // Example: a template inherit path "A,B" becomes "A,B,2LYDMCNXHB+5", while an empty path
        // becomes just the template id.
        String inheritPath = formMeta.getInheritPath();
        if (StringUtils.isNotEmpty(inheritPath)) {
            inheritPath = new StringBuilder().append(inheritPath).append(',').append("2LYDMCNXHB+5").toString();
        } else {
            inheritPath = "2LYDMCNXHB+5";
        }
        return inheritPath;
    }

    /**
     * 设置继承标识
     *
     * @param els
     */
    private void setInheritFlag(List<? extends AbstractElement> els) {
        // Elements are changed in place; an empty list leaves everything as it was.
        for (AbstractElement el : els) {
            el.setInherit(true);
        }
    }

    /**
     * 创建metaBuildContext,表单元数据设计器参数
     *
     * @param formMeta
     */
    private void createMetaBuildContext(FormMetadata formMeta) {
        // A fresh, empty context is attached; no other settings are made on it.
        MetaBuildContext context = new MetaBuildContext();

        formMeta.setBuildContext(context);
    }

    /**
     * 创建容器控件
     *
     * @param formMeta
     * @param entityMetadata
     * @param containerCfgLi
     */
    private void createControl(FormMetadata formMeta, EntityMetadata entityMetadata
            , List<ContainerApCfg> containerCfgLi) {

        // One builder of each kind serves all configs of the call, and both work on the same form
        // and entity objects.
        FieldsetPanelApBuilder fieldPanelApBuilder = new FieldsetPanelApBuilder(formMeta, entityMetadata);
        AdvConApBuilder advConApBuilder = new AdvConApBuilder(formMeta, entityMetadata);
        for (ContainerApCfg cfg : containerCfgLi) {
            if (cfg instanceof FieldsetPanelApCfg) {
                fieldPanelApBuilder.addControlAp((FieldsetPanelApCfg) cfg);
            } else if (cfg instanceof AdvConApCfg) {
                advConApBuilder.addControlAp((AdvConApCfg) cfg);
            }

        }
    }

    /**
     * 更新单据元数据模型
     * <p>
     * 1.如果不存在新建
     * 2.如果存在，新增字段，更新字段
     *
     * @return 返回结果信息数据
     */
    public Map<String, Object> updateBillFormModel() {
        Map<String, Object> saveMsg = null;
        String formName = billConfig.getFormName().getLocaleValue_zh_CN();
        String formId = billConfig.getFormId();

        // An empty form id means the model was never created, so the call falls back to
        // createBillFormModel, logs a warning and returns the create result.
        if (StringUtils.isEmpty(formId)) {
            saveMsg = createBillFormModel();
            log.warn("修改单据【" + formName + "】元数据异常， 单据元数据不存在重新创建一个");
            return saveMsg;
        }
        String formNumber = billConfig.getFormNumber();
        // The stored number is compared with the config's number; a mismatch throws, so a form
        // whose key was changed in the dev platform is not overwritten.
        String formNumber_ = MetadataDao.getNumberById(formId);

        if (!kd.bos.dataentity.utils.StringUtils.equals(formNumber, formNumber_)) {
            throw new KDBizException(String
                    .format(ResManager.loadKDString("工单【%1$s】对应的单据元数据模型【%2$s】标识已被篡改，请前往开发平台手动改回：%3$s"
                            , "BillFormModelBuilder_11", SSC_TASK_BUSINESS), formNumber, formNumber_, formNumber));
        }
        String lang = RequestContext.get().getLang().name();
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
                formId, MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(
                formMeta.getEntityId(), MetaCategory.Entity);
        // The inherit path is split on commas and must contain the template id. Example:
        // "X,2LYDMCNXHB+5" passes, while "X" throws.
        List<String> templates = Arrays.asList(formMeta.getInheritPath().split(","));
        if (!templates.contains("2LYDMCNXHB+5")) {
            throw new KDBizException(String.format(ResManager.loadKDString("禁止修改，元数据%1$s【%2$s】不是通用工单模板派生出来的"
                    , "BillFormModelBuilder_10", SSC_TASK_BUSINESS), formName, formNumber));
        }

        // The design map of the unchanged form is taken before any edit and later passed, together
        // with the new map, to the two-argument save.
        Map<String, Object> oldMetaDataMap = formMeta.buildDesignMeta(lang);

        formMeta.setName(billConfig.getFormName());
        entityMeta.setName(billConfig.getFormName());

        // 删除元数据
        deleteControl(formMeta, entityMeta, billConfig.getDelContainerCfgLi(), billConfig.getContainerCfgLi());

        // 新增字段和更新字段
        updateControl(formMeta, entityMeta, billConfig.getContainerCfgLi());

        // The entity is bound again after the controls changed, so the new design map covers both.
        formMeta.bindEntityMetadata(entityMeta);

        Map<String, Object> metaDataMap = formMeta.buildDesignMeta(lang);

        // No transaction is opened here, and the DesignerData result map itself is returned, with
        // its message replaced by the first error on failure.
        saveMsg = designerData.save(metaDataMap, oldMetaDataMap);
        if (saveMsg.get(SUCCESS) != null && !(Boolean) saveMsg.get(SUCCESS) && saveMsg.get(ERRORS) != null) {
            saveMsg.put(SUCCESS, Boolean.FALSE);
            saveMsg.put(MESSAGE, ((ErrorInfo) ((ArrayList) saveMsg.get(ERRORS)).get(0)).getError());
        } else {
            // The change is logged only when the save did not report failure.
            AppUtils.addLog(BOS_FORMMETA, ResManager.loadKDString("修改", "BillFormModelBuilder_8", SSC_TASK_BUSINESS)
                    , String.format(ResManager.loadKDString("动态修改单据【%s】元模型", "BillFormModelBuilder_9", SSC_TASK_BUSINESS), formName));
        }

        return saveMsg;
    }

    private void updateControl(FormMetadata formMeta, EntityMetadata entityMetadata, List<ContainerApCfg> containerCfgLi) {
        // Same dispatch as createControl, but on existing metadata through updateControlAp.
        FieldsetPanelApBuilder fieldPanelApBuilder = new FieldsetPanelApBuilder(formMeta, entityMetadata);
        AdvConApBuilder advConApBuilder = new AdvConApBuilder(formMeta, entityMetadata);
        for (ContainerApCfg cfg : containerCfgLi) {
            if (cfg instanceof FieldsetPanelApCfg) {
                fieldPanelApBuilder.updateControlAp((FieldsetPanelApCfg) cfg);
            } else if (cfg instanceof AdvConApCfg) {
                advConApBuilder.updateControlAp((AdvConApCfg) cfg);
            }
        }
    }

    /**
     * 删除字段
     *
     * @param formMeta
     * @param entityMetadata
     * @param delContainerCfgLi 要删除的容器控件配置
     */
    private void deleteControl(FormMetadata formMeta, EntityMetadata entityMetadata
            , List<ContainerApCfg> delContainerCfgLi, List<ContainerApCfg> containerCfgLi) {

        // The tables collected are the main table plus the entry table of every AdvConApCfg in the
        // current config list.
        Set<String> tables = new HashSet<>(8);
        tables.add(billConfig.getTableName());
        // Turns true when any current container carries fields marked for deletion.
        boolean existsDelFields = false;
        for (ContainerApCfg cfg : containerCfgLi) {
            if (!CollectionUtils.isEmpty(cfg.getDelFieldCfgLi())) {
                existsDelFields = true;
            }
            if (cfg instanceof AdvConApCfg) {
                tables.add(((AdvConApCfg) cfg).getEntryTableName());
            }
        }
        // Nothing marked and no container removed means no data check, no table drop and no
        // metadata change.
        if (!existsDelFields && CollectionUtils.isEmpty(delContainerCfgLi)) {
            log.info("Nothing to delete. FormNumber = " + billConfig.getFormNumber());
            return;
        }
        // Entry tables of removed containers are also checked, since their data would be lost with
        // them.
        delContainerCfgLi.forEach(delCfg -> {
            if (delCfg instanceof AdvConApCfg) {
                tables.add(((AdvConApCfg) delCfg).getEntryTableName());
            }
        });

        // Any row in any of these tables blocks the whole deletion; when there are none,
        // existsBizData has already dropped the existing tables.
        if (existsBizData(tables)) {
            throw new KDBizException(ResManager.loadKDString("单据存在业务数据，禁止删除字段"
                    , "BillFormModelBuilder_19", SSC_TASK_BUSINESS));
        }

        FieldsetPanelApBuilder fieldPanelApBuilder = new FieldsetPanelApBuilder(formMeta, entityMetadata);
        AdvConApBuilder advConApBuilder = new AdvConApBuilder(formMeta, entityMetadata);
        // Removed containers are deleted with flag true; the loop below passes false for kept
        // containers so that only their marked fields go.
        for (ContainerApCfg cfg : delContainerCfgLi) {
            if (cfg instanceof FieldsetPanelApCfg) {
                fieldPanelApBuilder.deleteControlAp((FieldsetPanelApCfg) cfg, true);
            } else if (cfg instanceof AdvConApCfg) {
                advConApBuilder.deleteControlAp((AdvConApCfg) cfg, true);
            }
        }

        //删除容器控件元数据内的删除字段
        for (ContainerApCfg cfg : containerCfgLi) {
            if (cfg instanceof FieldsetPanelApCfg) {
                fieldPanelApBuilder.deleteControlAp((FieldsetPanelApCfg) cfg, false);
            } else if (cfg instanceof AdvConApCfg) {
                advConApBuilder.deleteControlAp((AdvConApCfg) cfg, false);
            }
        }
    }

    private boolean existsBizData(Set<String> tables) {
        DBRoute dbRoute = DBRoute.of(billConfig.getDBRoute());
        // The algo key is built from the class name and a fixed suffix and labels the queries run
        // here.
        String algoKey = this.getClass() + ".existBillBizData()";
        String queSql = "select 1 from %s";
        String dropSql = "drop table %s";
        List<String> needDropTables = new ArrayList<>(tables.size());
        for (String tableName : tables) {
            // Tables that do not exist are skipped, so an empty or missing set ends with false and
            // no drop.
            if (DB.exitsTable(dbRoute, tableName)) {
                // The DataSet is closed by the try block; the first table with a row returns true
                // right away, before anything is dropped.
                try (DataSet ds = DB.queryDataSet(algoKey, dbRoute, String.format(queSql, tableName))) {
                    if (ds.isEmpty()) {
                        //不存在业务数据
                        needDropTables.add(tableName);
                    } else {
                        return true;// 存在业务数据
                    }
                }
            }
        }

        //删除表
        try (TXHandle tx = TX.requiresNew(SSC_TASK_BILLFORMMODELBUILDER_DELTABLE)) {
            try {
                // Each table checked and found empty is dropped in its own new transaction; a
                // failure is logged with the table list, marked for rollback and rethrown.
                for (String delTableName : needDropTables) {
                    DB.execute(dbRoute, String.format(dropSql, delTableName));
                }
            } catch (Exception e) {
                log.error("删除数据表出错：needDropTables = " + needDropTables.toString(), e);
                tx.markRollback();
                throw e;
            }
        }
        return false;
    }


    /**
     * 删除工单表单的元数据模型
     */
    public Map<String, Object> deleteBillFormModel() {
        Map<String, Object> delMsg = new HashMap<>(2);
        String formId = billConfig.getFormId();
        // The name here uses the current locale, unlike the Chinese-locale name used in create and
        // update.
        String formName = billConfig.getFormName().getLocaleValue();
        String formNumber = MetadataDao.getNumberById(formId);

        // An empty id or a number that checkNumber rejects is treated as already deleted and
        // reported as success.
        if (StringUtils.isEmpty(formId) || !MetadataDao.checkNumber(formNumber)) {
            log.warn("单据【" + formName + "】元数据模型不存在");
            delMsg.put(SUCCESS, Boolean.TRUE);
            delMsg.put(MESSAGE, ResManager.loadKDString("单据元数据模型不存在", "BillFormModelBuilder_12", SSC_TASK_BUSINESS));
            return delMsg;
        }
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
                formId, MetaCategory.Form);
        // Only forms derived from the template may be deleted; the inherit path check matches the
        // one in updateBillFormModel.
        List<String> templates = Arrays.asList(formMeta.getInheritPath().split(","));
        if (!templates.contains("2LYDMCNXHB+5")) {
            throw new KDBizException(String.format(ResManager.loadKDString("禁止删除，元数据%1$s【%2$s】不是通用工单模板派生出来的"
                    , "BillFormModelBuilder_13", SSC_TASK_BUSINESS), formName, formNumber));
        }

        // Main table and the entry tables of the current AdvConApCfg containers are checked, as in
        // deleteControl.
        Set<String> tables = new HashSet<>(8);
        tables.add(billConfig.getTableName());
        List<ContainerApCfg> containerCfgLi = billConfig.getContainerCfgLi();
        for (ContainerApCfg cfg : containerCfgLi) {
            if (cfg instanceof AdvConApCfg) {
                tables.add(((AdvConApCfg) cfg).getEntryTableName());
            }
        }

        // The data check and the dropping of empty tables happen before the metadata transaction
        // opens, so they are not rolled back with it.
        if (existsBizData(tables)) {
            throw new KDBizException(ResManager.loadKDString("单据存在业务数据，禁止删除元数据模型"
                    , "BillFormModelBuilder_14", SSC_TASK_BUSINESS));
        }
        QFilter f1 = new QFilter(BIZUNIT, "=", BIZUNIT_VALUE);
        QFilter f2 = new QFilter("form", "=", formId);
        // The link row is found by function group and form id and may be null, in which case no
        // link is deleted.
        DynamicObject funcUnitDynObj = QueryServiceHelper.queryOne(BOS_DEVPORTAL_UNITRELFORM, "id",
                new QFilter[]{f1, f2});
        // The recycle-bin record is prepared outside the transaction and saved inside it.
        DynamicObject recycleDynObj = DevportalUtil.createRecycleBinFormData(formId,
                ResManager.loadKDString("通过共享任务中心->工单管理删除表单元数据", "BillFormModelBuilder_17", SSC_TASK_BUSINESS));
        // Link removal, recycle-bin save and metadata delete share one new transaction.
        try (TXHandle h = TX.requiresNew(SSC_TASK_BILLFORMMODELBUILDER_DELMETADATA)) {
            try {
                if (null != funcUnitDynObj) {
                    String pkId = funcUnitDynObj.getString("id");
                    String[] pkIds = {pkId};
                    MainEntityType met = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_UNITRELFORM);
                    DeleteServiceHelper.delete(met, pkIds);
                    // 记录日志
                    AppUtils.addLog(BOS_FORMMETA, ResManager.loadKDString("删除", "BillFormModelBuilder_15", SSC_TASK_BUSINESS)
                            , ResManager.loadKDString("删除表单和功能分组的关联关系", "BillFormModelBuilder_16", SSC_TASK_BUSINESS));
                }
                SaveServiceHelper.save(new DynamicObject[]{recycleDynObj});
                // 记录日志
                AppUtils.addLog(BOS_FORMMETA, ResManager.loadKDString("删除", "BillFormModelBuilder_15", SSC_TASK_BUSINESS)
                        , ResManager.loadKDString("将删除的表单存入回收站！", "BillFormModelBuilder_18", SSC_TASK_BUSINESS));
                // The result map comes from the metadata delete and replaces the earlier message
                // map. A delete that reports failure rolls back the link removal and the recycle
                // entry.
                delMsg = MetadataDao.delFormMetadata(formId);
                if (delMsg.get(SUCCESS) != null && !(Boolean) delMsg.get(SUCCESS)) {
                    h.markRollback();
                }
            } catch (Exception e) {
                // Any exception rolls back all three steps, is logged with the form name and is
                // rethrown to the caller.
                h.markRollback();
                log.error("删除单据【" + formName + "】元数据模型失败", e);
                throw e;
            }
        }
        // On the normal path this is the map returned by delFormMetadata, not the one created at
        // the start.
        return delMsg;
    }
}
