/*
 * Edit-form plugin for a smart customer-service staff bill that keeps two entry grids in step: the
 * stored "entryentity" (field groupid) and the on-screen "s_entryentity" (field s_groupid). The
 * form must be opened with a "createorg" custom parameter, and every shared-center lookup reads it
 * through sscIdSup. After binding, loadShowEntity copies the stored groups into the screen grid.
 * On Save, the platform operation is cancelled and replaced by validateEntry followed by saveBill,
 * which merges newly chosen groups into the stored entry. Picking a user in the user F7 reloads
 * that user's bill for the same shared center, or starts a new one, and keeps the groups already
 * on screen.
 */
package kd.ssc.task.formplugin.smartcs;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 智能客服人员编辑页面插件
 */
public class SmartcsStaffEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener,
        BeforeQuickAddNewListener {
    private static final Log logger = LogFactory.getLog(SmartcsStaffEditPlugin.class);
    /**
     * Reads the "createorg" custom parameter again on every call and returns null when it is
     * absent; a value whose text is not a number makes Long.valueOf throw NumberFormatException.
     */
    private final Supplier<Long> sscIdSup = () -> Optional.ofNullable(this.getView().getFormShowParameter()
            .getCustomParams().get("createorg")).map(ssc -> Long.valueOf(ssc.toString())).orElse(null);
    /**
     * Set after the first edit-mode load, so only rows copied on that first pass are flagged as
     * coming from the database.
     */
    private boolean initialized = false;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        //单据初始打开没有关联的共享中心会取消打开表单
        Object sscId = e.getFormShowParameter().getCustomParams().get("createorg");
        // Opening is cancelled here when the parameter is missing; the rest of the plugin relies
        // on this, for example beforeQuickAddNew calls toString on the supplier's result.
        if (null == sscId) {
            //页面没有携带共享中心信息请联系管理员。
            logger.error(ResManager.loadKDString("页面没有携带共享中心信息请联系管理员。", "SmartcsKDString_2",
                    "ssc-task-formplugin", new Object[0]));
            e.setCancelMessage(ResManager.loadKDString("页面没有携带共享中心信息请联系管理员。", "SmartcsKDString_2",
                    "ssc-task-formplugin", new Object[0]));
            e.setCancel(true);
        } else {
            super.preOpenForm(e);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("createorg", sscIdSup.get());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 正常新增会进入addNew
        loadShowEntity(getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW);
    }

    @Override
    public void registerListener(EventObject e) {
        // getControl can return null when the field is not on the layout, so listeners are
        // attached only when the control exists.
        BasedataEdit userid = this.getControl("userid");
        //用户
        if (userid != null) {
            userid.addBeforeF7SelectListener(this);
            userid.addAfterF7SelectListener(this);
        }
        BasedataEdit groupId = this.getControl("s_groupid");
        //组
        if (groupId != null) {
            groupId.addBeforeF7SelectListener(this);
            groupId.addBeforeQuickAddNewListener(this);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        boolean saved = false;
        // Cancelling stops the platform's own save; saveBill writes the bill itself, and only when
        // validation passes.
        if (args.getSource() instanceof Save) {
            // 保存前做校验，同时保存
            args.setCancel(true);
            if (validateEntry()) {
                saveBill();
                saved = true;
            }
        }
        // Depends on the saved flag set just above, so this runs only when the same operation also
        // passed the Save check and the bill was written.
        if (args.getSource() instanceof SaveAndNew && saved) {
            // 新增并刷新页面
            getView().invokeOperation("new");
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //共享中心
        Long sscId = sscIdSup.get();
        //输入框名字
        String eventName = beforeF7SelectEvent.getProperty().getName();
        // The F7 parameter is cast to a list parameter so that extra QFilters can be added to the
        // pick list.
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        listShowParameter.setF7Style(3);
        List<QFilter> f7Filters = listShowParameter.getListFilterParameter()
                .getQFilters();
        // 动态设置F7过滤条件
        switch (eventName) {
            case "s_groupid":
                List<Long> groupIds = new ArrayList<>();
                // Example: screen rows holding groups 11 and 12 plus one empty row give [11, 12],
                // so the pick list shows groups of this shared center other than 11 and 12.
                getGroupsInModel(getModel().getEntryEntity("s_entryentity"), "s_groupid", groupIds);
                QFilter groupsNotShow = new QFilter("createorg", "=", sscId);
                // The "not in" clause is added only when at least one group is chosen, so an empty
                // list never goes into the filter.
                if (!groupIds.isEmpty()) {
                    groupsNotShow.and(new QFilter("id", "not in", groupIds));
                }
                f7Filters.add(groupsNotShow);
                break;
            default:
        }
    }

    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Only the user field registers this listener; the source check limits the handling to
        // that field.
        if (afterF7SelectEvent.getSource() instanceof UserEdit) {
            Long userId = null;
            DynamicObject user = (DynamicObject) getModel().getValue("userid");
            //根据用户切换单据
            if (user != null) {
                userId = user.getLong("id");
                QFilter userWithSSC = new QFilter("userid", "=", userId).and("createorg", "=", sscIdSup.get());
                // The lookup runs in its own new transaction, and queryOne yields the matching
                // row's id object, or null when this user has no bill in this shared center.
                try (TXHandle txHandle = TX.requiresNew()) {
                    Object staffPKValue = QueryServiceHelper.queryOne("som_smartcs_staff", "id", new QFilter[]
                            {userWithSSC});
                    changeUser(userId, staffPKValue);
                }
            } else {
                // Clearing the user switches the form to a fresh, empty bill.
                changeUser(userId, null);
            }
        }
    }

    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent event) {
        BasedataEdit baseData = (BasedataEdit) event.getSource();
        String key = baseData.getKey();
        FormShowParameter showParameter = event.getShowParameter();
        //将工作组的创建组织对齐到smartcs共享中心
        getPageCache().put("createorg", sscIdSup.get().toString());
        if ("s_groupid".equals(key)) {
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        }
    }

    /**
     * 获取多个分录中组字段的ID
     *
     * @param groups     分录内容
     * @param identifier 组字段标示
     * @param groupIds   获取结果集合
     */
    private void getGroupsInModel(DynamicObjectCollection groups, String identifier, List<Long> groupIds) {
        for (DynamicObject dyo : groups) {
            // Rows with no group are skipped, so the list holds only chosen group ids.
            Optional.ofNullable(dyo.getDynamicObject(identifier)).map(g -> g.getLong("id")).ifPresent(groupIds::add);
        }
    }

    private void changeUser(Long userId, Object pkValue) {
        IDataModel model = getModel();
        // The screen rows are taken before the model is reloaded so the groups can be copied into
        // the data that replaces them.
        DynamicObjectCollection show = model.getEntryEntity("s_entryentity");
        // The reload and the defaults are set between beginInit and endInit, and the model is then
        // marked unchanged, so switching users does not itself count as an edit.
        model.beginInit();
        if (pkValue != null) {
            Object id = ((DynamicObject) pkValue).get("id");
            IBillModel billModel = (IBillModel) model;
            billModel.setPKValue(id);
            billModel.load(id);
        } else {
            // With no existing bill, a blank staff object is created with status "C", the current
            // user as creator and, when known, the chosen user.
            DynamicObject newData = BusinessDataServiceHelper.newDynamicObject("som_smartcs_staff");
            model.createNewData(newData);
            model.setValue("status", "C");
            model.setValue("creator", RequestContext.get().getCurrUserId());
            if (userId != null) {
                model.setValue("userid", userId);
            }
        }
        model.updateCache();
        model.endInit();
        model.setDataChanged(false);
        // The reloaded screen grid is cleared and then rebuilt with one row per captured row,
        // copying only the s_groupid value.
        model.deleteEntryData("s_entryentity");
        for (DynamicObject dyo : show) {
            int newEntryRow = model.createNewEntryRow("s_entryentity");
            model.setValue("s_groupid", dyo.get("s_groupid"), newEntryRow);
        }
        getView().updateView("s_entryentity");
    }

    /**
     * 从服务端获取分录信息并显示到前端
     *
     * @param addNew 是否是新单据
     */
    private void loadShowEntity(boolean addNew) {
        IDataModel model = getModel();
        model.setValue("createorg", sscIdSup.get());
        Object groupId = getView().getFormShowParameter().getCustomParam("s_groupid");
        DynamicObjectCollection show = model.getEntryEntity("s_entryentity");
        // For a new bill, a group passed in the "s_groupid" custom parameter goes into the first
        // row, but only if that row already exists.
        if (addNew) {
            if (!show.isEmpty() && groupId != null) {
                model.setValue("s_groupid", groupId, 0);
            }
        } else {
            // The grid is filled only when it is empty, so binding again does not copy the stored
            // groups a second time.
            if (show.isEmpty()) {
                DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
                for (DynamicObject entry : entryEntity) {
                    DynamicObject row = show.addNew();
                    DynamicObject modelRow = entry.getDynamicObject("groupid");
                    row.set("s_groupid", modelRow);
                    if (!initialized) {
                        // 一次性标识，标识为由数据库恢复
                        row.getDataEntityState().setFromDatabase(true);
                    }
                }
                initialized = true;
                // 重新推送到前端
                model.updateEntryCache(show);
            }
        }
        getView().updateView("s_entryentity");
    }

    /**
     * 执行保存动作前的数据校验
     */
    private boolean validateEntry() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("s_entryentity");
        // 校验是否含有分录数据
        if (entryEntity.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请填写“分组信息”。", "SmartcsStaffSavePlugin_3",
                    "ssc-task-formplugin", new Object[0]));
            return false;
        } else {
            // 校验分录必填信息
            boolean isAllEmpty = true;
            // The loop stops at the first row with a group; only when every row is empty does
            // validation fail.
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject object = (DynamicObject) entryEntity.get(i);
                if (object.get("s_groupid") != null) {
                    isAllEmpty = false;
                    break;
                }
            }
            if (isAllEmpty) {
                // A single empty row gets a message naming row 1; several empty rows get a general
                // message.
                if (entryEntity.size() == 1) {
                    getView().showTipNotification(ResManager.loadKDString("请填写“分组信息”第1行:“组名”。",
                            "SmartcsStaffSavePlugin_4", "ssc-task-formplugin", new Object[0]));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请按要求填写“组名”。", "SmartcsStaffSavePlugin_5",
                            "ssc-task-formplugin", new Object[0]));
                }
                return false;
            } else {
                // 删除未填写的分录行
                Iterator<DynamicObject> iterator = entryEntity.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().get("s_groupid") == null) {
                        iterator.remove();
                    }
                }
                // 推送修改
                getModel().updateEntryCache(entryEntity);
                getView().updateView("s_entryentity");
            }
        }
        return true;
    }

    /**
     * 保存单据
     */
    private void saveBill() {
        IDataModel model = getModel();
        // The bill is loaded from the database by its current id, so an existing bill is updated
        // from its stored copy rather than from the model.
        DynamicObject[] dbData = BusinessDataServiceHelper.load(new Object[]{model.getValue("id")},
                model.getDataEntityType());
        DynamicObjectCollection entryEntity;
        DynamicObject billData;

        if (dbData != null && dbData.length != 0) {
            //修改操作
            billData = dbData[0];
            entryEntity = billData.getDynamicObjectCollection("entryentity");
        } else {
            //新建操作
            entryEntity = model.getEntryEntity("entryentity");
            //删除多余行
            entryEntity.clear();
            billData = model.getDataEntity();
        }

        DynamicObjectCollection showEntryEntity = model.getEntryEntity("s_entryentity");
        List<Integer> newGroups = new ArrayList<>(showEntryEntity.size());
        // Collects the indexes of screen rows whose group is not yet in the stored entry. For
        // example, stored groups {5, 7} and screen groups {7, 9} give [1], so only group 9 is
        // added.
        for (int i = 0; i < showEntryEntity.size(); i++) {
            boolean isNew = true;
            DynamicObject showEntry = (DynamicObject) showEntryEntity.get(i);
            long newGroupId = showEntry.getDynamicObject("s_groupid").getLong("id");
            for (DynamicObject entry : entryEntity) {
                if (newGroupId == entry.getDynamicObject("groupid").getLong("id")) {
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
                newGroups.add(i);
            }
        }

        // Only additions are merged; a stored group that is no longer on screen stays in the
        // stored entry.
        for (Integer index : newGroups) {
            int i = index;
            DynamicObject showEntry = (DynamicObject) showEntryEntity.get(i);
            DynamicObject dbEntry = entryEntity.addNew();
            dbEntry.set("groupid", showEntry.getDynamicObject("s_groupid"));
        }

        //保存单据
        SaveServiceHelper.save(new DynamicObject[]{billData});
        // After saving, the model is marked unchanged so the form does not warn about unsaved
        // edits.
        model.setDataChanged(false);
        //提示保存成功
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "SmartcsStaffSavePlugin_2",
                "ssc-task-formplugin", new Object[0]));
    }
}
