/*
 * Runs the assessment scheme form. It shows only the member field that matches the chosen
 * assessment object type. It fills and locks the fields of each indicator row from the chosen
 * indicator's type and scoring method, and it filters F7 pickers by the organisation held in
 * sscid. Before save or submit it requires the row weights to total 100, builds assessname from
 * the chosen members and reorders rows by indicator group. Before unaudit it blocks a scheme that
 * already has a record in ssc_achieveevalute. After load and after each operation it toggles the
 * save and submit bars, the advanced toolbar and row editability, based on status, the enable
 * flag, existing evaluations and the user's permission. setEntryStyle holds the per-row locking
 * rule that the load, property-change and post-operation paths all reuse.
 */
package kd.ssc.task.formplugin.achieve;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.enums.achieve.ScoreComputeTypeEnum;
import kd.ssc.task.formplugin.util.AchieveUtil;

/**
 * @description AchieveSchemeFormPlugin  考核方案表单插件
 */
public class AchieveSchemeFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Base-data fields whose F7 picker is forced to single selection in beforeF7Select;
     * registerListener also attaches this plugin to each of them as the F7 listener.
     */
    private static Set<String> singleSelect;

    static {
        singleSelect = new HashSet<>(8);
        singleSelect.addAll(Arrays.asList("poachieveid", "pounitid"));
    }


    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 注册事件监听
     *
     * @param e EventObject
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each field listed here routes its F7 opening through beforeF7Select, which is where the
        // list and tree filters are added.
        for (String tag : singleSelect) {
            BasedataEdit basedataEdit = getControl(tag);
            basedataEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit userids = this.getControl("userids");
        userids.addBeforeF7SelectListener(this);
        BasedataEdit poachieveId = this.getControl("poachieveid");
        poachieveId.addBeforeF7SelectListener(this);
    }

    /**
     * 新建数据后，按考核对象控制字段显隐
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Both member fields are hidden first, and hideField then shows only the one that matches
        // assessobject. If the value is not "1" to "3", hideField changes nothing, so these two
        // stay hidden. A null value makes the String switch in hideField throw
        // NullPointerException.
        view.setVisible(false, new String[]{"userids"});
        view.setVisible(false, new String[]{"roleids"});
        String value = (String) model.getValue("assessobject");
        hideField(view, value);
    }

    /**
     * 数据加载
     *
     * @param e EventObject
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // 按状态控制保存、提交按钮
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Decides whether setEntryStyle may lock row fields during load. Each lock condition below
        // sets it to false, so the rows keep the form's default editability.
        boolean entryCanModify = true;
        if (OperationStatus.EDIT.equals(status) || OperationStatus.ADDNEW.equals(status)) {
            String value = (String) model.getValue("assessobject");
            hideField(view, value);
            // A scheme with enable "0" loses both the save and submit bars and keeps its rows
            // unstyled.
            if ("0".equals(this.getModel().getValue("enable"))) {
                view.setVisible(false, new String[]{"bar_save", "bar_submit"});
                entryCanModify = false;
            }
            // Status "C" hides the advanced toolbar and the save bar and disables submit, the same
            // state that afterDoOperation sets after a successful submit.
            if ("C".equals(this.getModel().getValue("status"))) {
                setHideOrShow(false);
                view.setVisible(false, new String[]{"bar_save"});
                view.setEnable(false, new String[]{"bar_submit"});
                entryCanModify = false;
            }

            // Any evaluation record whose assessplanid equals this scheme's primary key locks the
            // form just like status "C". beforeDoOperation uses the same query to refuse unaudit.
            QFilter filter = new QFilter("assessplanid", "=", this.getModel().getDataEntity().getPkValue());
            DynamicObject obj = QueryServiceHelper.queryOne("ssc_achieveevalute", "id", new QFilter[]{filter});
            if (obj != null) {
                setHideOrShow(false);
                view.setVisible(false, new String[]{"bar_save"});
                view.setEnable(false, new String[]{"bar_submit"});
                entryCanModify = false;
            }
        }
        // In EDIT the permission check replaces the flag outright, so from here the flag in EDIT
        // depends only on checkPermissionAndSetStyle; that check also hides the bars and disables
        // fields when permission is refused.
        if (OperationStatus.EDIT.equals(status)) {
            entryCanModify = this.checkPermissionAndSetStyle();
        }

        // 设置分录样式
        DynamicObjectCollection entryentity_po = this.getModel().getEntryEntity("entryentity_po");
        // Every row with an indicator gets its classification copied from the indicator's group,
        // whether or not the rows are locked.
        if (entryentity_po != null && entryentity_po.size() > 0) {
            for (int i = 0; i < entryentity_po.size(); i++) {
                DynamicObject entry = (DynamicObject) entryentity_po.get(i);
                if (entry != null) {
                    DynamicObject achieveTarget = entry.getDynamicObject("poachieveid");
                    if (achieveTarget != null) {
                        // 设置考核指标分类
                        DynamicObject group = achieveTarget.getDynamicObject("group");
                        if (group != null) {
                            this.getModel().setValue("potargetclassify", group, i);
                        }
                        if (entryCanModify) {
                            this.setEntryStyle(achieveTarget, i);
                        }
                    }
                }
            }
            // The setValue calls above mark the model as changed; clearing the flag keeps a
            // freshly opened scheme from counting as edited. It is only cleared when the entry has
            // rows.
            model.setDataChanged(false);
        }
    }


    /**
     * 数据发生变化
     * 可用性设置
     * 评估单位设置
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        final String propertyName = e.getProperty().getName();
        DynamicObject newTarget = null;
        int index = 0;
        switch (propertyName) {
            // 考核对象
            case "assessobject":
                // Only the first change set entry is read, so the new value and row index come
                // from that single change.
                String newValue = (String) e.getChangeSet()[0].getNewValue();
                hideField(view, newValue);
                break;
            case "poachieveid":
                newTarget = (DynamicObject) e.getChangeSet()[0].getNewValue();
                index = e.getChangeSet()[0].getRowIndex();
                // Clearing the indicator returns early and leaves that row's type, unit,
                // classification and field enablement as they were.
                if (newTarget == null) {
                    return;
                }
                // The row's indicator type, unit and classification are copied from the newly
                // chosen indicator before the styling is redone.
                DynamicObject dynamicObject = newTarget.getDynamicObject("unitid");
                String targetType = newTarget.getString("targettype");
                // 设置指标类型
                model.setValue("potargettype", targetType, index);
                // 设置单位
                model.setValue("pounitid", dynamicObject, index);
                // 设置指标分类
                DynamicObject classify = newTarget.getDynamicObject("group");
                // Classification is set from the indicator's group even when that group is null,
                // which blanks the row's classification.
                model.setValue("potargetclassify", classify, index);
                // 清除已有的样式
                clearOldEntryStyle(index);
                // 设置新的样式
                setEntryStyle(newTarget, index);
                // clearOldEntryStyle must run before setEntryStyle, because setEntryStyle only
                // locks fields (apart from the unit for type "0") and would otherwise keep locks
                // left by the previous indicator.
                break;
        }
    }

    /**
     * 清除已有的样式
     *
     * @param index int
     */
    private void clearOldEntryStyle(int index) {
        // Re-enables unit, standard and target and blanks the target, so the 100 forced by a
        // previous direct-entry indicator does not carry over to a newly chosen one.
        this.getView().setEnable(true, index, new String[]{"pounitid", "postandard", "potarget"});
        this.getModel().setValue("potarget", null, index);
    }

    /**
     * 设置属性的样式
     *
     * @param achieveTarget DynamicObject
     * @param index         int
     */
    private void setEntryStyle(DynamicObject achieveTarget, int index) {
        // Worked cases: RATIO locks only postandard. DIRECT sets potarget to 100 and locks
        // standard and target; with targettype "1" it also nulls and locks the unit. Any other
        // scoring method locks nothing. Afterwards targettype "0" always re-enables the unit,
        // whatever the scoring method.
        String targetType = achieveTarget.getString("targettype");
        String scoringmethod = achieveTarget.getString("scoringmethod");
        // 打分方式为完成率 设置标准值不可编辑
        if (ScoreComputeTypeEnum.RATIO.getValue().equals(scoringmethod)) {
            this.getView().setEnable(false, index, new String[]{"postandard"});
        } else if (ScoreComputeTypeEnum.DIRECT.getValue().equals(scoringmethod)) {
            // 打分方式为直接录入 设置目标值为100，标准值与目标值不可编辑
            this.getModel().setValue("potarget", new BigDecimal(100), index);
            this.getView().setEnable(false, index, new String[]{"postandard", "potarget"});
            // 指标类型为1 且打分方式为直接录入 设置单位为null 且不可编辑
            if ("1".equals(targetType)) {
                this.getModel().setValue("pounitid", null, index);
                this.getView().setEnable(false, index, new String[]{"pounitid"});
            }
        }
        // 指标类型为0时 设置单位可编辑
        if ("0".equals(targetType)) {
            this.getView().setEnable(true, index, new String[]{"pounitid"});
        }
    }

    /**
     * 操作发生前 进行校验
     * <p>
     * 保存、提交时校验权重，设置考核对象名称，并按指标分类排序分录
     * <p>
     * 撤销时校验方案是否已生成绩效报告
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs before an operation and can cancel it through args.setCancel, which stops the
        // operation from proceeding.
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        String value = (String) model.getValue("assessobject");

        Object source = args.getSource();

        // Both the operation class and its operate key must match, so a Save or Submit bound to
        // another key skips these checks.
        if ((source instanceof Save && "save".equals(((Save) source).getOperateKey()))
                || (source instanceof Submit && "submit".equals(((Submit) source).getOperateKey()))) {
            // The weight check runs first; if it fails, no name is built and the rows are not
            // sorted.
            boolean result = this.validate(model);
            if (!result) {
                this.getView().showErrorNotification(ResManager.loadKDString("绩效参数所列的所有指标权重相加必须等于100%。", "AchieveSchemeFormPlugin_0", "ssc-task-formplugin"));
                args.setCancel(true);
                return;
            }
            // When the member collection is empty, setAssessName cancels the operation but still
            // returns "". Execution carries on, so assessname is set to "" and the rows are still
            // reordered before the cancel takes effect.
            String assessName = "";
            // Object types "1" to "3" build a name; any other value cancels with a "must choose
            // type" message. A null value throws here.
            switch (value) {
                case "1":
                    assessName = setAssessName(model, "groupids", args);
                    break;
                case "2":
                    assessName = setAssessName(model, "userids", args);
                    break;
                case "3":
                    assessName = setAssessName(model, "roleids", args);
                    break;
                default:
                    this.getView().showErrorNotification(ResManager.loadKDString("必须选择考核对象类型。", "AchieveSchemeFormPlugin_4", "ssc-task-formplugin"));
                    args.setCancel(true);
                    return;
            }
            model.setValue("assessname", assessName);
            // 按指标分类对分录进行排序
            DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity_po");
            // Bubble-style ordering: each of the n passes compares each pair of neighbouring rows
            // by indicator group primary key and moves the earlier row down when its key is
            // larger. For example, group ids 30 then 10 cause the first row to be moved below the
            // second.
            for (int i = 0; i < entry.size(); i++) {
                for (int j = 0; j < entry.size() - 1; j++) {
                    try {
                        // The group primary key is cast to Long. If a row has no indicator or its
                        // indicator has no group, the chained call throws, the catch block
                        // swallows it, and that pair is left in place.
                        Long pkValue1 = (Long) entry.get(j).getDynamicObject("poachieveid").getDynamicObject("group").getPkValue();
                        Long pkValue2 = (Long) entry.get(j + 1).getDynamicObject("poachieveid").getDynamicObject("group").getPkValue();

                        int res = pkValue1.compareTo(pkValue2);
                        if (res > 0) {
                            this.getModel().moveEntryRowDown("entryentity_po", j);
                        }
                    } catch (Exception e) {
                        // 分录未填写指标或分类时跳过该行
                        boolean jIsNull = entry.get(j) == null;
                        boolean jPIsNull = entry.get(j + 1) == null;
                        if (!jIsNull && !jPIsNull) {
                            boolean jAchieveIsNull =
                                    entry.get(j).getDynamicObject("poachieveid") == null;
                            boolean jPAchieveIsNull =
                                    entry.get(j + 1).getDynamicObject("poachieveid") == null;
                        }
                    }

                }
            }
            // Refreshes the entry grid so the reordered rows are displayed.
            this.getView().updateView("entryentity_po");
        } else if (source instanceof UnAudit && "unaudit".equals(((UnAudit) source).getOperateKey())) {
            // Unaudit is refused when an evaluation record already points at this scheme, which is
            // the same lookup that locks the form in afterBindData.
            QFilter filter = new QFilter("assessplanid", "=", this.getModel().getDataEntity().getPkValue());
            DynamicObject obj = QueryServiceHelper.queryOne("ssc_achieveevalute", "id", new QFilter[]{filter});
            if (obj != null) {
                this.getView().showErrorNotification(ResManager.loadKDString("已生成绩效报告的方案不能撤销。", "AchieveSchemeFormPlugin_7", "ssc-task-formplugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * A successful save or unaudit unlocks the bars and toolbar and reapplies row styles. A
     * successful submit locks them. Submit reapplies row styles even when it fails, while a failed
     * save or unaudit changes nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IFormView view = this.getView();
        String source = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        switch (source) {
            case "save":
            case "unaudit":
                if (operationResult.isSuccess()) {
                    view.setVisible(true, new String[]{"bar_save"});
                    view.setEnable(true, new String[]{"bar_submit"});
                    setHideOrShow(true);
                    setEntryStyleAfterDoOperation();
                }
                break;
            case "submit":
                if (operationResult.isSuccess()) {
                    view.setVisible(false, new String[]{"bar_save"});
                    view.setEnable(false, new String[]{"bar_submit"});
                    setHideOrShow(false);
                }
                setEntryStyleAfterDoOperation();
                break;
            default:
                break;
        }
    }

    /**
     * 设置分录的样式
     */
    private void setEntryStyleAfterDoOperation() {
        // Reapplies setEntryStyle to every row that has an indicator. Unlike afterBindData, it
        // ignores the lock conditions and does not touch the classification.
        DynamicObjectCollection entryentity_po = this.getModel().getEntryEntity("entryentity_po");

        if (entryentity_po != null && entryentity_po.size() > 0) {
            for (int i = 0; i < entryentity_po.size(); i++) {
                DynamicObject entry = (DynamicObject) entryentity_po.get(i);
                if (entry != null) {
                    DynamicObject achieveTarget = entry.getDynamicObject("poachieveid");
                    if (achieveTarget != null) {
                        this.setEntryStyle(achieveTarget, i);
                    }
                }
            }
        }
    }


    /**
     * F7过滤
     *
     * @param evt BeforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // sscid must already be chosen: a null value fails on the cast result before any filter is
        // built.
        long sscid = ((DynamicObject) this.getModel().getValue("sscid")).getLong("id");
        ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
        // Only fields listed in singleSelect have multi-selection turned off; userids keeps
        // whatever the control allows.
        if (singleSelect.contains(name)) {
            showParam.setMultiSelect(false);
        }
        List<QFilter> treeQFilters = showParam.getTreeFilterParameter().getQFilters();
        List<QFilter> listFilters = showParam.getListFilterParameter().getQFilters();
        QFilter listFilter = null;
        switch (name) {
            case "poachieveid":
                // 作为树分类
                IBaseDataService baseDataService = ServiceFactory.getService(IBaseDataService.class);
                // The classification tree shows classifications visible to the sscid organisation,
                // combined by "or" with the groups of enabled indicators visible to the same
                // organisation.
                QFilter useOrgFilter = baseDataService.getBaseDataFilter("ssc_achieveclassify", sscid);

                QFilter groupFilter = null;
                // 已启用的考核指标所属的分类
                QFilter achieveUseOrgFilter = baseDataService.getBaseDataFilter("ssc_achievetarget", sscid);
                QFilter enableFilter = new QFilter("enable", "=", "1");

                DynamicObjectCollection collection = QueryServiceHelper.query("ssc_achievetarget", "group", new QFilter[]{enableFilter, achieveUseOrgFilter});
                if (collection != null && collection.size() > 0) {
                    // getLong("group") reads each indicator's group id, and collecting into a set
                    // removes duplicates before the "in" filter is built.
                    Set<Object> group = (Set) collection.stream().map(dynamicObject -> dynamicObject.getLong("group")).collect(Collectors.toSet());
                    groupFilter = new QFilter("id", "in", group);
                }

                if (groupFilter != null) {
                    useOrgFilter.or(groupFilter);
                }

                treeQFilters.add(useOrgFilter);

                // 作为列表数据
                DynamicObjectCollection entryentity_po = this.getModel().getEntryEntity("entryentity_po");
                // The list excludes every indicator already chosen in any row, including the row
                // being edited, and then keeps only indicators with targettype "0" or "1".
                if (entryentity_po != null && entryentity_po.size() > 0) {
                    List<Long> selectedAchieveId = new ArrayList<>(entryentity_po.size());
                    for (int i = 0; i < entryentity_po.size(); i++) {
                        DynamicObject entry = (DynamicObject) entryentity_po.get(i);
                        DynamicObject achieve = entry.getDynamicObject("poachieveid");
                        if (achieve != null) {
                            long achieveId = entry.getDynamicObject("poachieveid").getLong("id");
                            selectedAchieveId.add(achieveId);
                        }
                    }
                    if (selectedAchieveId.size() > 0) {
                        // 同一方案 分录中 已经选择项 不能再次选择
                        listFilters.add(new QFilter("id", "not in", selectedAchieveId));
                    }
                }

                // 考核指标下拉列表只过滤出指标类型为共享、独立指标的指标
                listFilters.add(new QFilter("targettype", "in", Arrays.asList("0", "1")));
                break;
            case "userids":
                showParam.setF7Style(3);
                List<Long> userIds = new ArrayList<>(16);
                // The allowed users are the union of the users in each group that AchieveUtil
                // returns for sscid. A user found in several groups is added more than once, and
                // no groups means the "in" filter gets an empty list.
                List<Long> groups = AchieveUtil.getGroups(sscid);
                for (Long gid : groups) {
                    List<Long> users = AchieveUtil.getUsers(sscid, gid);
                    userIds.addAll(users);
                }
                listFilter = new QFilter("id", "in", userIds);
                listFilters.add(listFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();

        // A copy without any chosen indicator needs no lookup, so it returns before touching the
        // cache.
        Set<Long> achieveTargetIds = getAchieveTargetIds(model);

        if (CollectionUtils.isEmpty(achieveTargetIds)) {
            return;
        }

        this.setEntryAchieveTarget(model, achieveTargetIds);
    }

    /**
     * 复制时，设置分录中指标的值
     *
     * @param model
     * @param achieveTargetIds
     */
    private void setEntryAchieveTarget(IDataModel model, Set<Long> achieveTargetIds) {
        // Loads all copied indicators from the cache in one query and looks each row up by id. A
        // row whose indicator is no longer found or has enable "0" has its indicator, type, unit
        // and classification cleared, so the copy never keeps a disabled indicator.
        QFilter qFilter = new QFilter("id", "in", achieveTargetIds);
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("ssc_achievetarget", qFilter.toArray());
        DynamicObjectCollection entityPO = model.getEntryEntity("entryentity_po");
        for (int i = 0; i < entityPO.size(); i++) {
            DynamicObject dynamicObject = entityPO.get(i);
            if (Objects.isNull(dynamicObject)) {
                continue;
            }
            DynamicObject achieveTarget = dynamicObject.getDynamicObject("poachieveid");
            if (Objects.isNull(achieveTarget)) {
                continue;
            }
            long id = achieveTarget.getLong("id");
            DynamicObject object = dynamicObjectMap.get(id);
            if (Objects.isNull(object) || "0".equals(object.getString("enable"))) {
                model.setValue("poachieveid", null, i);
                // 设置指标类型、考核指标分类、指标单位
                model.setValue("potargettype", null, i);
                model.setValue("pounitid", null, i);
                model.setValue("potargetclassify", null, i);
            }
        }
    }

    /**
     * 复制时，获取分录的指标id集合
     *
     * @param model
     * @return
     */
    private Set<Long> getAchieveTargetIds(IDataModel model) {
        // Collecting into a set means an indicator used in several rows is queried only once.
        Set<Long> achievetargetIds = new HashSet<>(8);
        DynamicObjectCollection entityPO = model.getEntryEntity("entryentity_po");
        for (DynamicObject dy : entityPO) {
            DynamicObject dynamicObject = dy.getDynamicObject("poachieveid");
            if (Objects.isNull(dynamicObject)) {
                continue;
            }
            achievetargetIds.add(dynamicObject.getLong("id"));
        }
        return achievetargetIds;
    }

    /**
     * 加载的时候，隐藏其他基础资料字段
     *
     * @param view  IFormView
     * @param value String
     */
    private void hideField(IFormView view, String value) {
        // Only the values "1", "2" and "3" change visibility, each showing exactly one of
        // groupids, userids or roleids. Any other non-null value leaves visibility as it is, while
        // null throws NullPointerException.
        switch (value) {
            case "1":
                view.setVisible(true, new String[]{"groupids"});
                view.setVisible(false, new String[]{"userids"});
                view.setVisible(false, new String[]{"roleids"});
                // 变化时 隐藏其他字段
                break;
            case "2":
                view.setVisible(false, new String[]{"groupids"});
                view.setVisible(true, new String[]{"userids"});
                view.setVisible(false, new String[]{"roleids"});
                break;
            case "3":
                view.setVisible(false, new String[]{"groupids"});
                view.setVisible(false, new String[]{"userids"});
                view.setVisible(true, new String[]{"roleids"});
                break;
        }
    }

    /**
     * 考核对象名称设置
     *
     * @param model  IDataModel
     * @param target String
     * @param args   BeforeDoOperationEventArgs
     * @return String
     */
    private String setAssessName(IDataModel model, String target, BeforeDoOperationEventArgs args) {
        // Member names are deduplicated through a HashSet, so their order follows hash order, and
        // each name is followed by ';'. Members "A" and "B" give "A;B;" or "B;A;". Each selected
        // element must carry fbasedataid, or reading its name throws.
        StringBuilder sb = new StringBuilder();
        Set<String> names = new HashSet<>(16);
        DynamicObjectCollection objects = (DynamicObjectCollection) model.getValue(target);
        if (objects != null && !objects.isEmpty()) {
            names = objects.stream().map(r -> r.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toSet());
            for (String n : names) {
                sb.append(n).append(';');
            }
        } else {
            // With no members chosen, a message specific to the object type is shown, the
            // operation is cancelled and "" is returned.
            String value = (String) model.getValue("assessobject");
            switch (value) {
                case "1":
                    this.getView().showErrorNotification(ResManager.loadKDString("用户组不能为空。", "AchieveSchemeFormPlugin_1", "ssc-task-formplugin"));
                    break;
                case "2":
                    this.getView().showErrorNotification(ResManager.loadKDString("员工不能为空。", "AchieveSchemeFormPlugin_2", "ssc-task-formplugin"));
                    break;
                case "3":
                    this.getView().showErrorNotification(ResManager.loadKDString("通用角色不能为空。", "AchieveSchemeFormPlugin_3", "ssc-task-formplugin"));
                    break;
                default:
                    break;
            }
            args.setCancel(true);
        }
        return sb.toString();
    }

    /**
     * 判断指标权重相加是否为100%
     *
     * @param model IDataModel
     * @return boolean
     */
    private boolean validate(IDataModel model) {
        // Passes only when the weights add up to exactly 100: weights 40, 35 and 25 pass, while 40
        // and 35 give 75 and fail.
        int percentage = countPercent(model, "entryentity_po", "poweight");
        if (percentage != 100) {
            return false;
        }
        return true;
    }

    /**
     * 求百分比
     *
     * @param model          IDataModel
     * @param entryEntityTag String
     * @param weightTag      String
     * @return int
     */
    private int countPercent(IDataModel model, String entryEntityTag, String weightTag) {
        // Reads each row's weight with getInt and adds them up. A null or empty entry gives 0, so
        // validate rejects a scheme without rows.
        int percent = 0;
        DynamicObjectCollection entryEntity = model.getEntryEntity(entryEntityTag);
        if (entryEntity != null && !entryEntity.isEmpty()) {
            for (DynamicObject entity : entryEntity) {
                percent += entity.getInt(weightTag);
            }
        }
        return percent;
    }

    /**
     * 控制工具栏的显隐
     *
     * @param b Boolean
     */
    public void setHideOrShow(Boolean b) {
        // The advanced toolbar holds the entry row controls; it is hidden whenever the scheme is
        // locked by status "C", an evaluation record or a successful submit.
        IFormView view = getView();
        view.setVisible(b, new String[]{"advcontoolbarap"});
    }

    /**
     * 判断权限，并且设置样式
     *
     * @return boolean
     */
    private boolean checkPermissionAndSetStyle() {
        // Permission is checked for the current user on the sscid organisation. Only a result of 1
        // counts as allowed. If sscid is empty, no check is made and true is returned.
        String appId = this.getView().getFormShowParameter().getAppId();
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject createOrg = (DynamicObject) this.getModel().getValue("sscid");
        if (createOrg != null) {
            Long sscId = createOrg.getLong("id");
            int hasPermission = PermissionServiceHelper.checkPermission(userId, sscId, "12", appId, "ssc_achievescheme", "0AQ3YJ2LET+U");
            if (hasPermission != 1) {
                // 隐藏保存 提交按钮
                this.getView().setVisible(false, new String[]{"bar_save", "bar_submit"});
                // 设置单据控件不可编辑
                this.getView().setEnable(false, new String[]{"name", "number", "sscid", "assessperiod", "assessobject", "userids", "description", "po_add", "po_del", "po_up", "po_down"});
                // 设置分录控件不可编辑
                int rowCount = this.getModel().getEntryRowCount("entryentity_po");
                // Without permission, each existing row has its editable columns disabled one by
                // one, because row-level enablement is set per index; the method then returns
                // false, so afterBindData applies no row styling.
                if (rowCount > 0) {
                    for (int i = 0; i < rowCount; i++) {
                        this.getView().setEnable(false, i, new String[]{"poachieveid", "potargettype", "pounitid", "postandard", "potarget", "poweight", "podescription"});
                    }
                }
                return false;
            }
        }
        return true;
    }
}
