/*
 * Keeps a shared-service center's list of initialization configuration items in step with the
 * enabled configurations and shows them in three entry grids, one per area code "0", "1" and "2".
 * Choosing a share center syncs that center's items and then refills the grids. Ticking a row's
 * configured flag writes it straight to the database. Hyperlinks and labels open the related list
 * or form in a new tab. A row click on grids 1 and 2 stores billFormId, billFormName and sscId on
 * this form's show parameter, so it must come before the export operation, which reads billFormId
 * back.
 */
package kd.ssc.task.formplugin.imports;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.common.teamleader.TeamLeaderApi;

public class TaskInitToolPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener {
    /**
     * Custom-parameter key that showList sets to "1" when the opened list should run its export on
     * opening.
     */
    public static final String EXPORT_ON_PAGE_OPEN = "invokeExport";

    /**
     * Joined with 0, 1 or 2 to form grid keys; field keys in each grid end with the same digit,
     * e.g. "f71" in "entryentity1".
     */
    private static final String entryEntityPrefix = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 文本按钮的事件注册
        // 添加点击事件监听
        this.addClickListeners(new String[] {"schlabel", "wfdesignlabel"});
        // Hyperlinks are registered on all three grids, but row clicks only on grids 1 and 2, so
        // rows in grid 0 never set billFormId.
        addHyperClickListener4F7();
        // 添加行点击事件监听
        ((EntryGrid) getControl("entryentity1")).addRowClickListener(this);
        ((EntryGrid) getControl("entryentity2")).addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取有权限的共享中心列表
        boolean success = setShareCenter();
        // With no share center the grids are never loaded, because showConfigOfSelectedSsc would
        // need a sharecenter value to parse.
        if (!success) {
            getView().showMessage(ResManager.loadKDString("请先配置共享中心。", "TaskInitToolPlugin_0", "ssc-task-formplugin", new Object[0]));
            return;
        }
        // 按需查询并展示共享中心
        showConfigOfSelectedSsc();
    }

    /**
     * Returns false only when the user has no share centers. The current org is preferred;
     * otherwise the first item is used. For example, with items "100" and "200" and org 200, 200
     * is selected. Each item value must parse as a long.
     */
    private boolean setShareCenter() {
        String entityName = getModel().getDataEntityType().getName();
        List<ComboItem> list = TeamLeaderApi.getSscenters(RequestContext.get().getCurrUserId(), entityName);
        if (list.size() > 0) {
            ComboEdit combo = getControl("sharecenter");
            combo.setComboItems(list);
            long orgId = RequestContext.get().getOrgId();
            for (ComboItem item : list) {
                if (Long.parseLong(item.getValue()) == orgId) {
                    getModel().setValue("sharecenter", orgId);
                    return true;
                }
            }
            getModel().setValue("sharecenter", list.get(0).getValue());
            return true;
        }
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("sharecenter".equals(key)) {
            showConfigOfSelectedSsc();
        } else if (key.startsWith("isconfigured")) {
            updateConfiguredState4Row(e);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // Label keys are compared ignoring case; each label opens a fixed list.
        if ("schlabel".equalsIgnoreCase(control.getKey())) {
            showList("sch_schedule");
        } else if ("wfdesignlabel".equalsIgnoreCase(control.getKey())) {
            showList("wf_model");
        }
    }

    /**
     * 根据所选共享中心查询列表
     */
    private void showConfigOfSelectedSsc() {
        // 同步配置项
        List<DynamicObject> items = syncConfigItem();
        // 按领域分组分页签显示
        fillEntryEntity(items);
    }

    // 同步配置项
    private List<DynamicObject> syncConfigItem() {
        // 查询所有启用的配置项的id和f7字段，f7可能重复，取id小的一方
        DynamicObject[] configs = BusinessDataServiceHelper.load("task_init_config", "id,f7,requirement,isrequired,operation,area", new QFilter("enable", "=", "1").toArray(), "id");
        // Keyed by the f7 id. When two enabled configs share an f7, minBy keeps the lower id, e.g.
        // ids 5 and 3 for the same f7 keep 3.
        Map<String, DynamicObject> f72Config = Arrays.stream(configs).collect(Collectors.toMap(k -> k.getDynamicObject("f7").getString("id"), v -> v,
                BinaryOperator.minBy(Comparator.comparingLong(a -> a.getLong("id")))));
        // 获取当前共享中心
        Long sscId = Long.parseLong(getModel().getValue("sharecenter").toString());
        // 查询共享中心的配置表
        DynamicObject[] itemArr = BusinessDataServiceHelper.load("task_init_config_item", "id,config,isconfigured,modifytime", new QFilter("ssccenter", "=", sscId).and(new QFilter("enable", "=", "1")).toArray(), "id");
        List<DynamicObject> items = new ArrayList<>();
        Collections.addAll(items, itemArr);
        // 清理配置项中无效数据，记录待删除数据的id
        ArrayList<Long> itemsToBeRemove = new ArrayList<>();
        Iterator<DynamicObject> iterator = items.iterator();
        while (iterator.hasNext()) {
            DynamicObject item = iterator.next();
            // An item is dropped and queued for deletion when its config's f7 is not among the
            // enabled configs. The lookup is by f7 id, so an item tied to the higher-id duplicate
            // config for a kept f7 survives.
            if (!f72Config.containsKey(item.getDynamicObject("config").getDynamicObject("f7").getString("id"))) {
                itemsToBeRemove.add(item.getLong("id"));
                iterator.remove();
            }
        }
        if (!itemsToBeRemove.isEmpty()) {
            // All stale items are removed in one delete, filtered by id.
            DeleteServiceHelper.delete("task_init_config_item", new QFilter("id", "in", itemsToBeRemove).toArray());
        }
        // 将已创建过的不创建，余下的创建其配置项
        for (DynamicObject item : items) {
            // After this loop, f72Config holds only configs that have no item yet for this center.
            f72Config.remove(item.getDynamicObject("config").getDynamicObject("f7").getString("id"));
        }
        // 创建共享中心和配置项的强关联配置项
        DynamicObject[] absentConfigItems = createAbsentConfigItems(sscId, f72Config.values());
        if (absentConfigItems.length > 0) {
            Collections.addAll(items, absentConfigItems);
        }
        return items;
    }

    /**
     * 创建不存在的共享中心配置项
     *
     * @param sscId   共享中心id
     * @param configs 待创建的配置项
     * @return 返回创建了的配置项
     */
    private DynamicObject[] createAbsentConfigItems(Long sscId, Collection<DynamicObject> configs) {
        if (configs.isEmpty()) {
            return new DynamicObject[0];
        }
        // Sorted by config id so new items are created in a stable order.
        List<DynamicObject> sortedItems = configs.stream().sorted(Comparator.comparingLong(a -> a.getLong("id"))).collect(Collectors.toList());
        // 批量创建
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("task_init_config_item");
        ArrayList<DynamicObject> configItems = new ArrayList<>();
        for (DynamicObject config : sortedItems) {
            DynamicObject item = new DynamicObject(type);
            item.set("ssccenter", sscId);
            item.set("config", config);
            item.set("isconfigured", false);
            item.set("enable", "1");
            configItems.add(item);
        }
        // The saved objects are returned and added to the displayed list, so their ids can serve
        // as entry row ids.
        Object[] savedItems = SaveServiceHelper.save(configItems.toArray(new DynamicObject[0]));
        return (DynamicObject[]) savedItems;
    }

    /**
     * 填充分录实体数据
     *
     * @param configItems 分录实体行数据
     */
    private void fillEntryEntity(List<DynamicObject> configItems) {
        // No items at all: all three grids are emptied and refreshed.
        if (configItems.isEmpty()) {
            for (int i = 0; i < 3; i++) {
                String entity = entryEntityPrefix + i;
                getModel().deleteEntryData(entity);
                getView().updateView(entity);
            }
            return;
        }
        // 根据领域分组
        Map<String, List<DynamicObject>> areaMap = configItems.stream().collect(Collectors.groupingBy(k -> k.getDynamicObject("config").getString("area")));
        IDataModel model = getModel();
        for (int areaIndex = 0; areaIndex < 3; areaIndex++) {
            // 分录实体key
            String entityKey = entryEntityPrefix + areaIndex;
            // 获取该分录配置项
            List<DynamicObject> items = areaMap.get(areaIndex + "");
            // Any area with no items has its grid cleared, so rows from a previously selected
            // center do not linger.
            if (items == null) {
                getModel().deleteEntryData(entityKey);
                getView().updateView(entityKey);
            } else {
                // 分别给分录字段赋值
                EntryGrid grid = (EntryGrid) getControl(entityKey);
                model.deleteEntryData(entityKey);
                // Rows are created in one batch and filled directly on the entry objects between
                // beginInit and endInit. The view is refreshed only after endInit.
                model.beginInit();
                model.batchCreateNewEntryRow(entityKey, items.size());
                DynamicObjectCollection entryEntity = model.getEntryEntity(entityKey);
                for (int i = 0; i < items.size(); i++) {
                    // 当前行对象
                    DynamicObject curDO = items.get(i);
                    DynamicObject curEntry = (DynamicObject) entryEntity.get(i);
                    DynamicObject config = curDO.getDynamicObject("config");
                    // The entry row id is the config item id, which updateConfiguredState4Row uses
                    // as the fid in its update.
                    curEntry.set("id", curDO.getLong("id"));
                    curEntry.set("f7" + areaIndex, config.getDynamicObject("f7"));
                    curEntry.set("requirement" + areaIndex, config.getString("requirement"));
                    curEntry.set("isrequired" + areaIndex, config.getBoolean("isrequired"));
                    curEntry.set("isconfigured" + areaIndex, curDO.getBoolean("isconfigured"));
                    curEntry.set("modifytime" + areaIndex, curDO.getDate("modifytime"));
                    // 根据可用操作配置隐藏操作项
                    hideOperationItems(grid, areaIndex, i, config.getString("operation"));
                }
                model.endInit();
                getView().updateView(entityKey);
            }
        }
    }

    /**
     * 隐藏不允许的操作项
     *
     * @param grid      网格
     * @param areaIndex 领域下标(0/1/2)
     * @param row       行下标
     * @param opStr     允许显示的操作项
     */
    private void hideOperationItems(EntryGrid grid, int areaIndex, int row, String opStr) {
        ArrayList<String> opList = new ArrayList<>();
        for (InitOperationEnum op : InitOperationEnum.values()) {
            // opStr lists allowed operation ordinals between commas. For example, ",0,2," keeps
            // ops 0 and 2 and hides every other op. The surrounding commas stop "1" from matching
            // inside "12".
            if (!opStr.contains("," + op.ordinal() + ",")) {
                opList.add(op.getOpKey());
            }
        }
        // Nothing is hidden when every op is allowed.
        if (opList.isEmpty()) {
            return;
        }
        grid.hideOperateItems("operation" + areaIndex, row, opList);
    }

    /**
     * 直接更新数据库中当前行的配置状态
     *
     * @param e 数据发生变更的事件参数
     */
    private void updateConfiguredState4Row(PropertyChangedArgs e) {
        // Only the first change in the set is handled; it gives the new flag value, the row and
        // the row index.
        ChangeData curRow = e.getChangeSet()[0];
        // 更新当前行的"是否已配置"字段
        Date modifyTime = new Date();
        // Writes the flag and the current time to the item row whose fid is the entry row id. No
        // save of the model is involved.
        boolean success = DB.execute(DBRoute.of("ssc"),
                "update t_tk_init_config_item set fisconfigured = ?, fmodifytime = ? where fid = ?",
                new Object[] {curRow.getNewValue(), modifyTime, curRow.getDataEntity().getLong("id")});
        if (success) {
            DynamicObject dataEntity = curRow.getDataEntity();
            String entityName = dataEntity.getDataEntityType().getName();
            // 直接更新数据库时也要维护修改时间以便于展示
            String fieldKey = "modifytime" + entityName.charAt(entityName.length() - 1);
            dataEntity.set(fieldKey, modifyTime);
            // Only the changed row's modify-time cell is refreshed, with the same time written to
            // the database.
            getView().updateView(fieldKey, curRow.getRowIndex());
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TaskInitToolPlugin_1", "ssc-task-formplugin", new Object[0]));
        } else {
            getView().showErrorNotification(ResManager.loadKDString("保存失败。", "TaskInitToolPlugin_2", "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * 添加F7字段超链接监听
     */
    private void addHyperClickListener4F7() {
        for (int i = 0; i < 3; i++) {
            // The loop index is copied so that each listener reads its own grid's "f7" field.
            final int index = i;
            ((EntryGrid) getControl(entryEntityPrefix + i)).addHyperClickListener(event -> {
                // 只关心f7下的点击事件
                if (event.getFieldName().startsWith("f7")) {
                    // Takes the clicked row from the grid's own data by the event's row index.
                    DynamicObject curRow = ((EntryGrid) event.getSource()).getEntryData().getDataEntitys()[event.getRowIndex()];
                    DynamicObject mainEntityInfo = curRow.getDynamicObject("f7" + index);
                    // Entities whose model type is DynamicFormModel open as a form. All other
                    // entities open as a list of their number.
                    if ("DynamicFormModel".equals(mainEntityInfo.getString("modeltype"))) {
                        showDynamicForm(mainEntityInfo.getString("number"));
                    } else {
                        showList(mainEntityInfo.getString("number"));
                    }
                }
            });
        }
    }

    private void showList(String f7Number) {
        showList(f7Number, false);
    }

    /**
     * 显示列表
     *
     * @param f7Number       列表标识
     * @param exportOnPageOpen 是否在页面打开的时候执行导出
     */
    private void showList(String f7Number, boolean exportOnPageOpen) {
        FormShowParameter parameter;
        // These two numbers open as plain forms, not lists.
        if ("task_taskquantcoefficient".equals(f7Number) || "task_dealopinionsopen".equals(f7Number)) {
            parameter = new BaseShowParameter();
            parameter.setFormId(f7Number);
        } else {
            ListShowParameter listParameter = new ListShowParameter();
            listParameter.setBillFormId(f7Number);
            // wf_model is shown through the tree list form, and task_usergroup opens with single
            // select.
            if ("wf_model".equals(f7Number)) {
                listParameter.setFormId("wf_modeltreelist");
            } else if ("task_usergroup".equals(f7Number)) {
                listParameter.setMultiSelect(false);
            }
            parameter = listParameter;
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Passes on this form's sscId, which entryRowClick overwrites with the selected share
        // center. Before any row click it holds whatever the opener supplied.
        parameter.setCustomParam("sscId", getView().getFormShowParameter().getCustomParam("sscId"));
        // The export flag travels with billFormId, which holds the number of the last row clicked.
        if (exportOnPageOpen) {
            parameter.getCustomParams().put(EXPORT_ON_PAGE_OPEN, "1");
            parameter.getCustomParams().put("billFormId", getView().getFormShowParameter().getCustomParam("billFormId"));
        }
        // 显示列表
        getView().showForm(parameter);
    }

    private void showDynamicForm(String f7Number) {
        FormShowParameter formParameter = new FormShowParameter();
        formParameter.setFormId(f7Number);
        formParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formParameter.setCustomParam("sscId", getView().getFormShowParameter().getCustomParam("sscId"));
        getView().showForm(formParameter);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Only grids 1 and 2 record the clicked row for a later export.
        if (key.equals("entryentity1") || key.equals("entryentity2")) {
            DynamicObject curRow = ((EntryGrid) evt.getSource()).getEntryData().getDataEntitys()[evt.getRow()];
            // The grid digit picks the row's f7 field, e.g. "entryentity1" reads "f71".
            DynamicObject f7 = curRow.getDynamicObject("f7" + key.charAt(key.length() - 1));
            getView().getFormShowParameter().setCustomParam("billFormId", f7.getString("number"));
            getView().getFormShowParameter().setCustomParam("billFormName", f7.getString("name"));
            // Stores the combo's current value, so lists opened later filter on the selected
            // center.
            getView().getFormShowParameter().setCustomParam("sscId", getModel().getValue("sharecenter"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Donothing) {
            String opKey = ((Donothing) source).getOperateKey();
            // The export opens the list for billFormId, taken from the last clicked row in grid 1
            // or 2. Without a prior row click, null is passed as the form id.
            if (InitOperationEnum.TASK_EXPORT.getOpKey().equals(opKey)) {
                // 导出操作：打开选中行对应的列表并在打开时执行导出
                showList((String) getView().getFormShowParameter().getCustomParam("billFormId"), true);
            } else if (((Donothing) source).getOperateName().getLocaleValue().equals("switchsys")) {
                // 根据切换系统查询注释
                switchComment(opKey);
            }
        }
    }

    private void switchComment(String systemNumber) {
        DynamicObjectCollection comments = QueryServiceHelper.query("task_init_relation", "f7,comment", new QFilter("system", "=", systemNumber).toArray());
        // Maps each f7 number to its comment for the chosen system. Duplicate f7 values make toMap
        // throw IllegalStateException, since no merge function is given.
        Map<String, String> f7ToComment = comments.stream().collect(Collectors.toMap(k -> k.getString("f7"), v -> v.getString("comment")));
        IDataModel model = getModel();
        for (int areaIndex = 0; areaIndex < 3; areaIndex++) {
            // 分录实体key
            String entityKey = entryEntityPrefix + areaIndex;
            String fieldKey = "comment" + areaIndex;
            DynamicObjectCollection entryEntity = model.getEntryEntity(entityKey);
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject row = (DynamicObject) entryEntity.get(i);
                // A row with no matching relation gets an empty comment, which clears text left by
                // an earlier switch.
                row.set(fieldKey, f7ToComment.getOrDefault(row.getDynamicObject("f7" + areaIndex).getString("number"), ""));
                // Each changed comment cell is refreshed one by one, by field and row index.
                getView().updateView(fieldKey, i);
            }
        }
    }
}
