/*
 * Splits the single design-time entry of the performance evaluation bill into one dynamic entry
 * per achievement classification, and keeps the copies and the source in step. The classifications
 * found for the bill are cached as JSON in the page cache, and they drive each stage.
 * loadCustomControlMetas supplies cloned panel metadata, getEntityType registers cloned entry
 * properties, onGetControl builds field controls for the suffixed keys, and beforeBindData
 * attaches the runtime panels. After data loads, fillData copies each source row into the entry of
 * its group, carrying the row id. propertyChanged writes edits back to the source row by that id
 * and cascades the change from approved value to item score, total score and final score.
 */
package kd.ssc.task.formplugin.achieve;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.AdvConAp;
import kd.bos.metadata.form.container.AdvConChildPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.achieve.ScoreComputeTypeEnum;
import kd.ssc.task.business.achieve.factory.ScoreComputeFactory;
import kd.ssc.task.business.achieve.score.IScoreComputeEngine;
import kd.ssc.utils.BuildDynamicControlUtil;

/**
 * 绩效评估单据插件
 */
public class AchieveEvaluteFormPlugin extends AbstractBillPlugIn {
    private static final Log log = LogFactory.getLog(AchieveEvaluteFormPlugin.class);

    /* 动态面板标识 */
    private static final String KEY_DYNAMIC_PANEL = "dynamicadvpanel";
    /* 设计时高级面板标识 */
    private static final String DESIGN_ADV_CON_ID = "rH4b9oFL4c";
    /* 设计时分录标识 */
    private static final String DESIGN_ENTRY_KEY = "entryentity_po";
    /* 分隔符 */
    private static final String SEPARATOR = "_";
    /* 动态创建的高级面板 */
    private List<AdvConAp> dynamicAdvConAp;
    /* 动态创建的分录属性 */
    private List<EntryProp> dynamicEntryProp;

    /* view中的控件缓存,用于获取各类控件 */
    private Map<String, Control> dynamicControlsCache;

    /* pageCache的key */
    private static final String DYNAMIC_ENTRY_COUNT_KEY = "dynamicEntryCount";
    /* 查询分组id的sql */
    private static final String SQL_QUERY_GROUP_ID = "SELECT a.fgroupid FROM t_tk_achievetarget a INNER JOIN t_tk_eva_processoperation b ON b.fpoachieveid = a.fid WHERE b.fid = ?";


    /**
     * 注册监听器
     *
     * @param e 事件参数
     */
    @Override
    public void registerListener(EventObject e) {
        // Only the extra-points label is made clickable; click opens its detail form.
        addClickListeners("scorelabel");

    }


    /**
     * 点击事件
     *
     * @param evt 事件参数
     */
    @Override
    public void click(EventObject evt) {
        // Dispatches by control key, and any source other than scorelabel is ignored.
        String key = ((Control) evt.getSource()).getKey();
        if ("scorelabel".equals(key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ssc_extrapoint_detail");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The assessed user id, service center id and period come from the bill header and are
            // handed to the modal form as custom parameters, with billstatus fixed to D.
            long userId = ((DynamicObject) this.getModel().getValue("assessuserid")).getLong("id");
            long sscId = ((DynamicObject) this.getModel().getValue("sscid")).getLong("id");
            Date startDate = (Date) this.getModel().getValue("periodstart");
            Date endDate = (Date) this.getModel().getValue("periodend");
            Map<String, Object> pageParams = new HashMap<String, Object>(8);
            pageParams.put("userid", userId);
            pageParams.put("org", sscId);
            pageParams.put("periodstart", startDate);
            pageParams.put("periodend", endDate);
            pageParams.put("billstatus", "D");
            formShowParameter.setCustomParams(pageParams);
            this.getView().showForm(formShowParameter);
        }
    }


    /**
     * 加载自定义控件元数据时.
     * 将动态生成的面板创建出数据加入返回集合中
     *
     * @param e 事件参数
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The source is cast to BillShowParameter. Without a primary key, as for a bill not yet
        // saved, no classification can be queried, so no dynamic panels are added.
        BillShowParameter source = (BillShowParameter) e.getSource();
        Object pkId = source.getPkId();
        if (pkId == null) {
            return;
        }
        // The pk may arrive as text, so "123456" becomes 123456L before it reaches the BIGINT SQL
        // parameter and the id filter.
        if (pkId instanceof String) {
            pkId = Long.parseLong((String) pkId);
        }
        // Building the metadata also fills the classifyInfo page cache and the memoised AdvConAp
        // list that createDynamicControl reuses later.
        List<Map<String, Object>> entryMeta = createEntryMeta(pkId);
        if (entryMeta == null || entryMeta.size() < 1) {
            return;
        }
        // 将动态创建的面板加进去
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", KEY_DYNAMIC_PANEL);
        mapHead.put("items", entryMeta);
        e.getItems().add(mapHead);
    }

    /**
     * 创建entryMeta
     *
     * @return 每个分录的元数据
     */
    private List<Map<String, Object>> createEntryMeta(Object pkId) {
        // Returns null when the bill has no classifications, cannot be found, or yields no panels;
        // the caller treats each of these as nothing to add.
        Map<Long, String[]> classifyInfo = getClassifyInfo(pkId);
        if (classifyInfo.size() < 1) {
            return null;
        }
        QFilter idFilter = new QFilter("id", "=", pkId);
        // The bill status decides which entry fields setFieldMustInput makes mandatory.
        DynamicObject status = QueryServiceHelper.queryOne("ssc_achieveevalute", "status", idFilter.toArray());
        if (status == null) {
            return null;
        }
        List<AdvConAp> controlApList = getDynamicAdvConAp(classifyInfo, status.getString("status"));
        if (controlApList.size() < 1) {
            return null;
        }
        List<Map<String, Object>> datas = new ArrayList<>(controlApList.size());
        // createControl turns each cloned panel design into the map form that is returned to the
        // framework.
        for (AdvConAp ele : controlApList) {
            datas.add(ele.createControl());
        }
        return datas;
    }

    /**
     * 获取到动态单据实体
     *
     * @param e 事件参数
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        // The original entity type is cloned, so registering the per-group entries changes only
        // the new type and leaves the one from getOriginalEntityType untouched.
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            // A failed clone is rethrown as a KDException with error code DynamicCreateEntry.
            throw new KDException(ex, new ErrorCode("DynamicCreateEntry", ex.getMessage()));
        }
        if (Objects.isNull(newMainType)) return;
        // 往实体中添加创建的对象
        registerEntityType(newMainType);
        e.setNewEntityType(newMainType);
    }


    /**
     * 往实体中添加创建的字段属性
     *
     * @param newMainType 动态实体
     */
    private void registerEntityType(MainEntityType newMainType) {
        // Each cloned entry becomes a collection property, so keys such as entryentity_po_1 exist
        // in the data model before fillData writes to them.
        for (EntryProp entryProp : getDynamicEntryProp(newMainType)) {
            newMainType.registerCollectionProperty(entryProp);
        }
    }

    /**
     * 创建动态的entry
     *
     * @param newMainType MainType
     * @return 动态创建的entry集合
     */
    private List<EntryProp> getDynamicEntryProp(MainEntityType newMainType) {
        // Built once per plugin instance from the current view's pk and its classifications; if
        // there are none, an empty list is kept and returned.
        if (dynamicEntryProp == null) {
            dynamicEntryProp = new ArrayList<>(10);
            Object pkId = ((BillShowParameter) this.getView().getFormShowParameter()).getPkId();
            Map<Long, String[]> classifyInfo = getClassifyInfo(pkId);
            if (classifyInfo.size() < 1) {
                return dynamicEntryProp;
            }
            // The design entry entryentity_po is the template. Each clone takes its entry suffix
            // from value[1], so _2 gives entryentity_po_2, and its display name comes from the
            // group name in value[0].
            EntryType sourceEntryType = (EntryType) newMainType.getAllEntities().get(DESIGN_ENTRY_KEY);
            for (String[] value : classifyInfo.values()) {
                EntryProp entryProp = BuildDynamicControlUtil.cloneEntryPropertyByEntryType(sourceEntryType, value[1]);
                String displayName = String.format(ResManager.loadKDString("%s分录", "AchieveEvaluteFormPlugin_1", "ssc-task-formplugin"), value[0]);
                entryProp.setDisplayName(new LocaleString(displayName));
                dynamicEntryProp.add(entryProp);
            }
        }
        return dynamicEntryProp;
    }

    /**
     * 创建动态控件的适配器
     *
     * @param e 事件参数
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Only keys the framework could not resolve are handled here; empty keys and controls that
        // already exist are left alone.
        if (StringUtils.isEmpty(key) || e.getControl() != null) {
            return;
        }
        // 获取到控件类型
        if (key.startsWith(DESIGN_ENTRY_KEY)) {
            EntryGrid entryGrid = new EntryGrid();
            entryGrid.setEntryKey(key);
            entryGrid.setKey(key);
            entryGrid.setView(this.getView());
            entryGrid.setModel(this.getModel());
            e.setControl(entryGrid);
        } else {
            // A field key must carry a suffix whose separator sits at position 2 or later.
            // Otherwise getEntryKeyByField returns null and no control is created.
            String entryKey = getEntryKeyByField(key);
            if (entryKey == null) {
                return;
            }
            FieldEdit control;
            // startWithAndNotEquals excludes the design fields themselves, so only suffixed copies
            // such as poachieveid_1 get a control here. potargettype is tested before potarget
            // because potargettype_1 also starts with potarget. Prefixes not listed below get no
            // control.
            if (startWithAndNotEquals(key, "poachieveid")) {
                control = new BasedataEdit();
            } else if (startWithAndNotEquals(key, "potargettype")) {
                // 目标值类型使用comboEdit类型
                control = new ComboEdit();
            } else if (startWithAndNotEquals(key, "postandard")
                    || startWithAndNotEquals(key, "potarget")
                    || startWithAndNotEquals(key, "poactual")
                    || startWithAndNotEquals(key, "poapproved")
                    || startWithAndNotEquals(key, "poscore")) {
                control = new DecimalEdit();
            } else if (startWithAndNotEquals(key, "podescription")) {
                control = new TextEdit();
            } else if (startWithAndNotEquals(key, "pounitid")) {
                control = new UnitEdit();
            } else {
                return;
            }
            // The control is tied to the dynamic entry derived from the key's suffix, so poscore_3
            // belongs to entryentity_po_3.
            control.setEntryKey(entryKey);
            control.setKey(key);
            control.setModel(getModel());
            control.setView(this.getView());
            e.setControl(control);
        }
    }


    /**
     * 填充数据
     *
     * @param e 事件参数
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Each time bill data is loaded, the loaded source rows are copied again into the
        // per-group entries.
        fillData();
    }

    /**
     * 填充数据
     */
    private void fillData() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(DESIGN_ENTRY_KEY);
        // 收集原分录中需要复制的字段标识
        HashSet<String> propKey = new HashSet<>(16);
        // Every copyable property of the source entry is collected by name. id and seq belong to
        // the row itself, and names ending in _id are skipped, so only the main property of each
        // field is copied.
        for (IDataEntityProperty property : entryEntity.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            // 排除id、seq、以_id结尾
            if ("id".equals(name) || "seq".equals(name) || name.endsWith("_id")) {
                continue;
            }
            propKey.add(name);
        }

        // 分录分组
        Map<Long, String[]> classifyInfo = getClassifyInfo(null);
        if (classifyInfo.size() < 1) {
            return;
        }
        // 把entry个数存入的pageCache中
        getPageCache().put(DYNAMIC_ENTRY_COUNT_KEY, String.valueOf(classifyInfo.size()));
        // 清空动态entry数据
        for (String[] c : classifyInfo.values()) {
            // Existing rows of every dynamic entry are cleared first, so a refresh after save or
            // submit does not duplicate rows.
            model.deleteEntryData(DESIGN_ENTRY_KEY + c[1]);
        }
        // 将数据放到其指定的分录中
        for (DynamicObject row : entryEntity) {
            // Rows are routed by the group of their achievement target; a row whose group is not
            // in the map is not copied.
            long groupId = row.getLong("poachieveid.group.id");
            String[] classify = classifyInfo.get(groupId);
            if (classify == null) {
                continue;
            }
            String suffix = classify[1];
            // For a row whose group has suffix _2, a new row is added to entryentity_po_2, and
            // each property such as poactual is written to poactual_2 at the new index.
            int index = model.createNewEntryRow(DESIGN_ENTRY_KEY + suffix);
            // Values are written between beginInit and endInit, the model's initialisation mode,
            // so the copy is not handled as user edits.
            model.beginInit();
            for (String key : propKey) {
                model.setValue(key + suffix, row.get(key), index);
            }
            model.endInit();
            // 必须设置单据体对应行的id
            model.getEntryRowEntity(DESIGN_ENTRY_KEY + suffix, index).set("id", row.get("id"));
        }
        // Copying is not a change to the bill, so the dirty flag is reset.
        model.setDataChanged(false);
    }

    /**
     * 将动态控件加入动态面板
     *
     * @param e 事件参数
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView view = this.getView();
        // The panel exists only when loadCustomControlMetas added it, which means a saved bill
        // with classifications.
        Container container = (Container) view.getControl(KEY_DYNAMIC_PANEL);
        if (container == null) {
            return;
        }
        Map<String, Control> dynamicControlsCache = getDynamicControlsCache();
        // Only the advanced containers are added to the panel; their child controls are reached
        // through them, and each is held in the cache with view and model already set.
        for (Control control : dynamicControlsCache.values()) {
            if (control instanceof AdvContainer) {
                container.getItems().add(control);
            }
        }
        // 如果数据来源于我的报告.需要隐藏[审核]按钮
        String reportType = (String) view.getParentView().getFormShowParameter().getCustomParam("reportType");
        if ("myReport".equals(reportType)) {
            view.setVisible(false, "bar_audit");
        }
    }

    /**
     * 动态创建控件并把其放入其中
     *
     * @return Map<String, Control>集合
     */
    private Map<String, Control> getDynamicControlsCache() {
        // Built once per plugin instance and keyed by control key, so a later control with an
        // equal key replaces an earlier one.
        if (dynamicControlsCache == null) {
            dynamicControlsCache = new HashMap<>(16);
            for (Control control : createDynamicControl()) {
                dynamicControlsCache.put(control.getKey(), control);
            }
        }
        return dynamicControlsCache;
    }

    /**
     * 创建动态控件
     *
     * @return 动态的用于展示的控件集合
     */
    private List<Control> createDynamicControl() {
        List<Control> controls = new ArrayList<>(16);
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object pkId = billShowParameter.getPkId();
        // Uses the status from the loaded model. If loadCustomControlMetas already built the
        // AdvConAp list in this instance, that list is reused and these arguments have no effect.
        String billStatus = (String) this.getModel().getValue("status");
        Map<Long, String[]> classifyInfo = getClassifyInfo(pkId);
        List<AdvConAp> controlApList = getDynamicAdvConAp(classifyInfo, billStatus);
        if (controlApList.size() < 1) {
            return controls;
        }
        for (AdvConAp ele : controlApList) {
            // buildRuntimeControl turns each panel design into a runtime container tree.
            Container container = (Container) ele.buildRuntimeControl();
            // 递归查出所有控件
            controls.addAll(getAllControlsAndSetView(container));
        }
        return controls;
    }

    /**
     * 递归获取控件集合, 并为每个控件设置view和model
     *
     * @param t Control
     * @return 控件集合
     */
    private List<Control> getAllControlsAndSetView(Control t){
        // Walks depth-first, parent before children. A panel holding a child panel that holds one
        // grid yields [panel, child panel, grid], each bound to this view and model.
        List<Control> controls = new ArrayList<>();
        t.setView(this.getView());
        t.setModel(this.getModel());
        controls.add(t);
        if (t instanceof Container) {
            for (Control ctl : ((Container) t).getItems()) {
                controls.addAll(getAllControlsAndSetView(ctl));
            }
        }
        return controls;
    }

    /**
     * 获取动态的AdvConAp
     *
     * @param classifyInfo 分类信息
     * @param billStatus   单据状态
     * @return AdvConAp集合
     */
    private List<AdvConAp> getDynamicAdvConAp(Map<Long, String[]> classifyInfo, String billStatus) {
        // The first call fixes the list for this plugin instance, so later classifyInfo and
        // billStatus arguments are ignored.
        if (dynamicAdvConAp == null) {
            dynamicAdvConAp = createControlAp(classifyInfo, billStatus);
        }
        return dynamicAdvConAp;
    }

    /**
     * 创建AdvConAp
     *
     * @param classifyInfo 分类信息
     * @param billStatus   单据状态
     * @return AdvConAp集合
     */
    private List<AdvConAp> createControlAp(Map<Long, String[]> classifyInfo, String billStatus) {
        List<AdvConAp> advConApList = new ArrayList<>(10);
        // No classifications means no panels.
        if (classifyInfo == null || classifyInfo.size() < 1) {
            return advConApList;
        }
        // The clones are built from the runtime form and entity metadata of ssc_achieveevalute,
        // with the design panel DESIGN_ADV_CON_ID as the template.
        String entityId = MetadataDao.getIdByNumber("ssc_achieveevalute", MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
        AdvConAp sourceAdvConAp = (AdvConAp) formMeta.getItem(DESIGN_ADV_CON_ID);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        // 从1开始自增
        int index = 1;
        // A running index of 1, 2, … follows the map's iteration order and is passed to the clone
        // together with the group name and the group's own suffix.
        for (String[] value : classifyInfo.values()) {
            AdvConAp dynamicAdvAp = BuildDynamicControlUtil.cloneAdvConAp(sourceAdvConAp, entityMeta, index, value[0], value[1]);
            // Each cloned panel is made visible in every listed status, including audit.
            dynamicAdvAp.setVisible("init,new,edit,view,submit,audit");
            // 设置必填字段
            setFieldMustInput((ContainerAp<?>) dynamicAdvAp, billStatus);
            advConApList.add(dynamicAdvAp);
            index++;
        }
        return advConApList;
    }

    /**
     * 根据单据状态将实际值或核定值字段设置为必填
     *
     * @param parent ContainerAp
     * @param status 单据状态
     */
    private void setFieldMustInput(ContainerAp<?> parent, String status) {
        // Status A makes each poactual field mandatory and status B each poapproved field; other
        // statuses add nothing. Child panels and entries are walked recursively so nested fields
        // are reached.
        String actualKey = "poactual";
        String approvedKey = "poapproved";
        for (ControlAp<?> item : parent.getItems()) {
            if (item instanceof AdvConChildPanelAp || item instanceof EntryAp) {
                setFieldMustInput((ContainerAp<?>) item, status);
            } else if (item instanceof EntryFieldAp) {
                if (("A".equals(status) && item.getKey().startsWith(actualKey))
                        || ("B".equals(status) && item.getKey().startsWith(approvedKey))) {
                    ((EntryFieldAp) item).getField().setMustInput(true);
                }
            }
        }
    }

    /**
     * Reads classifications from the page cache key classifyInfo, and on a miss queries them and
     * stores them. Once they are cached, pkId is ignored. Without a page cache, every call
     * queries. The JSON is parsed back with Long keys, so each call returns a new map with equal
     * content.
     */
    private Map<Long, String[]> getClassifyInfo(Object pkId) {
        IPageCache pageCache = getPageCache();
        if (pageCache == null) {
            return queryClassifyInfo(pkId);
        }
        String jsonStr = pageCache.get("classifyInfo");
        if (jsonStr == null) {
            Map<Long, String[]> classifyInfo = queryClassifyInfo(pkId);
            pageCache.put("classifyInfo", JSONObject.toJSONString(classifyInfo));
            return classifyInfo;
        }
        return JSON.parseObject(jsonStr, new TypeReference<Map<Long, String[]>>() {
        });
    }

    /**
     * 获取分类信息
     *
     * @return Map<Long, String[]>
     */
    @SuppressWarnings("all")
    private Map<Long, String[]> queryClassifyInfo(Object pkId) {
        // Maps each classification id to {name, suffix}.
        Map<Long, String[]> classifyInfo = new HashMap<>();
        // -5 为 BIGINT 类型
        SqlParameter[] params = {new SqlParameter("FID", -5, pkId)};
        List<Long> ids = new ArrayList<>();
        // Collects the distinct group ids of the targets referenced by operation rows whose fid
        // equals the given id. An empty result returns the empty map before any base data is
        // loaded.
        try (final DataSet dt = DB.queryDataSet("fi.ssc.achieve.getClassifyInfo", DBRoute.of("ssc"), SQL_QUERY_GROUP_ID, params)) {
            if (dt.hasNext()) {
                dt.distinct().forEach(row -> {
                    ids.add(row.getLong(0));
                });
            } else {
                return classifyInfo;
            }
        }
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObject[] achieveGroup = BusinessDataServiceHelper.load("ssc_achieveclassify", "id,name", idFilter.toArray());
        // Suffixes follow load order, so groups loaded as A, B, C get _1, _2, _3. The name is the
        // group's name in the current locale, and the first entry for an id is kept.
        int index = 1;
        for (DynamicObject group : achieveGroup) {
            long id = group.getLong("id");
            String name = ((OrmLocaleValue) group.get("name")).getLocaleValue();
            // 使用自增序号生成后缀
            String suffix = SEPARATOR + index;
            classifyInfo.computeIfAbsent(id, k -> new String[]{name, suffix});
            index++;
        }
        return classifyInfo;
    }

    /**
     * 根据字段key获取对应的单据体key
     *
     * @param fieldKey 字段key ： poxxx_1，poxxx_12，poxxx_123
     * @return 单据体key ： entryentity_po_1，entryentity_po_12，entryentity_po_123
     */
    private String getEntryKeyByField(String fieldKey) {
        // Cuts at the first separator: poactual_12 has its separator at 8, giving
        // entryentity_po_12. A key with no separator (-1) or with one at position 0 or 1 returns
        // null.
        if (StringUtils.isEmpty(fieldKey)) {
            return null;
        }
        int pos = fieldKey.indexOf(SEPARATOR);
        if (pos <= 1) {
            return null;
        }
        return DESIGN_ENTRY_KEY + fieldKey.substring(pos);
    }

    /**
     * 属性变化
     */
    @SuppressWarnings("all")
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the set is used, with its row index in the entry that owns the
        // changed field.
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        if (StringUtils.isEmpty(propName)) {
            return;
        }
        // Edits to suffixed actual, approved, score or description fields are mirrored to the
        // source entry. A change to poactual_2 on row 0 of entryentity_po_2 writes poactual on the
        // source row with the same id; if no id matches, nothing is written.
        if (startWithAndNotEquals(propName, "poactual")
                || startWithAndNotEquals(propName, "poapproved")
                || startWithAndNotEquals(propName, "poscore")
                || startWithAndNotEquals(propName, "podescription")) {
            // 更新原分录字段
            String sourceFieldKey = getSourceFieldKey(propName);
            if (sourceFieldKey == null) {
                return;
            }
            // 通过行id找到原分录中对应的索引
            int seqOfSourceEntry = getIndexOfSourceEntry(getEntryKeyByField(propName), rowIndex);
            if (seqOfSourceEntry >= 0) {
                model.setValue(sourceFieldKey, newValue, seqOfSourceEntry);
            }
        }
        // 核定值改变==>分项得分改变
        if (startWithAndNotEquals(propName, "poapproved")) {
            int pos = propName.indexOf(SEPARATOR);
            if (pos < 1) {
                return;
            }
            String suffix = propName.substring(pos);
            String thisAchieveKey = "poachieveid" + suffix;
            DynamicObject achieveTarget = (DynamicObject) getModel().getValue(thisAchieveKey);
            if (achieveTarget != null) {
                BigDecimal maxScore = achieveTarget.getBigDecimal("maxScore");
                BigDecimal minScore = achieveTarget.getBigDecimal("minScore");
                boolean isSetUp = achieveTarget.getBoolean("setup");
                boolean isSetDown = achieveTarget.getBoolean("setdown");
                String scoringMethod = achieveTarget.getString("scoringmethod");
                // With setup and maxScore 100, a computed 105 becomes 100. The minimum is checked
                // only when the maximum did not apply, so with setdown and minScore 0, -5 becomes
                // 0.
                BigDecimal newScore = computeScore((BigDecimal) newValue, rowIndex, suffix, scoringMethod);
                if (isSetUp && maxScore.compareTo(newScore) < 0) {
                    newScore = maxScore;
                } else if (isSetDown && minScore.compareTo(newScore) > 0) {
                    newScore = minScore;
                }
                // When the model raises propertyChanged for this write, the mirror branch above
                // copies the score to the source poscore, which the branch below turns into a new
                // total.
                model.setValue("poscore" + suffix, newScore, rowIndex);
            }
        }
        // 分项得分改变==>更新总得分
        if ("poscore".equals(propName)) {
            Integer entryWeightValue = (Integer) model.getValue("poweight", rowIndex);
            // The weight is an integer percentage scaled to two decimals, so 30 becomes 0.30.
            BigDecimal entryWeight = new BigDecimal(entryWeightValue.toString()).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
            updateTotalScore((BigDecimal) oldValue, (BigDecimal) newValue, entryWeight);
        }
        // The final score is the total plus the extra points held as text in the page cache under
        // extraPoint, or zero when that entry is empty.
        if ("totalscore".equals(propName)) {
            String extrascore = getPageCache().get("extraPoint");
            BigDecimal extraScore = BigDecimal.ZERO;
            BigDecimal totalScore = (BigDecimal) newValue;
            if (!StringUtils.isEmpty(extrascore)) {
                extraScore = new BigDecimal(extrascore);
            }
            getModel().setValue("score", totalScore.add(extraScore));
        }
    }


    /**
     * 根据动态字段key获取到对应的原字段key
     *
     * @param fieldKey 动态字段key
     * @return 原字段key
     */
    private String getSourceFieldKey(String fieldKey) {
        // poapproved_3 yields poapproved. A key without a separator past position 1 yields null,
        // and then nothing is mirrored.
        if (StringUtils.isEmpty(fieldKey)) {
            return null;
        }
        int pos = fieldKey.indexOf(SEPARATOR);
        if (pos <= 1) {
            return null;
        }
        return fieldKey.substring(0, pos);
    }

    /**
     * 获取数据行在原单据体的索引
     *
     * @param currentEntryKey         当前分录key
     * @param dataIndexOfCurrentEntry 数据在当前分录索引
     * @return 目标数据在原分录索引
     */
    private int getIndexOfSourceEntry(String currentEntryKey, int dataIndexOfCurrentEntry) {
        // Matches on the row id that fillData copied into the dynamic row; returns -1 when no
        // source row has that id.
        IDataModel model = this.getModel();
        long achieveId = model.getEntryRowEntity(currentEntryKey, dataIndexOfCurrentEntry).getLong("id");
        DynamicObjectCollection sourceEntryEntity = model.getEntryEntity(DESIGN_ENTRY_KEY);
        for (int i = 0; i < sourceEntryEntity.size(); i++) {
            long id = sourceEntryEntity.get(i).getLong("id");
            if (achieveId == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 评分计算
     *
     * @param newApproveScore 新核定值
     * @param index           索引
     * @param suffix          区分
     * @param scoringMethod   评分方式
     * @return 变化后的得分
     */
    private BigDecimal computeScore(BigDecimal newApproveScore, int index, String suffix, String scoringMethod) {
        // Delegates to the engine for the target's scoring method. It passes the indicator id plus
        // the standard, target, actual and new approved values of the same dynamic row. A method
        // with no engine raises a KDException.
        IDataModel model = getModel();
        Long indicatorId = (Long) model.getValue("poachieveid" + suffix + "_id", index);
        BigDecimal standScore = (BigDecimal) model.getValue("postandard" + suffix, index);
        BigDecimal targetScore = (BigDecimal) model.getValue("potarget" + suffix, index);
        BigDecimal actualValue = (BigDecimal) model.getValue("poactual" + suffix, index);
        IScoreComputeEngine scoreComputeInstance = ScoreComputeFactory.getScoreComputeInstance(ScoreComputeTypeEnum.getScoreComputeTypeByValue(scoringMethod));
        if (scoreComputeInstance == null) {
            ErrorCode code = new ErrorCode("fi.ssc.achieve.evaluateSubmit", "the score compute type don't have service.");
            throw new KDException(code);
        }
        return scoreComputeInstance.computeIndicatorScore(indicatorId, standScore, targetScore, actualValue, newApproveScore);
    }


    /**
     * 更新总得分
     *
     * @param oldValue         旧得分
     * @param newValue         新得分
     * @param entryWeightValue 权重
     */
    private void updateTotalScore(BigDecimal oldValue, BigDecimal newValue, BigDecimal entryWeightValue) {
        // Updates the total by difference rather than summing every row. With weight 0.30, a score
        // going from 80 to 90 replaces 24.00 with 27.00, so a total of 100 becomes 103.00. Each
        // weighted part is rounded half up to two places.
        IDataModel dateModel = this.getModel();
        BigDecimal oldTotalScore = (BigDecimal) dateModel.getValue("totalscore");
        // 求本行的旧得分和新得分并计算出新的总得分
        BigDecimal oldEntryScore = oldValue.multiply(entryWeightValue).setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal newEntryScore = newValue.multiply(entryWeightValue).setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal newTotalScore = oldTotalScore.subtract(oldEntryScore).add(newEntryScore);
        dateModel.setValue("totalscore", newTotalScore);
    }

    /**
     * 同时满足不等和开头
     */
    private boolean startWithAndNotEquals(String value, String prefix) {
        // poscore_1 matches the prefix poscore while poscore itself does not, which separates the
        // dynamic copies from the design fields.
        return !value.equals(prefix) && value.startsWith(prefix);
    }


    @Override
    public void setView(IFormView formView) {
        // Each view gets an extra AchieveReportStylePlugin instance created by class name; nothing
        // is added when no instance is returned.
        super.setView(formView);
        IFormPlugin plugin = (IFormPlugin) TypesContainer.createInstance("kd.ssc.task.formplugin.achieve.AchieveReportStylePlugin");
        if (plugin != null) {
            formView.addPlugin(plugin);
        }
    }
    
    
    /**
     * 打开表单动态控制参数
     * 我的绩效需要控制标题
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The caption is set before the form opens, from the parent page's serialized
        // FormShowParameter in the session page cache; an empty entry leaves the caption as it is.
        IPageCache parentPageCache = SessionManager.getCurrent().getPageCache(e.getFormShowParameter().getParentPageId());
        String parameter = parentPageCache.get(FormShowParameter.class.getSimpleName());
        if (StringUtils.isNotEmpty(parameter)) {
            FormShowParameter parentFormShowParameter = FormShowParameter.fromJsonString(parameter);
            String reportType = (String) parentFormShowParameter.getCustomParam("reportType");
            if ("myReport".equals(reportType)) {
                e.getFormShowParameter().setCaption(ResManager.loadKDString("我的绩效报告","AchieveEvaluteFormPlugin_0","ssc-task-formplugin"));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);


    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // When the model is dirty, each property of each source entry row is marked as not
        // business-changed; the dynamic entries and the header are left unchanged.
        boolean dataChanged = getModel().getDataChanged();
        if (dataChanged) {
            IDataEntityType dataEntityType = getModel().getDataEntity().getDataEntityType();
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            for (IDataEntityProperty property : properties) {
                if (property instanceof EntryProp) {
                    if ("entryentity_po".equals(property.getName())) {
                        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) getModel().getValue("entryentity_po");
                        if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                                DataEntityPropertyCollection props = dynamicObject.getDataEntityType().getProperties();
                                for (IDataEntityProperty prop : props) {
                                    dynamicObject.getDataEntityState().setBizChanged(prop.getOrdinal(), false);
                                }
                            }
                        }
                    }
                }
            }


        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {

        super.afterDoOperation(eventArgs);
        IDataModel model = getModel();
        Object source = eventArgs.getSource();
        // Only operations whose result reports success are handled.
        if (eventArgs.getOperationResult() != null && eventArgs.getOperationResult().isSuccess()) {
            // After a successful save, the copies are rebuilt only when the model is no longer
            // dirty. A submit rebuilds them in every case, and updateView sends the refreshed
            // entries to the client.
            if (source instanceof Save) {
                // 保存时:数据未改变才刷新界面数据
                if (!model.getDataChanged()) {
                    fillData();
                    this.getView().updateView();
                }
            } else if (source instanceof Submit) {
                // 提交后需要刷新界面
                fillData();
                this.getView().updateView();
            } else {
                // After rec_score, the extra-points label shows extrapoint with two decimals, so 5
                // is shown as 5.00.
                if ("rec_score".equals(eventArgs.getOperateKey())){
                    BigDecimal userExtScore = (BigDecimal) this.getModel().getValue("extrapoint");
                    Label label = this.getControl("scorelabel");
                    label.setText(String.valueOf(userExtScore.setScale(2)));
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        String assessDimension = (String)this.getModel().getValue("assessdimension");
        // Dimension 2 shows the extra-points panel and the department and fills the label; any
        // other value hides both.
        if ("2".equals(assessDimension)) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "flexpanelap" });
            BigDecimal userExtScore = (BigDecimal) this.getModel().getValue("extrapoint");
            Label label = this.getControl("scorelabel");
            label.setText(String.valueOf(userExtScore.setScale(2)));
            this.getView().setVisible(Boolean.TRUE, new String[] { "dept" });
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap" , "dept"});
        }
        calTotalScore();
    }

    /**
     * 计算总得分
     */

    private void calTotalScore(){
        // Sets score to totalscore plus extrapoint from the model, so 88.50 + 2.00 gives 90.50.
        // The dirty flag is then cleared so that this derived value does not mark the bill as
        // changed.
        BigDecimal extraScore = (BigDecimal) this.getModel().getValue("extrapoint");
        BigDecimal score = (BigDecimal) this.getModel().getValue("totalscore");
        this.getModel().setValue("score", score.add(extraScore));
        this.getModel().setDataChanged(Boolean.FALSE);
    }


}
