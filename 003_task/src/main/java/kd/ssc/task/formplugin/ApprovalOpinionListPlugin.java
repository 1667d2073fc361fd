/*
 * Keeps a tree-structured list of common approval opinions filtered by the sscid currently held in
 * the page cache under CK_SSCID. The filter panel's init and search events read that sscid, cache
 * it, reset two refresh flags and reload the tree, while refreshNode and beforeDoOperation rebuild
 * the tree filter from the cached value. After a successful "tblcuscopy" operation and a
 * permission check, a modal form picks a target sscid. Its close callback then empties the target
 * and copies the source opinions level by level in a new transaction, remapping parent ids.
 * afterBindData uses the two cached flags to refresh the tree once after a lookup (F7) open and
 * once after an edit page returns "beforeClose".
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 常用审批意见管理列表页面
 * <p>
 * 常用审批意见是树形结构，支持审批意见的多级选择
 * <p>
 * 注意两个地方，一个是树形菜单按sscid过滤，一个是单据列表的树形结构
 */
public class ApprovalOpinionListPlugin extends AbstractTreeListPlugin {

    // 页面缓存key和回调标识
    private static final String CK_SSCID = "curSscid";

    /**
     * Cached as "true" or "false". When "true", afterBindData returns before its edit-close
     * refresh, so that refresh happens only once per return. Filter changes, toolbar clicks and
     * hyperlink clicks set it back to "false".
     */
    private static final String CK_REFRESHTREE = "isRefreshTree";

    /**
     * Action id given to the copy target form's CloseCallBack; closedCallBack compares against it
     * to recognise that form's result.
     */
    private static final String CBK_AFTERCOPY = "afterCopy";

    /**
     * Cached flag that becomes "true" once the lookup-mode refresh in afterBindData has run, so
     * later binds skip that branch.
     */
    private static final String CK_AFTERF7REFRESH = "afterF7";

    /**
     * Used only to log failures of the copy transaction.
     */
    private static final Log log = LogFactory.getLog(ApprovalOpinionListPlugin.class);

    /**
     * 不使用新版筛选面板
     */
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        // false keeps the older filter panel, whose common filter columns and FieldName/Value map
        // are what the two filter handlers below read.
        args.setNewFilter(false);
    }

    /**
     * 筛选面板初始化时候，SSC是默认筛选条件
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // 查询树形分类的ssc
        List<FilterColumn> columnList = args.getCommonFilterColumns();
        // Every column whose field name contains "sscid" is handled, so if several match, the last
        // one's default value ends up cached.
        for (FilterColumn singleColumn : columnList) {

            // 取得SSC字段列
            String fieldName = singleColumn.getFieldName();
            if (StringUtils.isNotBlank(fieldName) && fieldName.contains("sscid")) {

                // 取得SSC默认值
                List<Object> valueList = singleColumn.getDefaultValues();
                if (!valueList.isEmpty()) {

                    // 取得SSC id
                    Object firstValueTmp = valueList.get(0);
                    // Only String default values are used. Long.parseLong below throws if the
                    // string is not a decimal number.
                    if (firstValueTmp instanceof String) {
                        String sscid = (String) firstValueTmp;

                        // 缓存SSC id，以及找到查询树形列表过滤条件
                        this.getPageCache().put(CK_REFRESHTREE, "false");
                        this.getPageCache().put(CK_AFTERF7REFRESH, "false");
                        this.getPageCache().put(CK_SSCID, sscid);

                        // 第一次进入列表页面时默认刷新树形
                        this.refreshTreeListWithFilter(Long.parseLong(sscid));
                    }
                }
            }
        }
    }

    /**
     * 搜索的时候更新树形过滤条件
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        // 切换sscid的时候，更新树形筛选条件
        Map<String, List<Object>> currentCommonFilter = args.getSearchClickEvent().getCurrentCommonFilter();
        // Nothing to do when no common filter was submitted.
        if (currentCommonFilter == null) {
            return;
        }

        // 找到对应字段索引
        List<Object> field = currentCommonFilter.get("FieldName");
        // sscIndex ends as the position of "sscid.id" in the FieldName list and is used for the
        // same position in the Value list. If no name matches, the loop leaves it at the last
        // position (fields [a, b] give 1). With an empty list it stays -1 and nothing happens.
        int sscIndex = -1;
        for (Object fieldTmp : field) {
            ++sscIndex;

            // 判断当前过滤字段类型是否是sscid
            String fieldName = (String) fieldTmp;
            if (StringUtils.equals(fieldName, "sscid.id")) {
                break;
            }
        }
        if (sscIndex >= 0) {

            // 条件Id值
            List<Object> value = currentCommonFilter.get("Value");
            if (!value.isEmpty()) {
                // Relies on the Value list being aligned with the FieldName list, index for index.
                String sscidStr = (String) value.get(sscIndex);
                if (StringUtils.isNotBlank(sscidStr)) {

                    // 缓存SSC id
                    this.getPageCache().put(CK_SSCID, sscidStr);
                    this.getPageCache().put(CK_REFRESHTREE, "false");
                    this.getPageCache().put(CK_AFTERF7REFRESH, "false");

                    // 更新列表树形过滤结构
                    this.refreshTreeListWithFilter(Long.parseLong(sscidStr));
                }
            }
        }
    }

    /**
     * Any toolbar click clears both flags so that the next bind may refresh the tree again.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        getPageCache().put(CK_REFRESHTREE, "false");
        getPageCache().put(CK_AFTERF7REFRESH, "false");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The copy dialog opens only when the "tblcuscopy" operation itself reports success, and
        // only if the permission check passes.
        if (StringUtils.equals(e.getOperateKey(), "tblcuscopy") && e.getOperationResult().isSuccess()) {

            // 判断复制权限
            boolean hasPermission = this.checkCopyOpinionPermission();
            if (!hasPermission) {
                return;
            }

            // 弹出选择复制目标的窗口
            this.showCopyOpinionForm();
        }
    }

    /**
     * 校验是否有复制的权限
     * <p>
     * 根据列表选中的主组织拿到sscid，校验当前用户的复制权限
     */
    private boolean checkCopyOpinionPermission() {

        // 取得当前选择的sscid
        IListView listView = (IListView) getView();
        // Only the first selected main organization id is checked, and it is used as the sscid for
        // the permission lookup.
        List<Long> sscIds = listView.getSelectedMainOrgIds();
        Long sscId = sscIds.get(0);

        // 当前用户和应用
        Long userId = RequestContext.get().getCurrUserId();
        String appId = AppMetadataCache.getAppInfo("ssc").getId();

        // 判断权限
        int isPermission = PermissionServiceHelper.checkPermission(userId, sscId, appId, "task_appropinions", "16G+FIXN+/=D");
        // checkPermission returning 1 means granted. Any other value shows an error notification
        // and yields false.
        boolean permissionResult = (isPermission == 1);
        if (!permissionResult) {
            getView().showErrorNotification(ResManager.loadKDString("\u65e0\u201c\u5e38\u7528\u5ba1\u6279\u610f\u89c1\u201d\u7684\u201c\u590d\u5236\u5230\u76ee\u6807\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                    "ApprovalOpinionListPlugin_0", "ssc-task-formplugin", new Object[0]));
        }
        return permissionResult;
    }

    /**
     * 弹窗选择复制到的目标
     */
    private void showCopyOpinionForm() {
        // Opens the "task_copyopinions" form modally and passes the cached source sscid as the
        // String custom parameter "sscid".
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("task_copyopinions");
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        // 传入当前sscid并设置关闭回调
        parameter.getCustomParams().put("sscid", getPageCache().get(CK_SSCID));
        // Routes the form's return data back to closedCallBack under CBK_AFTERCOPY.
        CloseCallBack callBack = new CloseCallBack(this, CBK_AFTERCOPY);
        parameter.setCloseCallBack(callBack);
        getView().showForm(parameter);
    }

    /**
     * 表单关闭返回事件处理
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String backId = event.getActionId();
        if (StringUtils.equals(CBK_AFTERCOPY, backId)) {

            // 回写设置的目标sscid和是否确定复制
            Object rtnValue = event.getReturnData();
            // Expects a Map holding a Boolean "certainCopy" and a Long "sscid". Any other shape, a
            // false flag or a non-Long id results in no copy.
            if (rtnValue instanceof Map) {
                Map<String, Object> keyInfo = (Map<String, Object>) rtnValue;

                // 判断是否是确定复制到目标，如果不是则忽略
                Object certainCopy = keyInfo.get("certainCopy");
                if (certainCopy instanceof Boolean) {
                    Boolean isCertainCopy = (Boolean) certainCopy;
                    if (isCertainCopy) {
                        // 复制常用审批意见数据到目标
                        Object sscidTmp = keyInfo.get("sscid");
                        if (sscidTmp instanceof Long) {
                            Long targetSscid = (Long) sscidTmp;
                            // The source is the cached sscid; Long.valueOf throws if nothing is
                            // cached.
                            Long sourSscid = Long.valueOf(getPageCache().get(CK_SSCID));
                            this.copyOpinionFromSourceToTarget(sourSscid, targetSscid);
                        }
                    }
                }
            }
        }
    }

    /**
     * 复制常用审批意见到目标sscId
     * <p>
     * 注意复制数据时，需要重新维护层级关系
     */
    private void copyOpinionFromSourceToTarget(Long sourSscid, Long targetSscid) {

        // 先删除目标sscid中所有的审批意见，然后保存复制过来的数据
        try (TXHandle th = TX.requiresNew()) {

            // Deletion and saving share one new transaction. Any exception marks it for rollback,
            // so the target keeps its previous opinions, the error is logged and no success
            // message is shown.
            try {

                // 删除目标本来数据
                deleteTargetOpinions(targetSscid);

                // 将原始数据拷贝
                saveCopyOpinions(sourSscid, targetSscid);

            } catch (Exception e) {
                th.markRollback();
                log.error("formplugin.ApprovalOpinionListPlugin.copyOpinionFromSourceToTarget\u540c\u6b65\u6570\u636e\u9519\u8bef", e);
                return;
            }

            // 提示同步成功
            getView().showSuccessNotification(ResManager.loadKDString("\u5ba1\u6279\u610f\u89c1\u590d\u5236\u6210\u529f\u3002",
                    "ApprovalOpinionListPlugin_1", "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * 本质上是常用审批意见这个基础资料的复制
     */
    private void saveCopyOpinions(Long sourSscid, Long targetSscid) {

        // 合法性校验
        if (sourSscid == null || targetSscid == null) {
            return ;
        }

        // 查询原始数据
        QFilter[] qFilters = new QFilter[] { new QFilter("sscid", "=", sourSscid) };
        // Builds the select list from every field of the entity plus id and masterid, so the query
        // returns all values needed for copying.
        String selectField = getSelectField("task_appropinions");

        // 拿到层级
        int level = this.getTreeLevel(sourSscid);
        // getTreeLevel returns -1 when the source has no opinions, in which case no rows are
        // copied.
        if (level <= 0) {
            return;
        }

        // 查询所有的数据
        DataSet dataSet = QueryServiceHelper.queryDataSet("SSC_ApprovalOpinions", "task_appropinions", selectField, qFilters, "number");

        // 因为是按number排序，所以可以按照顺序新增
        Map<Integer, Map<Long, Long>> map = new HashMap<>(2);
        // Levels run from 1 to the deepest, so each level's parents are saved before its children.
        // For a deepest level of 3 there are three passes, each over its own copy of the full data
        // set.
        for (int i = 1; i <= level; i++) {
            DataSet dataSetCopy = dataSet.copy();

            // 逐层处理
            this.saveEachLevelData(dataSetCopy, map, targetSscid, i);
        }
        // Closes only the original data set after all passes.
        dataSet.close();
    }

    /**
     * 查询该sscid的层级数
     */
    private int getTreeLevel(Long sscid) {
        QFilter[] qFilters = new QFilter[] { new QFilter("sscid", "=", sscid) };
        String selectField = "level";

        // 查询层级最深一级
        DynamicObjectCollection levelDyos = QueryServiceHelper.query("task_appropinions", selectField, qFilters, "level desc", 1);

        // 查询到最高层级
        if (levelDyos != null && !levelDyos.isEmpty()) {
            DynamicObject levelDyo = levelDyos.get(0);
            return levelDyo.getInt("level");
        }
        // -1 signals an sscid with no opinions.
        return -1;
    }

    /**
     * 只处理每一层级的数据
     */
    private void saveEachLevelData(DataSet dataSet, Map<Integer, Map<Long, Long>> map, Long targetSscid, int i) {

        // 过滤出对应层级的树形数据，并更新其父级关系
        DataSet levelData = dataSet.filter("level = " + i).orderBy(new String[] { "number" });
        DataSet levelDataCopy = levelData.copy();
        // Level 1 rows are roots, so only sscid is replaced on them.
        if (i == 1) {
            List<DynamicObject> copyData = new ArrayList<>(10);

            // 只修改sscid
            for (Row row : levelData) {

                // 组装一条数据
                DynamicObject newDyo = BusinessDataServiceHelper.newDynamicObject("task_appropinions");

                // 浅拷贝通过遍历row的列名方式
                copyDyoFromRow(row, newDyo);
                // sscid is overwritten after the field copy so the new record belongs to the
                // target.
                newDyo.set("sscid", targetSscid);

                // 添加到数组中
                copyData.add(newDyo);
            }

            // 保存一级数据
            DynamicObject[] newDyos = (DynamicObject[]) SaveServiceHelper.save(copyData.toArray(new DynamicObject[0]));

            // 记住源id和新id的映射
            rememberMapping(levelDataCopy, newDyos, map, i);
        } else {

            // 拿到上一层级的对应关系
            Map<Long, Long> childMap = map.get(i - 1);
            // childMap holds the previous level's source-to-new id pairs.
            List<DynamicObject> copyData = new ArrayList<>(10);

            // 只修改sscid和parent
            for (Row row : levelData) {

                // 组装一条数据
                DynamicObject newDyo = BusinessDataServiceHelper.newDynamicObject("task_appropinions");

                // 浅拷贝通过遍历row的列名方式
                copyDyoFromRow(row, newDyo);
                newDyo.set("sscid", targetSscid);

                // 按源父id找到新父id
                Long parentId = childMap.get(row.getLong("parent"));

                // 设置父意见
                if (parentId != null) {
                    // Rows whose source parent has no entry in the map are not added to the save
                    // list.
                    newDyo.set("parent", parentId);

                    // 添加到数组中
                    copyData.add(newDyo);
                }
            }

            // 保存本层数据
            DynamicObject[] newDyos = (DynamicObject[]) SaveServiceHelper.save(copyData.toArray(new DynamicObject[0]));

            // 记住源id和新id的映射
            rememberMapping(levelDataCopy, newDyos, map, i);
        }
    }

    /**
     * 记住源数据和新数据的一一对应关系
     */
    private void rememberMapping(DataSet levelData, DynamicObject[] newDyos, Map<Integer, Map<Long, Long>> map, int i) {

        // 只记住最近两层的对应关系即可
        if (i > 2) {
            // Saving level i needs only level i-1, so the level two below is dropped. At level 4,
            // for example, level 2 is removed, leaving levels 3 and 4.
            map.remove(i - 2);
        }
        // Pairs the n-th row of the level with the n-th saved object, relying on both being in the
        // same number order.
        int index = 0;

        // 记住所有映射关系，供下一层子节点找父节点
        Map<Long, Long> childMap = new HashMap<>(10);

        // 记录此层参数
        for (Row row : levelData) {
            Long srcId = row.getLong("id");
            // The new record's primary key is read as a Long.
            Long dstId = (Long) newDyos[index].getPkValue();

            // 记住一一对应的关系
            childMap.put(srcId, dstId);

            // 下标自增
            ++index;
        }

        // 记住本层数据
        map.put(i, childMap);
    }

    /**
     * copy保存值
     */
    private void copyDyoFromRow(Row row, DynamicObject newDyo) {
        // Reads the field list again for each row, from the entity metadata cache.
        String selectField = getSelectField("task_appropinions");

        // 浅拷贝属性值
        for (String name : selectField.split(",")) {

            // 主键排除
            if (!StringUtils.equals("id", name)) {
                // Every listed column except "id" is copied onto the new object, parent included.
                // For levels above 1, parent is replaced afterwards with the mapped new id.
                newDyo.set(name, row.get(name));
            }
        }
    }

    /**
     * 拿到实体元数据的所有字段
     */
    private String getSelectField(String entity) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        // getAllFields supplies the field names, so the list follows the entity metadata.
        Map<String, IDataEntityProperty> fields = entityType.getAllFields();

        // 拿到所有字段名，再加上id和masterid
        return String.join(",", fields.keySet()) + ",id,masterid";
    }

    /**
     * 删除指定sscId下的常用审批意见，所有层级
     */
    private void deleteTargetOpinions(Long targetSscid) {
        // A null target deletes nothing.
        if (targetSscid == null) {
            return;
        }
        QFilter[] qFilters = new QFilter[] { new QFilter("sscid", "=", targetSscid) };
        // Removes every opinion of the target sscid at all levels before the copy is saved.
        DeleteServiceHelper.delete("task_appropinions", qFilters);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // 拿到sscid
        String sscidStr = this.getPageCache().get(CK_SSCID);
        // When an sscid is cached, each operation first restricts the tree filter to it.
        if (StringUtils.isNotBlank(sscidStr)) {

            // 设置tree的过滤条件，根据这个过滤条件来搜索常用审批意见
            setTreeFilter(sscidStr);
        }
    }

    /**
     * 树形筛选条件中塞入sscid
     */
    private void setTreeFilter(String sscid) {
        ListView thisView = (ListView) this.getView();
        TreeListView treeView = (TreeListView) thisView.getTreeListView();
        TreeListModel treeModel = (TreeListModel) treeView.getTreeModel();

        // Replaces the model's tree filter with a single condition sscid = cached id, parsed with
        // Long.valueOf.
        List<QFilter> qFilterList = new ArrayList<>(1);

        // 根据ssc来过滤树
        QFilter qFilter = new QFilter("sscid", "=", Long.valueOf(sscid));
        qFilterList.add(qFilter);

        // 设置树形过滤条件
        treeModel.setTreeFilter(qFilterList);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // f7带过来的值，第一次进入页面有样式问题，需要刷新下
        ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
        boolean isLookUp = parameter.isLookUp();
        // In lookup mode the lookup refresh runs only while CK_AFTERF7REFRESH is not "true". The
        // sscid comes from the custom parameter "sscId", and refreshing sets the flag, so later
        // binds skip this branch.
        if (isLookUp && !Boolean.parseBoolean(this.getPageCache().get(CK_AFTERF7REFRESH))) {
            this.getPageCache().put(CK_SSCID, (String) parameter.getCustomParam("sscId"));
            ListFilterParameter filterParameter = parameter.getListFilterParameter();
            if (filterParameter != null) {

                // Takes the value of the first QFilter of the list filter parameter and parses it
                // as a long via its string form.
                Object sscid = filterParameter.getQFilters().get(0).getValue();
                if (sscid != null) {

                    // 刷新树形节点的ui样式
                    this.refreshTreeListAfterF7Select(Long.parseLong(sscid + ""));
                }
            }
        }

        // 是否需要刷新
        String refreshTree = this.getPageCache().get(CK_REFRESHTREE);
        // Boolean.valueOf treats a missing or non-"true" value as false, so an absent flag lets
        // the check below run.
        Boolean isRefresh = Boolean.valueOf(refreshTree);
        if (isRefresh) {
            return;
        }

        // 返回值
        Object rtnValue = this.getView().getReturnData();
        if (rtnValue instanceof String) {
            String rtnStr = (String) rtnValue;
            // A "beforeClose" return value from an edit page triggers a refresh with the cached
            // sscid. That refresh sets CK_REFRESHTREE to "true", so the next bind returns early.
            if (StringUtils.equals(rtnStr, "beforeClose")) {

                // 编辑页关闭后刷新树形列表
                String sscidStr = this.getPageCache().get(CK_SSCID);
                if (StringUtils.isNotBlank(sscidStr)) {

                    // 刷新整个列表
                    this.refreshTreeListAfterSave(Long.parseLong(sscidStr));
                }
            }
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Opening a record by hyperlink clears both flags, so a refresh can happen when the edit
        // page returns.
        getPageCache().put(CK_REFRESHTREE, "false");
        getPageCache().put(CK_AFTERF7REFRESH, "false");
    }

    /**
     * f7选择完毕后，面板样式刷新
     */
    private void refreshTreeListAfterF7Select(long sscId) {
        // The flag is set before the refresh, so the lookup branch of afterBindData is skipped
        // from then on.
        this.getPageCache().put(CK_AFTERF7REFRESH, "true");
        this.refreshTreeListWithFilter(sscId);
    }

    /**
     * 保存后刷新树形列表
     */
    private void refreshTreeListAfterSave(long sscId) {
        // The flag is set before the refresh, so afterBindData returns early on the following bind
        // instead of refreshing again.
        this.getPageCache().put(CK_REFRESHTREE, "true");
        this.refreshTreeListWithFilter(sscId);
    }

    /**
     * 刷新tree列表
     */
    private void refreshTreeListWithFilter(long sscId) {

        // 重新刷新整个树形列表
        ListView thisView = (ListView) this.getView();
        TreeListView treeView = (TreeListView) thisView.getTreeListView();
        TreeListModel treeModel = (TreeListModel) treeView.getTreeModel();

        // 拿到根节点
        TreeNode root = treeModel.getRoot();

        // 刷新tree列表
        treeModel.refreshNode(root.getId());
        this.treeListView.refreshTreeNode(root.getId(), false);
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);

        String sscIdString = getPageCache().get(CK_SSCID);
        // 按当前sscid重置树形过滤条件
        TreeListModel treeModel = (TreeListModel) this.getTreeListView().getTreeModel();
        List<QFilter> treeFilter = treeModel.getTreeFilter();
        // The filter list is cleared in place, so an empty cached sscid leaves the tree
        // unfiltered.
        treeFilter.clear();

        if (StringUtils.isNotEmpty(sscIdString)) {
            Long sscId = Long.valueOf(sscIdString);

            // Adds a single condition sscid = cached id to the cleared list, so the refreshed
            // nodes follow the current sscid.
            QFilter qFilter = new QFilter("sscid", "=", sscId);
            treeModel.getTreeFilter().add(qFilter);
        }
    }

}
