/*
 * Runs the task administration list. From the pool type held in the page cache, it chooses whether
 * the grid shows task_task or task_taskhistory, then adjusts columns, common filters and toolbar
 * buttons to match that pool. It also turns toolbar clicks into task actions, each checked for
 * permission. The page cache carries state between callbacks: pooltype, sscid, identity and
 * usergroupid, plus keys that are used once, such as expire, qfilter and isSchemeFilter.
 * afterCreateNewData seeds that cache, filterContainerSearchClick updates it, and setFilter turns
 * it into query filters. Dialogs opened by actions report back through closedCallBack or
 * confirmCallBack, keyed by action id.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSON;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MergeListColumn;
import kd.bos.list.ViewCommonUtil;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowSortEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.AuditStateEnum;
import kd.ssc.enums.TaskApprovePageInvokerEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.Expirestate;
import kd.ssc.task.common.ListColumnDisplay;
import kd.ssc.task.common.SwitchBillListEntryEntity;
import kd.ssc.task.common.TaskApprevalPluginUtil;
import kd.ssc.task.common.TaskApprevalUtil;
import kd.ssc.task.common.TaskTypeUtil;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.delete.util.DeleteTaskUtil;
import kd.ssc.task.factory.TaskCommonFilterFactory;
import kd.ssc.task.formplugin.pojo.TaskStateChangeResult;
import kd.ssc.task.formplugin.util.PendingSelectorUtil;
import kd.ssc.task.formplugin.util.SscUtil;
import kd.ssc.task.formplugin.util.UserGroupUtil;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.ssc.task.formplugin.util.VoucherUtil;
import kd.ssc.task.helper.MutexCacheHelper;
import kd.ssc.task.helper.TaskQueryServiceHelper;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;
import kd.ssc.task.util.DateUtil;
import kd.ssc.task.util.TaskWorkFlowUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @description 任务管理列表界面插件
 */
public class TaskAdministrateListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {
    /**
     * Entity the grid should show. The custom-filter branch of filterContainerSearchClick
     * overwrites it with task_taskhistory for the complete pool and task_task for every other
     * recognised pool, then passes it to swichGridBillFormID.
     */
    private String billFormId = "task_task";
    /**
     * Shared logger, used for voucher-column diagnostics, failed image-queue saves, per-task
     * approval errors and failed state-change saves.
     */
    private final static Log log = LogFactory.getLog(TaskAdministrateListPlugin.class);
    private QFilter qFilter = null;
    /**
     * Common filter columns captured in filterContainerInit. Later code casts every element to
     * CommonFilterColumn, and rmvFilterByPooltype prunes this same list in place, so what it
     * removes stays removed for later rebuilds.
     */
    private List<FilterColumn> listFilterColumns = new ArrayList<>();
    /**
     * Fast-filter columns captured in filterContainerInit. They are handed to
     * SwitchBillListEntryEntity when the grid switches entity, after unwanted person and entry
     * fields have been removed.
     */
    private List<FilterColumn> fastFilterColumn = new ArrayList<>();
    /**
     * Scheme-filter columns captured in filterContainerInit, pruned of date, department, amount,
     * expense item and supplier fields before being passed on in swichGridBillFormID.
     */
    private List<FilterColumn> schemeFilterColumns = new ArrayList<>(16);
    /**
     * Columns rebuilt by setMetaData each time the grid switches entity. setColumnVisable adjusts
     * their visibility, and beforeCreateListColumns hands them to the platform, so setMetaData
     * must run before either of those uses.
     */
    private List<IListColumn> listColumns = new ArrayList<>();
    /**
     * Set true in afterCreateNewData and cleared on the first filterContainerInit, so that first
     * initialisation is the only one that calls reBuildCommonFilter from there.
     */
    private boolean isFirstInitialForCommonFilter = false;
    /**
     * Page-cache key set to "true" only when the list is opened by the business index page.
     * setFilter resets it to "false" at its end, so setTimeFilterColsByPoolType sees "true" only
     * until the first query has been built.
     */
    private static String IS_FIRSTTIME_FROM_INDEX = "is_firsttime_from_index";
    /**
     * True only when at least one task type is chosen in the custom filter and every chosen type
     * is a quality-check type. setColumnVisable then hides the first-receive and first-wait-time
     * columns.
     */
    private boolean allIsQuality = false;
    /**
     * 自定义查询参数
     */
    private List<Map<String, List<Object>>> customlist = null;
    // 权限标识
    private static Map<String, String> permissionMap = new HashMap<>(32);
    /**
     * Page-cache key holding the JSON of the selected tasks' info while the priority picker is
     * open. closedCallBack reads it back for task_modifypriority, or removes it when the picker
     * closes without a choice.
     */
    private static final String SELECTED_TASK_INFO = "selectedTaskInfo";

    static {
        // 删除任务
        permissionMap.put("admin_delete", "4715e1f1000000ac");
        // 状态跟踪
        permissionMap.put("admin_statetracker", "18Z2TYQ4GNJH");
        // 引出
        permissionMap.put("admin_exportexcel", "4730fc9f000004ae");
        // 分配查询
        permissionMap.put("admin_disrulequery", "16G+KEKP9Z59");
        // 轻分析
        permissionMap.put("admin_qingviewlist", "16G+83U7CY=/");
        // 流程图
        permissionMap.put("admin_viewflowchart", "0K6+MBJ9Z+KL");
        // 打回
        permissionMap.put("admin_repulse", "4730fc9f000000ae");
        // 暂挂
        permissionMap.put("admin_pause", "18Z1U27R59D+");
        // 取消暂挂
        permissionMap.put("admin_cancelpause", "18Z1VTWRE65W");
        // 修改优先级
        permissionMap.put("admin_modifypriority", "18Z1RNEVY8S7");
        // 分配人员
        permissionMap.put("admin_assigntask", "80513208000000ac");
        // 重分配
        permissionMap.put("admin_redistribution", "16G+3Q55J2QA");
        // 回收
        permissionMap.put("admin_back", "13MFT2DDRWN4");
        // 取消回收
        permissionMap.put("admin_cancleback", "18Z2R=C/O/E4");
        // 影像
        permissionMap.put("admin_viewphoto", "/KT4ZAX6VRY0");
        // 维护
        permissionMap.put("maintenance", "1CLRU1H+I/LX");
        // 发票识别
        permissionMap.put("identifyinginvoice", "1CLRVKE4QU6T");
        // 删除互斥缓存
        permissionMap.put("removemutexcache", "33TFCV8SOCQC");
        //查看凭证
        permissionMap.put("admin_checkvoucher", "2DOB9V58MPL=");
        //重算剩余时间
        permissionMap.put("recalctime", "3KWKS8IM8/S9");
    }

    /**
     * Attaches a sort listener to billlistap so that sorting by task level name sorts by the
     * level's priority field instead.
     */
    @Override
    public void registerListener(EventObject e) {
        // 排序逻辑：按任务级别名称排序时改为按优先级排序
        BillList billList = getControl("billlistap");
        // Runs on each header sort. It rewrites the list's sort string in place before the
        // platform queries, so only the rewritten order reaches the database.
        billList.addListRowSortListeners(new Consumer<ListRowSortEvent>() {
            @Override
            public void accept(ListRowSortEvent e) {
                // The direction is inverted in the rewrite. For example, "tasklevelid.name desc,
                // billno asc" becomes "tasklevelid.priority asc, billno asc", and a name asc sort
                // becomes priority desc.
                String sortInfo = billList.getEntryState().getSortInfo();
                // With no sort string there is nothing to rewrite, and the default order stands.
                if (StringUtils.isNotEmpty(sortInfo)) {
                    if (sortInfo.contains("tasklevelid.name desc")) {
                        String newSortInfo =
                            sortInfo.replaceAll("tasklevelid.name desc", "tasklevelid.priority asc");
                        billList.getEntryState().setSortInfo(newSortInfo);
                    } else if (sortInfo.contains("tasklevelid.name asc")) {
                        String newSortInfo =
                            sortInfo.replaceAll("tasklevelid.name asc", "tasklevelid.priority desc");
                        billList.getEntryState().setSortInfo(newSortInfo);
                    }
                }
            }
        });
    }

    /**
     * 过滤条件展开事件
     *
     * @param args 事件参数
     */
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        // Turns off the new flat filter layout whenever the filter container asks whether to lay
        // out flat.
        args.setNewFilter(false);
    }

    /**
     * 从首页列表传过来的
     */
    private void filterTaskDataFromHeadPage() {
        // Copies the caller's custom parameters into the page cache. Called once from
        // afterCreateNewData, after identifyCurrentUser.
        BillList list = this.getControl("billlistap");
        // 获取传递过来的各个参数
        String sources = getCustomParamaterValue("sources");
        String sscid = getCustomParamaterValue("sscid");
        String poolType = getCustomParamaterValue("pooltype");
        String expire = getCustomParamaterValue("expire");
        String qfilter = getCustomParamaterValue("qfilter");

        // Every key gathered here is written to the page cache in one put at the end, after the
        // toolbar has been set for the chosen pool.
        Map<String, String> cacheMap = new HashMap<>(5);
        // A shared center passed by the caller is cached as sscid. isfirstSetSSC is cached as
        // "false" alongside it.
        if (StringUtils.isNotEmpty(sscid)) {
            cacheMap.put("sscid", sscid);
            cacheMap.put("isfirstSetSSC", "false");
        }
        // A missing pooltype parameter falls back to the to-be-distributed pool, so setButtonState
        // and the cache never receive an empty pool.
        if (StringUtils.isEmpty(poolType)) {
            // 无此参数时默认待分配
            poolType = TaskPoolTypeEnum.TO_BE_DIS.getValue();
        }
        cacheMap.put("pooltype", poolType);
        // expire and qfilter are cached only when given. getTaskSalesIndexFilter consumes each
        // once and removes it.
        if (StringUtils.isNotEmpty(expire)) {
            cacheMap.put("expire", expire);
        }
        if (StringUtils.isNotEmpty(qfilter)) {
            cacheMap.put("qfilter", qfilter);
        }
        // When the opener is the business index page plugin, the user group is cached and the
        // first-time flag is raised for setTimeFilterColsByPoolType.
        if ("TaskBusinessManageIndexPlugin".equals(sources)) {
            cacheMap.put("usergroupid", getCustomParamaterValue("usergroupid"));
            this.addFilterForHeadPage();
            cacheMap.put(IS_FIRSTTIME_FROM_INDEX, "true");
        } else {
            // Any other opener gets a list filter parameter with a null filter, and the first-time
            // flag is "false".
            FilterParameter filter = new FilterParameter();
            filter.setFilter(null);
            list.setFilterParameter(filter);
            cacheMap.put(IS_FIRSTTIME_FROM_INDEX, "false");
        }
        // 设置按钮的显示或隐藏
        setButtonState(poolType);
        // 缓存参数
        this.getPageCache().put(cacheMap);
    }

    /**
     * 按照池类型重新设置列的显示
     */
    private void rebuildGridColumn(String pooltype) {
        // 这里根据池类型去隐藏某些字段
        setColumnVisable(listColumns, pooltype);
    }

    /**
     * 设置单据体字段的显示还是隐藏（根据待分配、办理中、办结分别处理）
     */
    private void setColumnVisable(List<IListColumn> listColumns, String pooltype) {
        // A null list, returned for pools such as "-1", means no plain column is hidden for the
        // pool, so each is shown unless the quality-check or voucher rules below apply.
        List<String> needHideFields = getHideFields(pooltype);
        // 凭证字段集合
        List<String> voucherFields = Arrays.asList("voucherno", "voucherstat", "isgenvoucher");
        for (IListColumn iListColumn : listColumns) {
            // Merge columns are checked item by item, but visibility is set on the enclosing merge
            // column. A hidden person item therefore hides the whole merged group.
            if (iListColumn instanceof MergeListColumn) {
                List<Control> listColumnsMerges = ((MergeListColumn)iListColumn).getItems();
                for (Control listMergeColumn : listColumnsMerges) {
                    IListColumn listColumn = (IListColumn)listMergeColumn;
                    String key = listColumn.getListFieldKey();
                    // The handler column is hidden in the to-be-distributed and to-upload-image
                    // pools and shown in the others. For example, pooltype equal to TO_BE_DIS
                    // hides it.
                    if ("personid.name".equals(key)) {
                        if (TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(pooltype)
                            || TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue().equals(pooltype)) {
                            iListColumn.setVisible(ListColumnDisplay.hide.getValue());
                        } else {
                            iListColumn.setVisible(ListColumnDisplay.show.getValue());
                        }
                    }

                    // The original-person and reform-person items hide their merge column whatever
                    // the pool is.
                    if ("orignalperson.name".equalsIgnoreCase(key)) {
                        iListColumn.setVisible(ListColumnDisplay.hide.getValue());
                    } else if ("reformperson.name".equalsIgnoreCase(key)) {
                        iListColumn.setVisible(ListColumnDisplay.hide.getValue());
                    }
                }
            } else if (iListColumn instanceof DynamicTextListColumn) {
                // The dynamic scheme-name text column is hidden in every pool.
                DynamicTextListColumn textListColumn = (DynamicTextListColumn)iListColumn;
                if (textListColumn.getKey().equals("schemename")) {
                    // 隐藏方案
                    textListColumn.setVisible(ListColumnDisplay.hide.getValue());
                }
            } else {
                IListColumn listcolumn = iListColumn;
                String key = listcolumn.getListFieldKey();
                // Order of precedence: the pool hide list wins, then the quality-check rule, and
                // otherwise the column is shown. In the processing pool, for example, completetime
                // is hidden and receivetime is shown.
                if (null != needHideFields && needHideFields.contains(key)) {
                    listcolumn.setVisible(ListColumnDisplay.hide.getValue());
                } else if (allIsQuality && ("firstreceivetime".equals(key) || "firstcostwaittime".equals(key))) {
                    listcolumn.setVisible(ListColumnDisplay.hide.getValue());
                } else {
                    listcolumn.setVisible(ListColumnDisplay.show.getValue());
                }
                // The subject column is made a hyperlink; billListHyperLinkClick handles clicks on
                // it.
                if ("subject".equals(key)) {
                    listcolumn.setHyperlink(true);
                }
                if (voucherFields.contains(key)) {
                    log.info("上下文组织信息:" + RequestContext.get().getOrgId());
                    // A true result from VoucherUtil.businessType for the request's organisation
                    // hides voucher number, voucher state and generated-voucher flag.
                    boolean hide = VoucherUtil.businessType(RequestContext.get().getOrgId());
                    if (hide) {
                        listcolumn.setVisible(ListColumnDisplay.hide.getValue());
                    } else {
                        listcolumn.setVisible(ListColumnDisplay.show.getValue());
                    }
                }
            }
        }
    }

    /**
     * 根据池类型获取需要隐藏的列
     */
    private List<String> getHideFields(String pooltype) {
        // Maps a pool type to the plain column keys it hides. Pool types not matched by any
        // branch, such as "-1" for all pools, return null.
        List<String> needHideFields = null;
        // 待扫描
        if (TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue().equals(pooltype)) {
            needHideFields = Arrays.asList("apprevalmessage", "innermsg", "vouchernumber", "predictdistime", "resttime",
                "expirestate", "receivetime", "completetime", "unpassreasondesc", "qualitysamplelibrary.number",
                "qualitystate", "pooltype", "qualitysamplelibrary.checkscheme.name", "billtype.name",
                "qualitychecktime", "qualityresult", "autoprocessforcheck", "tasklevelid.priority",
                "firstcostwaittime", "costwaittime");
        }
        // 待分配
        else if (TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(pooltype)) {
            needHideFields =
                Arrays.asList("apprevalmessage", "innermsg", "vouchernumber", "resttime", "expirestate", "receivetime",
                    "completetime", "unpassreasondesc", "qualitysamplelibrary.number", "qualitystate", "pooltype",
                    "qualitysamplelibrary.checkscheme.name", "billtype.name", "qualitychecktime", "qualityresult",
                    "autoprocessforcheck", "tasklevelid.priority", "firstcostwaittime", "costwaittime");
        } else if (null == pooltype || "null".equals(pooltype) || TaskPoolTypeEnum.PROCESSING.getValue().equals(pooltype)) {
            needHideFields = Arrays.asList("completetime", "predictdistime", "taskcreatetime", "unpassreasondesc",
                "qualitysamplelibrary.number", "qualitystate", "pooltype", "qualitysamplelibrary.checkscheme.name",
                "billtype.name", "qualitychecktime", "qualityresult", "autoprocessforcheck", "tasklevelid.priority",
                "firstcostwaittime", "costwaittime");
        } else if (TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)) {
            // 办结
            needHideFields =
                Arrays.asList("resttime", "taskcreatetime", "qualitysamplelibrary.number", "qualitystate", "pooltype",
                    "qualitysamplelibrary.checkscheme.name", "billtype.name", "qualitychecktime", "qualityresult",
                    "autoprocessforcheck", "tasklevelid.priority");
        }
        return needHideFields;
    }

    /**
     * Builds the task query filters from the page cache each time the list loads.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 判断用户权限
        String isRight = this.getPageCache().get("isright");
        // Once "isright" is cached, only the platform's filters from super.setFilter apply, and
        // none of the task filters below are added.
        if (isRight != null) {
            return;
        }
        // 屏蔽作废的任务
        QFilter statusCancer =
            new QFilter("state", "!=", String.valueOf(TaskStateEnum.CANCEL.getValue()));
        // The index filter and the not-cancelled filter are added together as one entry.
        QFilter indexFilter = getTaskSalesIndexFilter();
        e.getQFilters().add(indexFilter.and(statusCancer));
        // A scheme search sets isSchemeFilter. The cached pool is then added once as an equality
        // filter and the flag is cleared, so the next load without a scheme search skips it.
        if ("true".equals(getPageCacheByKey("isSchemeFilter"))) {
            String pooltype = getPageCachePooltype();
            if (StringUtils.isNotEmpty(pooltype)) {
                QFilter pTypeFilter = new QFilter("pooltype", "=", pooltype);
                e.getQFilters().add(pTypeFilter);
            }
            this.setPageCache("isSchemeFilter", "false");
        }

        // 池类型过滤值为1时，同时包含办结池
        List<QFilter> qFilters = e.getQFilters();
        // Only the first pooltype filter is examined, because of the break. If its value, or first
        // list value, is "1", it is replaced in the list by itself ORed with pooltype equal to the
        // complete pool.
        for (int i = 0; i < qFilters.size(); i++) {
            QFilter tempFil = qFilters.get(i);
            String filterItemName = tempFil.getProperty();
            if ("pooltype".equals(filterItemName)) {
                Object objValue = tempFil.getValue();
                String filValue = "";
                if (objValue instanceof ArrayList) {
                    if (((ArrayList<?>)objValue).size() > 0) {
                        filValue = ((ArrayList<?>)objValue).get(0).toString();
                    }
                } else if (objValue instanceof String) {
                    filValue = (String)objValue;
                }
                if ("1".equals(filValue)) {
                    QFilter newFilter = tempFil.or(new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue()));
                    qFilters.set(i, newFilter);
                }
                break;
            }
        }
        // 管理员页面排除那些业务组不是自己负责的任务
        String pageCacheByKey = getPageCacheByKey("identity");
        // Any identity other than "sysadmin" restricts rows to tasks that have a user group and
        // whose group is among those UserGroupUtil.getManageGroup returns for the cached center
        // and current user.
        if (!"sysadmin".equals(pageCacheByKey)) {
            // 排除无业务组的任务
            QFilter leaderGroupFilter = new QFilter("usergroup", "!=", 0L);
            String sscId = getPageCacheByKey("sscid");

            String currUserId = String.valueOf(RequestContext.get().getCurrUserId());
            Set<Long> manageGroupSet = UserGroupUtil.getManageGroup(sscId, currUserId);

            // 排除不在业务组授权范围内的任务
            QFilter leaderGroupFilter2 = new QFilter("usergroup", "in", manageGroupSet);

            qFilters.add(leaderGroupFilter);
            qFilters.add(leaderGroupFilter2);
        }
        // Clears the first-time flag set by filterTaskDataFromHeadPage, so the index-page defaults
        // apply only to the first query.
        getPageCache().put(IS_FIRSTTIME_FROM_INDEX, "false");
    }

    /**
     * Builds the base filter: expire state not equal to Expirestate.yy, narrowed by the caller's
     * fromwhere parameter and by the one-shot expire and qfilter cache keys.
     */
    private QFilter getTaskSalesIndexFilter() {
        Map<String, Object> paramMap = getCustomParams();
        QFilter taskSalesIndexSalesQfilter = new QFilter("expirestate", "<>", Expirestate.yy.getValue());
        Object fromwhere = paramMap.get("fromwhere");
        // Without a fromwhere parameter, quality-check tasks, meaning those with a non-zero sample
        // library, are left out.
        if (fromwhere == null) {
            // 排除质检任务
            QFilter nuQualityCheckTask = new QFilter("qualitysamplelibrary", "=", 0);
            taskSalesIndexSalesQfilter.and(nuQualityCheckTask);
        }
        IPageCache pageCache = this.getPageCache();
        // expire equal to "2" keeps only expired tasks. The key is removed right after, so a
        // refresh falls back to all expire states except yy.
        if ("2".equals(pageCache.get("expire"))) {
            // 已过期
            QFilter outDateFilter = new QFilter("expirestate", "=", Expirestate.Yes.getValue());
            taskSalesIndexSalesQfilter.and(outDateFilter);
            pageCache.remove("expire");
        }
        // qfilter holds a serialized QFilter from the opener. It is deserialized, ANDed in and
        // removed, so it also applies to one query only.
        String customFilter = pageCache.get("qfilter");
        if(StringUtils.isNotEmpty(customFilter)){
            taskSalesIndexSalesQfilter.and(QFilter.fromSerializedString(customFilter));
            pageCache.remove("qfilter");
        }
        return taskSalesIndexSalesQfilter;
    }

    /**
     * 设置单据元数据
     *
     * @param billFormId 单据标识
     */
    private void setMetaData(String billFormId) {
        // Reloads grid metadata for the given entity, so that columns and entity id match the
        // table being shown.
        BillList billList = this.getControl("billlistap");
        Map<String, Object> meta = FormMetadataCache.getListMeta(billFormId);
        // Without cached list metadata for the entity, the grid keeps its current items, and
        // columns are still rebuilt from them below.
        if (meta != null && meta.containsKey(BillList.class.getSimpleName())) {
            String strBillList = (String)meta.get(BillList.class.getSimpleName());
            BillList list = (BillList)ControlTypes.fromJsonString(strBillList);
            billList.setPageRow(list.getPageRow());
            billList.setEntityId(list.getEntityId());
            billList.getItems().clear();
            billList.getItems().addAll(list.getItems());
            // The user's saved "task-admin" page size, stored by beforeCreateListColumns,
            // overrides the page size from metadata.
            ListUserConfig userConfig = ListUserConfig.retrieve("task-admin");
            if (userConfig != null) {
                billList.setPageRow(userConfig.getPageRows());
            }
        }
        // listColumns is replaced here. Code that captured the old list before this call holds
        // columns that are no longer in the grid.
        BeforeCreateListColumnsArgs beforeCreateListColumnsArgs = ViewCommonUtil.createBeforeCreateListColumnArgs(billList);
        billList.setBeforeCreateListColumnsArgs(beforeCreateListColumnsArgs);
        listColumns = beforeCreateListColumnsArgs.getListColumns();
    }

    /**
     * Narrows F7 pickers in the filter panel to the cached shared center. When no sscid is cached,
     * no extra filter is added.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String userId = RequestContext.get().getUserId();
        String name = args.getFieldName();
        List<QFilter> qfilters = args.getQfilters();
        String sscIDStr = this.getPageCacheByKey("sscid");
        if (StringUtils.isNotEmpty(sscIDStr)) {
            // Each field is filtered by the shared-center column of its own base data: ssccenter
            // for bill type, orgfield for task type, and createorg for user group.
            if ("billtype.id".equals(name)) {
                qfilters.add(new QFilter("ssccenter", "=", Long.valueOf(sscIDStr)));
            } else if ("tasktypeid.id".equals(name)) {
                qfilters.add(new QFilter("orgfield", "=", Long.valueOf(sscIDStr)));
            } else if ("sscid.name".equals(name)) {
                // The shared-center picker is limited to the ids in the cached schemeFilter JSON
                // list. An empty or missing list adds no restriction.
                String schemeFilter = getPageCache().get("schemeFilter");
                ArrayList<String> sscIdList = (ArrayList<String>) SerializationUtils.fromJsonStringToList(schemeFilter, String.class);
                if (!CollectionUtils.isEmpty(sscIdList)) {
                    HashSet<Long> sscIdLong = new HashSet<>(16);
                    sscIdList.stream().forEach(item -> sscIdLong.add(Long.valueOf(item)));
                    qfilters.add(new QFilter("id", "in", sscIdLong));
                }
            } else if ("usergroup.id".equals(name)) {
                qfilters.add(new QFilter("createorg", "=", Long.valueOf(sscIDStr)));
                // 开通 组长机制 才过滤 业务组
                boolean isOpenTeamLeader = TeamLeaderApi.isOpenTeamleader(sscIDStr);
                // 超级管理员，共享业务管理员 任务管理页面看不用过滤
                boolean isSuperUserOrSSCAdmin = isSuperUserOrSSCAdmin(sscIDStr, Long.valueOf(userId));
                // With the team leader mechanism on, users who are neither super users nor
                // shared-center admins see only the groups they lead. When they lead none, id = -1
                // is added so the picker matches no rows.
                if (isOpenTeamLeader && (!isSuperUserOrSSCAdmin)){
                    List<Long> groupIds = queryAuthorizedUserGroupIds(Long.valueOf(sscIDStr), Long.valueOf(userId));
                    if (!CollectionUtils.isEmpty(groupIds)){
                        qfilters.add(new QFilter("id", "in", groupIds));
                    } else{
                        qfilters.add(new QFilter("id", "=", -1));
                    }
                }
            } else if ("usergroup.name".equals(name)) {
                // 过滤业务组名称
                List<Long> gids = new ArrayList<>(16);
                // Group names are resolved through the centers chosen in the sscid.name filter.
                // Each named organisation contributes its groups from queryAuthorizedUserGroupIds,
                // and when none are found the filter is id in an empty list.
                List<Object> sscNames = this.getControlFilters().getFilter("sscid.name");
                QFilter nameFilter = new QFilter("name", "in", sscNames);
                DynamicObjectCollection ids = QueryServiceHelper.query("bos_org",  "id", new QFilter[] {nameFilter});
                if (!CollectionUtils.isEmpty(ids)){
                    for (DynamicObject obj: ids) {
                        Long sid = obj.getLong("id");
                        List<Long> groupIds = queryAuthorizedUserGroupIds(sid, Long.valueOf(userId));
                        if (!CollectionUtils.isEmpty(groupIds)){
                            gids.addAll(groupIds);
                        }
                    }
                }
                qfilters.add(new QFilter("id", "in", gids));
            }
        }
    }

    /**
     * 判断是否为超级管理员或共享管理员
     *
     * @param sscId  共享中心id
     * @param uerId 用户id
     * @return true超级管理员或共享管理员，false均不是
     */
    private boolean isSuperUserOrSSCAdmin(String sscId, Long uerId){
        // A super user short-circuits to true. Otherwise the result is whether the user holds the
        // role number given in the admin role check for this center.
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(uerId);
        if (isSuperUser){
            // 超级用户
            return true;
        }
        // 共享业务管理员
        boolean isSSCAdmin = TeamLeaderApi.isAdminRole(sscId,uerId,"HXLFBW8ZGNH");
        if(isSSCAdmin){
            return true;
        }
        return false;
    }

    /**
     * 查询用户在共享中心下，有权限的业务组id
     *
     * @param sscId  共享中心id
     * @param userId 用户id
     * @return 业务组id
     */
    private List<Long> queryAuthorizedUserGroupIds(Long sscId, Long userId) {
        // A null center or user returns an immutable empty list, so callers must not add to it.
        if (sscId == null || userId == null) {
            return Collections.emptyList();
        }
        // 共享中心下的业务组
        QFilter filter = new QFilter("createorg", "=", sscId);
        // With the team leader mechanism off, every group created under the center is returned.
        // With it on, only groups whose entry rows list this user with teamleader '1' are
        // returned.
        if (TeamLeaderApi.isOpenTeamleader(String.valueOf(sscId))){
            // 有权限的业务组ID
            filter.and("entryentity.userfield", "=", userId);
            filter.and("entryentity.teamleader", "=", '1');
        }
        List<Long> groupIds = new ArrayList<>(16);
        DynamicObjectCollection groupClct = QueryServiceHelper.query("task_usergroup", "id", new QFilter[] {filter});
        if (!CollectionUtils.isEmpty(groupClct)){
            groupIds.addAll(groupClct.stream().map(g -> g.getLong("id")).collect(Collectors.toList()));
        }
        return groupIds;
    }

    /**
     * Handles a search from the filter panel. Common-filter, scheme and fast searches take
     * separate branches, and the shared tail then updates the toolbar, cache, filters and time
     * defaults.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        List<Map<String, List<Object>>> fastlist = map.get("fastfilter");
        Map<String, String> cacheMap = new HashMap<>(4);
        // 共享中心或业务组变化时需清空相关字段
        boolean isRequiredClear = false;
        boolean isRequiredClearGroup = false;
        boolean isRequiredClearState = false;
        // 是否将完成时间设置为本月
        boolean selectCurMonthOnSearchClick = false;
        // Common-filter search. getCurrentCommonFilter names the field the user just changed, and
        // its first FieldName decides which flags are raised.
        if (customlist != null) {
            Map<String, List<Object>> curFilterField = args.getCurrentCommonFilter();
            if (curFilterField != null) {
                List<Object> curFieldNames = curFilterField.get("FieldName");
                if ("sscid.id".equals(curFieldNames.get(0)) || "usergroup.id".equals(curFieldNames.get(0))) {
                    isRequiredClear = true;
                    if("sscid.id".equals(curFieldNames.get(0))){
                        isRequiredClearGroup=true;
                        //切换了共享中心，重新判断凭证按钮是否显示
                        this.hideVoucherBtn();
                    }
                }else if("pooltype".equals(curFieldNames.get(0))){
                    isRequiredClearState=true;
                    // Switching the pool to complete later sets the completion-time filter to this
                    // month, after reBuildCommonFilter has renamed the time fields.
                    if (TaskPoolTypeEnum.COMPLETE.getValue().equals(curFilterField.get("Value").get(0))){
                        selectCurMonthOnSearchClick = true;
                    }
                }
            }
            String pooltype = getPageCachePooltype();
            // An empty common-filter list returns before the cache, toolbar or filters are
            // touched.
            if (customlist.size() == 0) {
                return;
            }
            for (Map<String, List<Object>> customMap : customlist) {
                List<Object> listValue = customMap.get("Value");
                List<Object> listFieldName = customMap.get("FieldName");
                String fieldName = (String)listFieldName.get(0);
                // 检查任务池
                if ("pooltype".equals(fieldName)) {
                    // Maps the chosen pool to the entity. For example, the complete pool's value
                    // gives task_taskhistory, and "" (all pools) gives pool "-1" with task_task.
                    // Any other value keeps the previously cached pool and entity.
                    String key = listValue.get(0).toString();
                    if (TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(key)) {
                        pooltype = TaskPoolTypeEnum.TO_BE_DIS.getValue();
                        billFormId = "task_task";
                    } else if (TaskPoolTypeEnum.PROCESSING.getValue().equals(key)) {
                        pooltype = TaskPoolTypeEnum.PROCESSING.getValue();
                        billFormId = "task_task";
                    } else if (TaskPoolTypeEnum.COMPLETE.getValue().equals(key)) {
                        pooltype = TaskPoolTypeEnum.COMPLETE.getValue();
                        billFormId = "task_taskhistory";
                    } else if (TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue().equals(key)) {
                        pooltype = TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue();
                        billFormId = "task_task";
                    } else if ("".equals(key)) {
                        // 全部
                        pooltype = "-1";
                        billFormId = "task_task";
                    }
                    cacheMap.put("pooltype", pooltype);
                    // 检查共享中心
                } else if ("sscid.id".equals(fieldName)) {
                    if (!CollectionUtils.isEmpty(listValue)) {
                        String key = (String)listValue.get(0);
                        cacheMap.put("sscid", key);
                    }
                    // 若共享中心发生变化，则原选中的[业务类型]，[单据类型]，[组织]置空
                } else if (isRequiredClear && ("tasktypeid.id".equals(fieldName) || "billtype.id".equals(fieldName)
                    || "orgid.id".equals(fieldName))) {
                    // Clearing listValue in place empties the user's task type, bill type and
                    // organisation choices in the search being run, because they belong to the
                    // previous center or group.
                    listValue.clear();
                } else if (isRequiredClearState && "state".equals(fieldName)) {
                    //若池类型发生变化，则清空任务状态
                    listValue.clear();
                } else if("usergroup.id".equals(fieldName)){
                    // A center change stores an empty user group, which setUserGroupDefault then
                    // fills. Otherwise the first chosen group is cached.
                    if (isRequiredClearGroup){
                        // 共享中心发生变化，设置存储业务组id为空字符串
                        cacheMap.put("usergroupid", "");
                    }else if (!CollectionUtils.isEmpty(listValue)) {
                        // 查询条件选择了业务组
                        String key = (String)listValue.get(0);
                        cacheMap.put("usergroupid", key);
                    }
                }
                // 判断所选业务类型是否全部为质检任务类型
                if ("tasktypeid.id".equals(fieldName)) {
                    // Only non-empty string ids count. No task type chosen gives false, so the
                    // first-receive columns are shown again.
                    List<String> collect = listValue.stream().filter(p -> p instanceof String).map(Object::toString).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
                    allIsQuality = !collect.isEmpty() && collect.stream().allMatch(TaskTypeUtil::isQualityCheckTaskType);
                }
            }
            // 设置gridCard以及entryEntity的信息
            swichGridBillFormID(billFormId, pooltype);
        } else if (schemelist != null) {
            if (schemelist.size() == 0) {
                return;
            }
            // Scheme search. isSchemeFilter tells setFilter to add the pool as an equality filter
            // once, and the cached pool is the fallback when the scheme has no pool field.
            cacheMap.put("isSchemeFilter", "true");
            String pooltype = getPageCachePooltype();
            cacheMap.put("pooltype", pooltype);

            for (Map<String, List<Object>> schemeMap : schemelist) {
                List<Object> listValue = schemeMap.get("Value");
                List<Object> listFieldName = schemeMap.get("FieldName");
                if ("pooltype".equals(listFieldName.get(0))) {
                    pooltype = listValue.get(0).toString();
                    cacheMap.put("pooltype", pooltype);
                }
                if ("sscid.name".equals(listFieldName.get(0))) {
                    // A scheme with an empty shared center shows a tip and returns before the
                    // cache, toolbar or filters are updated.
                    if (null == listValue.get(0) || StringUtils.isEmpty(listValue.get(0).toString())) {
                        this.showTipNotificationFun(ResManager.loadKDString("请选择共享中心",
                            "TaskAdministrateListPlugin_0", "ssc-task-formplugin", new Object[0]));
                        return;
                    }
                }
            }
            // The grid switches only for known pools. For example, the complete pool gives
            // task_taskhistory, and "" gives task_task.
            if (TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)) {
                swichGridBillFormID("task_taskhistory", pooltype);
            } else if (TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(pooltype)
                || TaskPoolTypeEnum.PROCESSING.getValue().equals(pooltype)
                || TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue().equals(pooltype) || "".equals(pooltype)) {
                swichGridBillFormID("task_task", pooltype);
            }
            searchClickEvent.getFilterParameter().getQFilters();

        } else if (fastlist != null) {
            if (fastlist.size() == 0) {
                return;
            }
        }
        // The tail runs for every branch that did not return. Toolbar and cache are updated first,
        // because reBuildCommonFilter reads the new pool and center from the cache.
        setButtonState(cacheMap.get("pooltype"));
        getPageCache().put(cacheMap);
        reBuildCommonFilter();
        setUserGroupDefault(isRequiredClearGroup);

        // A cached "hasright" closes this list and opens the form that TeamLeaderApi.showForm
        // provides, skipping the fast-filter pruning and the time default below.
        String hasright = this.getPageCache().get("hasright");
        if( hasright != null){
            this.getView().close();
            Map<String, String> paramMap = new HashMap<>(16);
            paramMap.put("TaskAdministrateListPlugin_253", "任务管理列表");
            TeamLeaderApi.showForm(getView(),paramMap);
            return;
        }
        List<String> needRemoveColumnNameList = Arrays.asList("orignalperson.name", "reformperson.name");
        removeFilterColumn(this.fastFilterColumn, needRemoveColumnNameList);

        // 将完成时间选择为本月。
        if(customlist != null && selectCurMonthOnSearchClick){
            for (Map<String, List<Object>> customMap : customlist){
                if("completetime".equals(customMap.get("FieldName").get(0))){
                    customMap.put("Value", Collections.singletonList(CompareTypeEnum.THISMONTH.getId()));
                }
            }
        }
    }

    /**
     * 根据共享中心，设置业务组默认值
     * @param isRequiredClearGroup   是否需要设置业务组
     */
    private void setUserGroupDefault(boolean isRequiredClearGroup) {
        // Runs only after a shared-center change. It puts a default into the first usergroup.id
        // entry of the common filter; the caller guarantees customlist is non-null on this path.
        if (!isRequiredClearGroup){
            return;
        }
        for (Map<String, List<Object>> customMap : customlist) {
            List<Object> listValue = customMap.get("Value");
            List<Object> listFieldName = customMap.get("FieldName");
            String fieldName = (String)listFieldName.get(0);
            if ("usergroup.id".equals(fieldName)){
                String defaultValue="";
                // Looks for the usergroup.name common column. A sysadmin identity clears its
                // default, and any other identity gets the first combo item.
                for (int k=0;k<listFilterColumns.size();k++) {
                    CommonFilterColumn commonFilterColumn = (CommonFilterColumn)listFilterColumns.get(k);
                    if ("usergroup.name".equals(commonFilterColumn.getFieldName())){
                        IPageCache pageCache = this.getPageCache();
                        String identity = pageCache.get("identity");
                        if("sysadmin".equals(identity)){
                            // 清空业务组名查询框
                            commonFilterColumn.setDefaultValue(defaultValue);
                        }else{
                            // 业务组名查询框，设置第一个业务组的值
                            List<ComboItem> comboItems = commonFilterColumn.getComboItems();
                            // With no combo items, the method returns before touching the filter
                            // value, so the value cleared earlier for a center change is left as
                            // it was.
                            if (comboItems == null || comboItems.size()==0){
                                return;
                            }
                            commonFilterColumn.setDefaultValue(comboItems.get(0).getValue());
                            defaultValue=comboItems.get(0).getValue();
                        }
                        break;

                    }
                }
                // Writes the chosen default, or "", into the user-group filter value, so the
                // search uses it at once.
                if (!CollectionUtils.isEmpty(listValue)){
                    listValue.set(0, defaultValue);
                }
                return;
            }
        }
    }


    private Object getFilterValue(QFilter filter){
        Object value = filter.getValue();
        Object tempValue;
        if (value instanceof List) {
            tempValue = ((List)filter.getValue()).get(0);
        } else {
            tempValue = value;
        }
        return tempValue;
    }

    /**
     * 切换单据
     *
     * @param localBillFormId 本地BillFormId
     * @param pooltype        池类型
     */
    private void swichGridBillFormID(String localBillFormId, String pooltype) {
        // Points the grid at another entity and rebuilds metadata, entry fields, filter columns
        // and column visibility for the given pool.
        BillList billList = this.getControl("billlistap");
        billList.setBillFormId(localBillFormId);
        // The entity id is cleared before setMetaData, which fills it from the new entity's
        // metadata when metadata exists.
        billList.setEntityId("");
        this.setMetaData(localBillFormId);
        // Entry fields of billinfoentry (cost department, expense item, amount and supplier) are
        // registered with SwitchBillListEntryEntity together with the three filter column lists.
        Map<String, List<String>> entryFields = new HashMap<>(1);
        entryFields.put("billinfoentry",
            Arrays.asList("costdept", "expenseitem", "expenseamount", "supplier"));
        SwitchBillListEntryEntity switchEntryEntity = new SwitchBillListEntryEntity();
        switchEntryEntity.setEntityName(localBillFormId);
        switchEntryEntity.setEntryFileds(entryFields);
        switchEntryEntity.setFilterColumns(fastFilterColumn, listFilterColumns, schemeFilterColumns);
        switchEntryEntity.setListColumns(listColumns);
        switchEntryEntity.switchAction(billList);
        // Column visibility must be applied after switchAction, which is given the freshly rebuilt
        // listColumns.
        rebuildGridColumn(pooltype);
    }

    /**
     * 显示提示消息
     *
     * @param msg 消息
     */
    private void showTipNotificationFun(String msg) {
        this.getView().showTipNotification(msg);
    }

    /**
     * 获取池类型
     *
     * @return String
     */
    private String getPageCachePooltype() {
        // Null until a pool is cached. Callers treat null as the to-be-distributed pool or as
        // "none", depending on the method.
        return this.getPageCache().get("pooltype");
    }

    /**
     * 从pageCache中获取key对应的值
     *
     * @param key key
     * @return String
     */

    private String getPageCacheByKey(String key) {
        return this.getPageCache().get(key);
    }

    /**
     * 存储key、value键值对
     *
     * @param key   key
     * @param value value
     */
    private void setPageCache(String key, String value) {
        this.getPageCache().put(key, value);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The first call only marks the page. Later calls save the grid's current page size under
        // "task-admin" and clear the page-row cache, so setMetaData restores the user's page size.
        if (getPageCacheByKey("setListUserConfig") != null) {
            BillList billList = this.getControl("billlistap");
            ListUserConfig instance = new ListUserConfig();
            instance.setPageRows(billList.getPageRow());
            instance.store("task-admin");
            PageRowCacheUtils.clearPageRowcache(getView().getPageId());
        } else {
            this.setPageCache("setListUserConfig", "1");
        }
        // 根据池类型设置单据标识
        String pooltype = getPageCachePooltype();
        // Only the complete pool reads task_taskhistory; a null pool or any other pool reads
        // task_task.
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)) {
            this.swichGridBillFormID("task_taskhistory", pooltype);
        } else {
            this.swichGridBillFormID("task_task", pooltype);
        }
        // 设置列表列
        args.setListColumns(listColumns);
    }

    /**
     * 任务状态列移除质检相关状态及流程打回状态
     *
     * @param args 事件参数
     */
    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        // Strips quality-check states and the flow-back state from the state column's filter
        // combo, so those values cannot be picked.
        super.listColumnCompareTypesSet(args);
        String fieldKey = args.getListFieldKey();
        if ("state".equals(fieldKey)) {
            List<ValueMapItem> comboItems = args.getComboItems();
            List<String> notNeedShowStates =
                Arrays.asList(TaskStateEnum.CHECKING.getValue(), TaskStateEnum.RECTIFYING.getValue(),
                    TaskStateEnum.REVIEW.getValue(), TaskStateEnum.PAUSE_CHECKING.getValue(),
                    TaskStateEnum.PAUSE_RECTIFYING.getValue(), TaskStateEnum.PAUSE_REVIEW.getValue(),
                    TaskStateEnum.QUA_CHECK_COMPLETED.getValue(), TaskStateEnum.FLOWBACK.getValue()

                );
            // The combo list from the event is edited in place. Items are matched by value.
            comboItems.removeIf(p -> notNeedShowStates.contains(p.getValue()));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Keeps the common filter columns, drops applytime and marks the rest non-removable before
        // any rebuild reads them.
        listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        removeFilterColumn(listFilterColumns, Collections.singletonList("applytime"));
        CommonFilterUtil.setCanRemove(listFilterColumns, false);
        // The first initialisation after afterCreateNewData rebuilds the common filters once for
        // the cached pool.
        if (isFirstInitialForCommonFilter) {
            isFirstInitialForCommonFilter = false;
            reBuildCommonFilter();
        }
        // A cached "isright" closes this list and opens the form from TeamLeaderApi.showForm. The
        // fast and scheme columns below are then not captured.
        String isRight = this.getPageCache().get("isright");
        if (isRight != null) {
            this.getView().close();
            Map<String, String> paramMap = new HashMap<>(16);
            paramMap.put("TaskAdministrateListPlugin_253", "任务管理列表");
            TeamLeaderApi.showForm(getView(), paramMap);
            return;
        }
        fastFilterColumn = args.getFilterContainerInitEvent().getFastFilterColumns();
        // Removes the person-change, expense item, supplier and bill number fields from fast
        // filtering.
        List<String> needRemoveColumnNameList =
            Arrays.asList("orignalperson.name", "reformperson.name", "expenseitem", "supplier", "billno");

        removeFilterColumn(fastFilterColumn, needRemoveColumnNameList);


        schemeFilterColumns = args.getFilterContainerInitEvent().getSchemeFilterColumns();
        List<String> schemeRemove =
            Arrays.asList("applytime", "costdept.name", "expenseamount", "expenseitem", "supplier");

        removeFilterColumn(schemeFilterColumns, schemeRemove);


    }



    /**
     * Removes, in place, every column whose field name is in the list. Unknown names are ignored.
     */
    private void removeFilterColumn(List<FilterColumn> filterColumns,  List<String> needRemoveColumnNameList){
        filterColumns.removeIf(c -> needRemoveColumnNameList.contains(c.getFieldName()));
    }

    /**
     * 重建常用过滤条件
     */
    private void reBuildCommonFilter() {
        // Each admin field in the factory set is handed to its own filter service with the column,
        // page cache, view and filter container.
        for (int k = 0; k < listFilterColumns.size(); k++) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)listFilterColumns.get(k);
            if (TaskCommonFilterFactory.getAdminFieldSet().contains(commonFilterColumn.getFieldName())) {
                TaskCommonFilterService service =
                    TaskCommonFilterFactory.getFilterService(commonFilterColumn.getFieldName());
                CommonFilterDTO commonFilterDTO = new CommonFilterDTO(commonFilterColumn, this.getPageCache(),
                    this.getView(), this.<FilterContainer>getControl("filtercontainerap"));
                service.invokeAuditAdmin(commonFilterDTO);
                // If a service marks the DTO as not right, the whole rebuild stops. Time fields,
                // pool-based column removal and the voucher button are then left as they were.
                if (!commonFilterDTO.isRight()) {
                    return;
                }
            }
        }

        // Time defaults come first, so rmvFilterByPooltype removes the time columns that do not
        // fit the pool only after their values have been synced.
        setTimeFilterColsByPoolType(listFilterColumns, customlist);
        rmvFilterByPooltype();
        hideVoucherBtn();
    }

    /**
     * Always removes the expire-state and quality-check columns. Pool-specific time columns are
     * removed only when a pooltype column is present in the list.
     */
    private void rmvFilterByPooltype() {
        String poolType = this.getPageCachePooltype();
        Set<String> needRemoveCols = new HashSet<>(4);
        needRemoveCols.add("expirestate");
        needRemoveCols.add("qualitysamplelibrary.checkscheme.name");
        needRemoveCols.add("qualitysamplelibrary.number");
        needRemoveCols.add("qualitystate");

        int i = 0, size = listFilterColumns.size();
        while (i < size) {
            CommonFilterColumn filterColumn = ((CommonFilterColumn)listFilterColumns.get(i));
            if (!filterColumn.getFieldName().equals("pooltype")) {
                i++;
                continue;
            }
            // For example, the processing pool removes taskcreatetime and completetime and keeps
            // receivetime. The all pool ("-1") adds nothing beyond the four base columns.
            if (TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue().equals(poolType)
                || TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(poolType)) {
                // 待扫描、待分配移除 接收时间 完成时间
                needRemoveCols.add("receivetime");
                needRemoveCols.add("completetime");
            } else if (TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType)) {
                // 办理中移除 任务创建时间、完成时间
                needRemoveCols.add("taskcreatetime");
                needRemoveCols.add("completetime");
            } else if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
                // 办结移除 任务创建时间、领取时间
                needRemoveCols.add("taskcreatetime");
                needRemoveCols.add("receivetime");
            }
            break;
        }
        if (!needRemoveCols.isEmpty()) {
            listFilterColumns.removeIf(o -> needRemoveCols.contains(o.getFieldName()));
        }
    }

    /**
     * 修改默认时间字段 分别处理 待扫描、待分配、 办理中、办结
     *
     * @param listFilter 过滤条件
     */
    private void setTimeFilterColsByPoolType(List<FilterColumn> listFilter, List<Map<String, List<Object>>> customlist) {
        // Points time-filter defaults at the time field that fits the pool, and renames time
        // fields in the current search to that field.
        Set<String> timeFieldSet = TaskCommonFilterFactory.getAdminTimeFieldSet();
        String pooltype = this.getPageCachePooltype();
        if (StringUtils.isEmpty(pooltype)) {
            // 池类型为空时默认待分配
            pooltype = TaskPoolTypeEnum.TO_BE_DIS.getValue();
        }
        String timeFieldName = "taskcreatetime";
        TaskPoolTypeEnum poolTypeEnum = TaskPoolTypeEnum.getTaskPoolType(pooltype);
        // The processing pool uses receivetime, the complete pool uses completetime, and every
        // other pool keeps taskcreatetime.
        switch (poolTypeEnum) {
            case PROCESSING:
                timeFieldName = "receivetime";
                break;
            case COMPLETE:
                timeFieldName = "completetime";
                break;
            default:
                break;
        }
        Map<String, Object> paramMap = getCustomParams();
        String is_firstFromHeadpage = getPageCacheByKey(IS_FIRSTTIME_FROM_INDEX);
        for (FilterColumn filterColumn : listFilter) {
            String columnName = filterColumn.getFieldName();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
            if (!timeFieldSet.contains(columnName)) {
                continue;
            }
            // 首页进入时按isToday设置默认完成时间范围
            if ("true".equals(is_firstFromHeadpage) && "completetime".equals(timeFieldName)) {
                // isToday equal to "true" defaults the completion time to today, and "false" to
                // this month. Other values leave the default alone.
                String isToday = (String)paramMap.get("isToday");
                if ("true".equals(isToday)) {
                    commonFilterColumn.setDefaultValue(CompareTypeEnum.TODAY.getId());
                } else if ("false".equals(isToday)) {
                    commonFilterColumn.setDefaultValue(CompareTypeEnum.THISMONTH.getId());
                }
            }
            /*
              将时间字段的值同步到当前池类型对应的时间字段
             */
            if (null != customlist) {
                // Any taskcreatetime, receivetime or completetime entry copies its values as the
                // column's defaults and is renamed to the pool's field, so a chosen range follows
                // the pool.
                for (Map<String, List<Object>> customMap : customlist) {
                    List<Object> listValue = customMap.get("Value");
                    List<Object> listFieldName = customMap.get("FieldName");
                    for (int j = 0; j < listFieldName.size(); j++) {
                        if ("taskcreatetime".equals(listFieldName.get(j)) || "receivetime".equals(listFieldName.get(j))
                            || "completetime".equals(listFieldName.get(j))) {
                            commonFilterColumn.setDefaultValues(listValue);
                            listFieldName.set(j, timeFieldName);
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取自定义参数
     *
     * @return 自定义参数
     */
    private Map<String, Object> getCustomParams() {
        // Fails with IllegalArgumentException when the view has no show parameter or no custom
        // parameters, instead of returning an empty map.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter == null || formShowParameter.getCustomParams() == null) {
            throw new IllegalArgumentException(
                ResManager.loadKDString("formShowParameter参数对象为空", "TaskAdministrateListPlugin_1",
                    "ssc-task-formplugin", new Object[0]));
        }
        return formShowParameter.getCustomParams();
    }

    /**
     * 获取自定义参数中的值
     *
     * @return 自定义参数值
     */
    private String getCustomParamaterValue(String key) {
        // Same precondition as getCustomParams. A missing key returns null; any other value
        // returns its toString.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter == null || formShowParameter.getCustomParams() == null) {
            throw new IllegalArgumentException(
                ResManager.loadKDString("formShowParameter参数对象为空", "TaskAdministrateListPlugin_1",
                    "ssc-task-formplugin", new Object[0]));
        }
        Object value = formShowParameter.getCustomParams().get(key);
        return (value != null) ? value.toString() : null;
    }

    /**
     * 列表操作触发前事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // In the processing pool, cancels a toolbar click when a selected task has already reached
        // the history table, so itemClick never runs on stale rows.
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        String pooltype = getPageCachePooltype();
        // Delete, refresh, state tracking and export skip the completion check.
        HashSet<String> notCheckedSt = new HashSet<>(4);
        // 不需要校验的操作
        notCheckedSt.add("admin_delete");
        notCheckedSt.add("refresh");
        notCheckedSt.add("admin_statetracker");
        notCheckedSt.add("admin_exportexcel");
        // 只有办理中的才需要做是否已处理完成的校验
        if (TaskPoolTypeEnum.PROCESSING.getValue().equals(pooltype) && !notCheckedSt.contains(itemKey)) {
            // 任务历史表中是否存在当前选中的任务
            ListSelectedRowCollection selected = ((BillList)getControl("billlistap")).getSelectedRows();
            // One history query per selected row. The first task found stops the loop and reports
            // its bill number.
            for (int i = 0; i < selected.size(); i++) {
                Long id = Long.valueOf(selected.get(i).getPrimaryKeyValue() + "");
                // 验证任务是否已经处理完成
                DynamicObject dynamicObject = checkTaskStatusIsComplet(id);
                if (dynamicObject != null) {
                    Object billnumber = dynamicObject.get("billnumber");
                    getView()
                        .showTipNotification(String.format(ResManager.loadKDString("单据号:%s 的任务已处理完成，不能再进行处理，请刷新页面",
                            "TaskAdministrateListPlugin_4", "ssc-task-formplugin", new Object[0]), billnumber));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 校验选中的任务是否已处理完成
     */
    private DynamicObject checkTaskStatusIsComplet(Long id) {
        // Finds a history row whose source task id is the given task. Returns null while the task
        // is still open, or the first match with its bill number.
        List<QFilter> filterList = new ArrayList<QFilter>();
        filterList.add(new QFilter("sourcetaskid", "=", id));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("task_taskhistory", "billnumber",
            (QFilter[])filterList.toArray(new QFilter[0]));
        return dynamicObject;
    }

    /**
     * 列表操作项的触发事件
     *
     * @param evt evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Routes each toolbar key to its action. Most keys first need a selection, then pass
        // permission() for the current form id, which is task_administrate or
        // task_administratemain.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
        // The form id picks the wording of the permission error. For form ids other than the two
        // checked, a failed permission shows nothing.
        String fromNumber = getView().getFormShowParameter().getFormId();
        switch (itemKey) {
            case "admin_viewphoto":
                // 影像不需要刷新
                if (SscImageServiceUtil.showTips(selectedRows, this.getView())) {
                    return;
                }
                if (permission(itemKey, fromNumber)) {
                    // 只能选择一个
                    viewPhoto(Long.valueOf(selectedRows.get(0).getPrimaryKeyValue() + ""));
                } else {
                    // 您没有权限的提示语
                    if ("task_administrate".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“影像”的权限。",
                            "TaskAdministrateListPlugin_55", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“影像”的权限。",
                            "TaskAdministrateListPlugin_63", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            // 标记暂挂
            case "admin_pause":
                if (selectedRows.size() == 0) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, fromNumber)) {
                    taskPending(selectedRows);
                } else {
                    // 您没有权限的提示语
                    if ("task_administrate".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“暂挂”的权限。",
                            "TaskAdministrateListPlugin_58", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“暂挂”的权限。",
                            "TaskAdministrateListPlugin_64", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            // 取消暂挂
            case "admin_cancelpause":
                if (selectedRows.size() == 0) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, fromNumber)) {
                    taskUnpending(selectedRows);
                } else {
                    // 您没有权限的提示语
                    if ("task_administrate".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“取消暂挂”的权限。",
                            "TaskAdministrateListPlugin_59", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“取消暂挂”的权限。",
                            "TaskAdministrateListPlugin_65", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_redistribution":
                if (selectedRows.size() == 0) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, fromNumber)) {
                    // 重分配
                    selectedDisPerson(itemKey, selectedRows);
                } else {
                    // 您没有权限的提示语
                    if ("task_administrate".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“重分配”的权限。",
                            "TaskAdministrateListPlugin_52", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“重分配”的权限。",
                            "TaskAdministrateListPlugin_66", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_assigntask":
                if (selectedRows.size() == 0) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, fromNumber)) {
                    // 分配任务
                    selectedDisPerson(itemKey, selectedRows);
                } else {
                    // 您没有权限的提示语
                    if ("task_administrate".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“分配人员”的权限。",
                            "TaskAdministrateListPlugin_53", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“分配人员”的权限。",
                            "TaskAdministrateListPlugin_67", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_modifypriority":
                if (selectedRows.size() == 0) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, fromNumber)) {
                    taskModifypriority(selectedRows);
                } else {
                    // 您没有权限的提示语
                    if ("task_administrate".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“修改优先级”的权限。",
                            "TaskAdministrateListPlugin_60", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“修改优先级”的权限。",
                            "TaskAdministrateListPlugin_68", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_cancleback":
                if (selectedRows.size() == 0) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, fromNumber)) {
                    cancelBack(selectedRows);
                } else {
                    // 您没有权限的提示语
                    if ("task_administrate".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“取消回收”的权限。",
                            "TaskAdministrateListPlugin_51", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“取消回收”的权限。",
                            "TaskAdministrateListPlugin_69", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_back":
                if (selectedRows.size() == 0) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, fromNumber)) {
                    // 回收任务
                    this.back();
                } else {
                    // 您没有权限的提示语
                    if ("task_administrate".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“回收任务”的权限。",
                            "TaskAdministrateListPlugin_50", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“回收任务”的权限。",
                            "TaskAdministrateListPlugin_70", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_repulse":
                if (selectedRows.size() == 0) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, fromNumber)) {
                    repulse("bar_repulse", selectedRows);
                } else {
                    // 您没有权限的提示语
                    if ("task_administrate".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“打回”的权限。",
                            "TaskAdministrateListPlugin_49", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“打回”的权限。",
                            "TaskAdministrateListPlugin_71", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_viewflowchart":
                // 流程图不需要刷新
                if (SscImageServiceUtil.showTips(selectedRows, this.getView())) {
                    return;
                }
                if (permission(itemKey, fromNumber)) {
                    // 只有一个，多选无意义
                    this.viewFlowChart(((Long)selectedRows.get(0).getPrimaryKeyValue()).longValue());
                } else {
                    // 您没有权限的提示语
                    if ("task_administrate".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“流程图”的权限。",
                            "TaskAdministrateListPlugin_54", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“流程图”的权限。",
                            "TaskAdministrateListPlugin_72", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_qingviewlist":
                // 轻分析不需要做选中项的提示
                if (permission(itemKey, fromNumber)) {
                    this.qingView();
                } else {
                    // 您没有权限的提示语
                    if ("task_administrate".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“轻分析”的权限。",
                            "TaskAdministrateListPlugin_48", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“轻分析”的权限。",
                            "TaskAdministrateListPlugin_73", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_delete":
                if (selectedRows.size() == 0) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, fromNumber)) {
                    // 删除操作
                    ConfirmCallBackListener confirmCallBacks1 = new ConfirmCallBackListener("deleteTask", this);
                    String strDeleteConfirmTip = ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？",
                        "TaskAdministrateListPlugin_14", "ssc-task-formplugin", new Object[0]);
                    // Deletion itself runs in confirmCallBack under the "deleteTask" id, and only
                    // after the user confirms.
                    this.getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBacks1);
                } else {
                    // 您没有权限的提示语
                    if ("task_administrate".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“删除任务”的权限。",
                            "TaskAdministrateListPlugin_47", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“删除任务”的权限。",
                            "TaskAdministrateListPlugin_74", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_statetracker":
                // 状态跟踪,不需要刷新
                if (SscImageServiceUtil.showTips(selectedRows, this.getView())) {
                    return;
                }
                if (permission(itemKey, fromNumber)) {
                    statetracker(selectedRows);
                } else {
                    // 您没有权限的提示语
                    if ("task_administrate".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“状态跟踪”的权限。",
                            "TaskAdministrateListPlugin_61", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“状态跟踪”的权限。",
                            "TaskAdministrateListPlugin_75", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_exportexcel":
                // 引出不需要选择数据
                if (permission(itemKey, fromNumber)) {
                    // Export invokes the list's exportlistbyselectfields operation and needs no
                    // selection.
                    this.getView().invokeOperation("exportlistbyselectfields");
                } else {
                    // 您没有权限的提示语
                    if ("task_administrate".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“引出”的权限。",
                            "TaskAdministrateListPlugin_62", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“引出”的权限。",
                            "TaskAdministrateListPlugin_76", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "admin_disrulequery":
                // 任务分配查询,不需要刷新
                if (SscImageServiceUtil.showTips(selectedRows, this.getView())) {
                    return;
                }
                if (permission(itemKey, fromNumber)) {
                    // 显示分配查询的F7页面
                    this.openDisRuleQueryf7(selectedRows.get(0).getPrimaryKeyValue() + "");
                } else {
                    // 您没有权限的提示语
                    if ("task_administrate".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“分配查询”的权限。",
                            "TaskAdministrateListPlugin_56", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“分配查询”的权限。",
                            "TaskAdministrateListPlugin_77", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            case "refresh":
                // Refresh clears the selection and needs no permission.
                refreshBillList(true);
                break;
            case "maintenance":
                if (SscImageServiceUtil.showTips(selectedRows, this.getView())) {
                    return;
                }
                if (permission(itemKey, fromNumber)) {
                    // 维护
                    this.maintenance(((Long)selectedRows.get(0).getPrimaryKeyValue()).longValue());
                } else {
                    // 您没有权限的提示语
                    getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“维护”的权限。",
                        "TaskAdministrateListPlugin_78", "ssc-task-formplugin", new Object[0]));
                }
                break;
            case "identifyinginvoice":
                // 识别发票
                if (SscImageServiceUtil.showTips(selectedRows, this.getView())) {
                    return;
                }
                if (permission(itemKey, fromNumber)) {
                    this.identifyingInvoice(Long.valueOf(selectedRows.get(0).getPrimaryKeyValue() + ""));
                } else {
                    // 您没有权限的提示语
                    getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“发票识别”的权限。",
                        "TaskAdministrateListPlugin_79", "ssc-task-formplugin", new Object[0]));
                }
                break;
            case "removemutexcache":
                // 删除互斥缓存
                if (selectedRows.size() == 0) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, fromNumber)) {
                    ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("removemutexcache", this);
                    String strDeleteConfirmTip = ResManager.loadKDString("删除当前缓存后，可能会影响审批操作，确认要删除吗？",
                        "TaskAdministrateListPlugin_89", "ssc-task-formplugin", new Object[0]);
                    // Cache removal runs in confirmCallBack under the "removemutexcache" id once
                    // confirmed.
                    this.getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBack);
                } else {
                    // 您没有权限的提示语
                    getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“删除互斥缓存”的权限。",
                        "TaskAdministrateListPlugin_88", "ssc-task-formplugin", new Object[0]));
                }
                break;
            case "admin_checkvoucher":
                if (permission(itemKey, fromNumber)) {
                    // Voucher viewing is delegated to VoucherUtil with this view.
                    VoucherUtil.checkVoucher(this.getView());
                } else {
                    getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“查看凭证”的权限。",
                        "TaskAdministrateListPlugin_95", "ssc-task-formplugin", new Object[0]));
                }
                break;
            case "recalctime":
                if (selectedRows.size() == 0) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                    return;
                }
                if (permission(itemKey, fromNumber)) {
                    recalcTime(selectedRows);
                } else {
                    if ("task_administrate".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“任务管理”的“重算剩余时间”的权限。",
                            "TaskAdministrateListPlugin_97", "ssc-task-formplugin", new Object[0]));
                    } else if ("task_administratemain".equals(fromNumber)) {
                        getView().showErrorNotification(ResManager.loadKDString("您没有“共享任务维护”的“重算剩余时间”的权限。",
                            "TaskAdministrateListPlugin_98", "ssc-task-formplugin", new Object[0]));
                    }
                }
                break;
            default:
                break;
        }
    }

    /*
     * 重算剩余时间
     */
    private void recalcTime(ListSelectedRowCollection selectedRows) {
        // 选择办结状态的才执行
        if(!TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))) {
            // Recalculation applies only in the complete pool; in any other pool it returns
            // without a message.
            return;
        }
        // Selected keys are history task ids here, because the complete pool lists
        // task_taskhistory.
        List<Long> hisTaskIds = selectedRows.stream().map(r -> (Long) r.getPrimaryKeyValue()).collect(Collectors.toList());
        TaskApprevalUtil.reCalcCompletedTime(hisTaskIds);
        this.getView().showSuccessNotification(ResManager.loadKDString("重算剩余时间成功。",
                "TaskAdministrateListPlugin_96", "ssc-task-formplugin", new Object[0]));
        refreshBillList(true);
    }

    /**
     * Queues the task's image for invoice recognition when the image is in a rescan or not-passed
     * state and a view URL is returned.
     */
    private void identifyingInvoice(Long selectedRowId) {
        // 获取任务表数据
        String entityName =
            TaskPoolTypeEnum.COMPLETE.getValue().equals(getPageCachePooltype()) ? "task_taskhistory" : "task_task";
        // The entity follows the pool, because the same id names a history row in the complete
        // pool.
        DynamicObject task = QueryServiceHelper.queryOne(entityName, "imagenumber,billid",
            new QFilter[] {new QFilter("id", "=", selectedRowId)});
        String billid = task.getString("billid");
        // 获取影像表数据
        DynamicObject imageInfo = SscImageServiceUtil.getImageMapByBillId(billid);
        if (imageInfo == null) {
            getView().showErrorNotification(ResManager.loadKDString("无影像或影像处于退扫状态。",
                "TaskAdministrateListPlugin_12", "ssc-task-formplugin", new Object[0]));
            return;
        }
        String imageNumber = imageInfo.getString("imagenumber");
        String state = imageInfo.getString("imagestate");
        String userID = String.valueOf(RequestContext.get().getUserId());
        String userName = String.valueOf(RequestContext.get().getUserName());
        String url = ImageServiceHelper.viewPhoto(imageNumber, userID, userName);
        // By operator precedence the error shows when the state is neither RESCAN nor
        // AUDIT_NOTPASSED, or when the URL is null.
        if (!TaskStateEnum.RESCAN.getValue().equals(state) && !TaskStateEnum.AUDIT_NOTPASSED.getValue().equals(state)
            || url == null) {
            getView().showErrorNotification(ResManager.loadKDString("无影像或影像处于退扫状态。",
                "TaskAdministrateListPlugin_12", "ssc-task-formplugin", new Object[0]));
            return;
        }
        // Exceptions from the queue save are caught and logged, and execution continues to the
        // success notification.
        try {
            DynamicObject imagequeueObj = BusinessDataServiceHelper.newDynamicObject("task_imagequeue");
            imagequeueObj.set("billid", billid);
            imagequeueObj.set("imagenumber", imageNumber);
            imagequeueObj.set("creatime", new Date());
            SaveServiceHelper.save(new DynamicObject[] {imagequeueObj});
        } catch (Exception e) {
            log.error("操作task_imagequeue表失败：" + e);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("已插入影像识别队列。",
            "TaskAdministrateListPlugin_13", "ssc-task-formplugin", new Object[0]));
    }

    /**
     * 维护
     *
     * @param id 任务id
     */
    private void maintenance(long id) {
        // Opens the task or history bill, chosen by pool, in a new main tab, then writes an
        // application log entry for the maintenance.
        IFormView view = this.getView();
        BillShowParameter showParameter = new BillShowParameter();
        String poolType = getPageCachePooltype();
        String formId = "task_task";
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
            formId = "task_taskhistory";
        }
        showParameter.setFormId(formId);
        showParameter.setPkId(id);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("共享任务维护", "TaskAdministrateListPlugin_11",
            "ssc-task-formplugin", new Object[0]));
        view.showForm(showParameter);
        // 向应用日志记录插入一条记录
        addLog4MaintenanceTask(id, formId);
    }

    /**
     * 状态跟踪
     *
     * @param selectedRows 任务id
     */
    private void statetracker(ListSelectedRowCollection selectedRows) {
        // Duplicate keys collapse in the set before being passed as taskdis.
        Set<Long> taskIds = new HashSet<>(8);
        for (ListSelectedRow selectedRow : selectedRows) {
            taskIds.add((Long)selectedRow.getPrimaryKeyValue());
        }
        List<Long> taskidList = new ArrayList<>(taskIds);

        String pooltypethismethod = this.getPageCache().get("pooltype");
        // A missing pool is sent as "1" to the state-change viewer.
        pooltypethismethod = pooltypethismethod == null ? "1" : pooltypethismethod;

        FormShowParameter parameterEdit = new FormShowParameter();
        parameterEdit.setFormId("task_statechangeshow");
        parameterEdit.setCustomParam("taskdis", taskidList);
        parameterEdit.setCustomParam("state_trace_pooltype", pooltypethismethod);
        parameterEdit.setCustomParam("state_trace_invoke_from", "state_trace_from_taskadmin");
        parameterEdit.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameterEdit);
    }

    /**
     * 轻分析列表
     */
    private void qingView() {
        // Opens the light-analysis page with the list's current filters serialized, the entity for
        // the pool, and this page's id.
        BillList list = this.getControl("billlistap");
        IFormView view = getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_administrateqing");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");

        String pooltype = getPageCachePooltype();
        // TaskQueryServiceHelper.getGeneralFiler turns the list's current QFilters into the string
        // passed as qFilter.
        String qFilter = TaskQueryServiceHelper.getGeneralFiler(list.generalFilterParameter().getQFilters(), true);
        String qingbillFormID = "task_task";
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype)) {
            qingbillFormID = "task_taskhistory";
        }
        showParameter.setCustomParam("qFilter", qFilter);
        showParameter.setCustomParam("billFormId", qingbillFormID);
        showParameter.setCustomParam("pooltype", this.getPageCache().get("pooltype"));
        showParameter.setCustomParam("personid", RequestContext.get().getUserId());
        String pageId = getView().getPageId();
        showParameter.setCustomParam("pageId", pageId);
        FormShowParameter parent = getView().getFormShowParameter();
        showParameter.setParentPageId(parent.getParentPageId());
        view.showForm(showParameter);
    }

    /**
     * 打回
     *
     * @param itemKey 操作名称
     */
    private void repulse(String itemKey, ListSelectedRowCollection selectedRows) {
        // Checks every data row of every selected task. The first row lacking bill id, bill type
        // or task type shows a tip and stops before the opinion dialog opens.
        for (int m = 0; m < selectedRows.size(); m++) {
            Long id = Long.valueOf(selectedRows.get(m).getPrimaryKeyValue() + "");
            DynamicObjectCollection col = TaskQueryServiceHelper.getDataTasklist(id, false);
            for (int i = 0; i < col.size(); i++) {
                if (col.get(i).get("billid") == null || col.get(i).get("billtype") == null
                    || col.get(i).get("tasktypeid") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("此任务数据有误",
                        "TaskAdministrateListPlugin_8", "ssc-task-formplugin", new Object[0]));
                    return;
                }
            }
        }
        // The dialog's close callback is keyed by itemKey; closedCallBack then runs
        // getTaskAndAppreval with the returned opinion.
        this.getShowTasAppreavel(itemKey);
    }

    /**
     * 回收
     */
    private void back() {
        // Recycles the selected tasks unless any of them holds a mutex cache entry.
        Map<Long, Integer> selectedTasks = getSelectedRowIndexInfo();
        List<Long> selectTaskIds = new ArrayList<>(selectedTasks.keySet());

        StringBuilder tipMsg = new StringBuilder();
        for (Long taskId : selectTaskIds) {
            if (MutexCacheHelper.containsMutexCache(String.valueOf(taskId))) {
                // Row numbers shown are the selected row key plus 1. For example, key 0 is
                // reported as row 1.
                tipMsg.append(String.format(ResManager.loadKDString("第%s行任务正在审批中，无法回收。",
                        "TaskAdministrateListPlugin_92", "ssc-task-formplugin", new Object[0]),
                        selectedTasks.get(taskId) + 1));
            }
        }
        if (tipMsg.length() > 0) {
            getView().showTipNotification(tipMsg.toString());
            return;
        }

        // For example, with three rows selected, two awaiting audit and one already recycled, the
        // result is 2 completed and 1 failed, shown in a message dialog with the failure reason.
        TaskStateChangeResult changeResult = updateStateAndRecord(selectTaskIds, "back");
        String msg = null;
        if (changeResult.isSuccess()) {
            refreshBillList(true);
            if (changeResult.getFailedNum() == 0) {
                msg = String.format(ResManager.loadKDString("任务回收成功%s条。", "TaskAdministrateListPlugin_35",
                    "ssc-task-formplugin", new Object[0]), changeResult.getCompletedNum());
                getView().showSuccessNotification(msg, 2000);
            } else {
                msg = String.format(ResManager.loadKDString("任务回收成功%1$s条，失败%2$s条",
                    "TaskAdministrateListPlugin_82", "ssc-task-formplugin", new Object[0]), changeResult.getCompletedNum(),
                    changeResult.getFailedNum());
                getView().showMessage(msg,
                    ResManager.loadKDString("失败原因：任务不是待审核状态",
                        "TaskAdministrateListPlugin_83", "ssc-task-formplugin", new Object[0]),
                    MessageTypes.Default);
            }
        } else {
            // isSuccess is false when no task was loaded, none was eligible, or the save failed.
            // The result's error message says which.
            msg = changeResult.getErrorMsg();
            getView().showTipNotification(msg, 2000);
        }
    }

    /**
     * Restores recycled tasks to to-be-distributed. Keys may arrive as Long or String; any other
     * type is added as null.
     */
    private void cancelBack(ListSelectedRowCollection selectedRows) {
        List<Long> selectTaskIds = new ArrayList<>(10);
        for (ListSelectedRow listSelectedRow : selectedRows) {
            Object obj = listSelectedRow.getPrimaryKeyValue();
            Long id = null;
            if (obj instanceof Long) {
                id = (Long)obj;
            } else if (obj instanceof String) {
                id = Long.valueOf((String)obj);
            }
            selectTaskIds.add(id);
        }

        TaskStateChangeResult changeResult = updateStateAndRecord(selectTaskIds, "cancelback");
        String msg = null;
        if (changeResult.isSuccess()) {
            // Refreshes without clearing the selection, unlike recycle.
            refreshBillList(false);
            if (changeResult.getFailedNum() == 0) {
                msg = String.format(ResManager.loadKDString("任务取消回收成功%s条", "TaskAdministrateListPlugin_45",
                    "ssc-task-formplugin", new Object[0]), changeResult.getCompletedNum());
                getView().showSuccessNotification(msg, 2000);
            } else {
                msg = String.format(ResManager.loadKDString("任务取消回收成功%1$s条，失败%2$s条",
                    "TaskAdministrateListPlugin_43", "ssc-task-formplugin", new Object[0]), changeResult.getCompletedNum(),
                    changeResult.getFailedNum());
                getView().showMessage(msg,
                    ResManager.loadKDString("失败原因：任务不是回收状态",
                        "TaskAdministrateListPlugin_44", "ssc-task-formplugin", new Object[0]),
                    MessageTypes.Default);
            }
        } else {
            msg = changeResult.getErrorMsg();
            getView().showTipNotification(msg, 2000);
        }
    }

    /**
     * 影像
     *
     * @param selectedRowId id
     */
    private void viewPhoto(Long selectedRowId) {
        // Opens the image viewer read-only ("0") for the first data row, read from history in the
        // complete pool.
        DynamicObjectCollection selectedRowData = null;
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))) {
            selectedRowData = TaskQueryServiceHelper.getDataTasklist(selectedRowId, true);
        } else {
            selectedRowData = TaskQueryServiceHelper.getDataTasklist(selectedRowId, false);
        }
        String imageNumber = ((DynamicObject)selectedRowData.get(0)).getString("imagenumber");
        String billid = ((DynamicObject)selectedRowData.get(0)).getString("billid");
        String billtype = ((DynamicObject)selectedRowData.get(0)).getString("billtype.bindbill.number");
        String isEdit = "0";
        SscImageServiceHelper.viewphoto(imageNumber, billid, billtype, this.getView(), isEdit);
    }

    /**
     * 流程图
     *
     * @param id 选中的行id
     */
    private void viewFlowChart(long id) {
        // Shows the workflow flowchart for the task's bill, reading history in the complete pool.
        DynamicObjectCollection col = null;
        if (TaskPoolTypeEnum.COMPLETE.getValue().equals(this.getPageCache().get("pooltype"))) {
            col = TaskQueryServiceHelper.getDataTasklist(id, true);
        } else {
            col = TaskQueryServiceHelper.getDataTasklist(id, false);
        }
        String billid = ((String)((DynamicObject)col.get(0)).get("billid"));
        long billtypeid = ((Long)((DynamicObject)col.get(0)).get("billtype")).longValue();
        ((DynamicObject)col.get(0)).get("pooltype");

        // Bill types whose ERP number equals the literal tested here, ignoring case, use
        // ViewFlowchartUtil. All others use the workflow service's flowchart for this page.
        if ("EAS".equalsIgnoreCase(TaskQueryServiceHelper.getErpNumber(billtypeid))) {
            ViewFlowchartUtil.viewFlowchart(log, this.getView(), billid);
            return;
        }
        WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), billid);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if ("deleteTask".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            // 记录行索引和id的对应关系
            Map<Long, Integer> selectedTasks = getSelectedRowIndexInfo();
            List<Long> selectTaskIds = new ArrayList<>(selectedTasks.keySet());
            // 若该行互斥缓存存在
            StringBuilder tipMsg = new StringBuilder();
            for (Long taskId : selectTaskIds) {
                // Any selected task still held by a mutex cache aborts the whole deletion, and
                // each such row is listed by number.
                if (MutexCacheHelper.containsMutexCache(String.valueOf(taskId))) {
                    tipMsg.append(String.format(ResManager.loadKDString("第%s行任务正在审批中，无法删除。",
                        "TaskAdministrateListPlugin_93", "ssc-task-formplugin", new Object[0]),
                        selectedTasks.get(taskId) + 1));
                }
            }
            if (tipMsg.length() > 0) {
                getView().showTipNotification(tipMsg.toString());
                return;
            }

            if (selectTaskIds.size() == 1) {
                boolean deleteSuccess = false;
                DynamicObjectCollection tasks = null;
                try {
                    // Task details are read before deletion, because the rows are gone afterwards
                    // and the log needs their bill numbers.
                    tasks = QueryServiceHelper.query("task_task", "id,billid,billtype,billnumber,billNo",
                        new QFilter("id", "in", selectTaskIds).toArray());
                    deleteSuccess = deleteTask(selectTaskIds.get(0).longValue());
                } catch (Exception e) {
                    String errorMsg = e.getMessage();
                    // A KDException with a non-empty error-code message shows that message instead
                    // of the exception message.
                    if (e instanceof KDException) {
                        ErrorCode code = ((KDException)e).getErrorCode();
                        if (code != null && code.getMessage() != null && !code.getMessage().equals("")) {
                            errorMsg = code.getMessage();
                        }
                    }
                    getView().showErrorNotification(String.format(
                        ResManager.loadKDString("删除失败：%s", "TaskAdministrateListPlugin_17", "ssc-task-formplugin", new Object[0]),
                        errorMsg));
                }
                if (deleteSuccess) {
                    // 写操作日志
                    this.addLog4DeletedTask(new ArrayList<>(tasks));
                    getView().showSuccessNotification(
                        ResManager.loadKDString("删除成功。", "TaskAdministrateListPlugin_16", "ssc-task-formplugin", new Object[0]));

                }
            } else {
                // For example, with 5 selected and 3 deleted, the tip reads 5 run, 3 succeeded and
                // 2 failed, and only the 3 deleted tasks are logged.
                List<DynamicObject> deletedTasks = batchDeleteTasks(selectTaskIds);
                int successNum = deletedTasks.size();
                int size = selectedTasks.size();
                if (successNum == size) {
                    getView().showSuccessNotification(
                        ResManager.loadKDString("删除成功。", "TaskAdministrateListPlugin_16", "ssc-task-formplugin", new Object[0]));
                } else {
                    // 失败次数等于选中总条数减去删除成功条数
                    int failedNum = size - successNum;

                    String notification = String.format(
                        ResManager.loadKDString("执行删除任务%1$s条，其中成功%2$s条，失败%3$s条",
                            "TaskAdministrateListPlugin_57", "ssc-task-formplugin", new Object[0]),
                        size, successNum, failedNum);
                    getView().showTipNotification(notification);
                }
                // 批量添加操作日志
                addLog4DeletedTask(deletedTasks);
            }
            // The refresh runs after single and batch deletes alike, including when the single
            // delete failed.
            getView().invokeOperation("refresh");
        } else if ("removemutexcache".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
            // Keys are turned into strings, because the mutex cache and the log use string ids.
            String[] taskIds = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(Object::toString)
                    .toArray(String[]::new);
            MutexCacheHelper.batchRemoveMutexCache(taskIds);
            // 写操作日志
            this.addLog4RemoveMutexCache(taskIds);
            getView().showSuccessNotification(
                ResManager.loadKDString("删除互斥缓存成功。", "TaskAdministrateListPlugin_90", "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * 操作日志：任务维护
     *
     * @param taskId 被维护的任务id
     * @param formId 表单id
     */
    private void addLog4MaintenanceTask(long taskId, String formId) {
        // The log's application id is resolved from the form's app number. When the app number is
        // empty or unknown, it falls back to a single space.
        IFormView view = this.getView();
        String appNumber = view.getFormShowParameter().getAppId();
        String appId = " ";
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }
        String opName = ResManager.loadKDString("任务维护", "TaskAdministrateListPlugin_99",
            "ssc-task-formplugin", new Object[0]);
        AppLogInfo appLogInfo = new AppLogInfo();
        // 应用id
        appLogInfo.setBizAppID(appId);
        // 业务对象
        appLogInfo.setBizObjID(formId);
        // 操作名称
        appLogInfo.setOpName(opName);
        // 操作描述
        appLogInfo.setOpDescription(String.format(
            ResManager.loadKDString("任务id:%s，维护成功", "TaskAdministrateListPlugin_100", "ssc-task-formplugin", new Object[0]),
            taskId));
        // 添加日志
        LogServiceHelper.addLog(appLogInfo);
    }

    /**
     * 操作日志：删除
     *
     * @param deletedTasks 被删除的任务DynamicObject集合
     */
    private void addLog4DeletedTask(List<DynamicObject> deletedTasks) {
        // Writes one log entry per deleted task, naming its bill number, against the view's
        // entity, in one batch call.
        IFormView view = this.getView();
        String appNumber = view.getFormShowParameter().getAppId();
        String appId = " ";
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }
        String entityId = view.getEntityId();
        String opName = ResManager.loadKDString("删除任务", "QualityCheckManagementListPlugin_55",
            "ssc-task-formplugin", new Object[0]);
        List<AppLogInfo> appLogInfoList = new ArrayList<>(deletedTasks.size());
        for (DynamicObject task : deletedTasks) {
            AppLogInfo appLogInfo = new AppLogInfo();
            appLogInfo.setBizAppID(appId);
            appLogInfo.setBizObjID(entityId);
            appLogInfo.setOpName(opName);
            appLogInfo.setOpDescription(String.format(
                ResManager.loadKDString("任务单据编号%s，删除成功", "TaskAdministrateListPlugin_86", "ssc-task-formplugin",
                    new Object[0]),
                task.getString("billnumber")));
            appLogInfoList.add(appLogInfo);
        }
        LogServiceHelper.addBatchLog(appLogInfoList);
    }

    /**
     * 操作日志：删除互斥缓存
     *
     * @param taskIds 任务id数组
     */
    private void addLog4RemoveMutexCache(String[] taskIds) {
        // Writes one log entry per task id whose mutex cache was removed, in one batch call.
        IFormView view = this.getView();
        String appNumber = view.getFormShowParameter().getAppId();
        String appId = " ";
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }
        String entityId = view.getEntityId();
        String opName = ResManager.loadKDString("删除互斥缓存", "TaskAdministrateListPlugin_101",
            "ssc-task-formplugin", new Object[0]);
        List<AppLogInfo> appLogInfoList = new ArrayList<>(taskIds.length);
        for (String id : taskIds) {
            AppLogInfo appLogInfo = new AppLogInfo();
            appLogInfo.setBizAppID(appId);
            appLogInfo.setBizObjID(entityId);
            appLogInfo.setOpName(opName);
            appLogInfo.setOpDescription(
                String.format(ResManager.loadKDString("任务ID：%s", "TaskAdministrateListPlugin_91",
                    "ssc-task-formplugin", new Object[0]), id));
            appLogInfoList.add(appLogInfo);
        }
        LogServiceHelper.addBatchLog(appLogInfoList);
    }

    /**
     * 修改优先级
     *
     * @param selectedRows 选择的数据
     */
    private void taskModifypriority(ListSelectedRowCollection selectedRows) {
        // 获取选中的任务 ID
        Set<Long> selectedRowIds = selectedRows.stream()
            .map(selectedRow -> Long.valueOf(selectedRow.getPrimaryKeyValue() + "")).collect(Collectors.toSet());
        // Loads state and priority for each selected task. Any task outside the four allowed
        // states aborts the whole change.
        List<Map<String, Object>> myTaskListInfo = TaskQueryServiceHelper.getMyTaskListInfoByPkIds(selectedRowIds);
        Set<Long> priorityIdSet = new HashSet<>(myTaskListInfo.size());
        for (Map<String, Object> map : myTaskListInfo) {
            String state = (String)map.get("state");
            // 只允许待分配、分配异常、待审核、影像重传的任务调整优先级
            if (!state.equals(TaskStateEnum.TO_BE_DIS.getValue()) && !state.equals(TaskStateEnum.DIS_EXCEPTION.getValue())
                    && !state.equals(TaskStateEnum.TO_BE_AUDIT.getValue())
                    && !state.equals(TaskStateEnum.REUPLOAD_IMAGE.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("只有待分配、分配异常、待审核或者影像重传状态的任务才可以修改优先级",
                    "TaskAdministrateListPlugin_18", "ssc-task-formplugin", new Object[0]));
                return;
            }
            // Each task's priority id is collected, so the picker lists only enabled levels that
            // selected tasks already use.
            Long priority = (Long)map.get("priority");
            priorityIdSet.add(priority);
        }
        // The task info is cached as JSON, because the picker result arrives later in
        // closedCallBack, where the selection may have changed.
        this.getPageCache().put(SELECTED_TASK_INFO, SerializationUtils.toJsonString(myTaskListInfo));
        ListShowParameter para = new ListShowParameter();
        para.setLookUp(true);
        para.setBillFormId("task_tasklevel");
        para.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setMultiSelect(false);
        // 不显示标题（确定，取消旁边的那个文字）
        para.setShowTitle(false);
        para.setHasRight(true);
        // 添加关闭回调
        para.setCloseCallBack(new CloseCallBack(this, "task_modifypriority"));
        // 只显示所选任务的优先级中启用的
        ListFilterParameter filter = new ListFilterParameter();
        QFilter idFilter = new QFilter("id", "in", priorityIdSet);
        QFilter enableFilter = new QFilter("enable", "=", '1');
        filter.setFilter(idFilter.and(enableFilter));
        para.setListFilterParameter(filter);

        this.getView().showForm(para);
    }

    /**
     * 取消暂挂对应操作
     */
    private void taskUnpending(ListSelectedRowCollection selectedRows) {
        // Every selected task must be paused. The first one that is not stops the operation before
        // any state changes.
        Set<Long> selectedIds = new HashSet<>(8);
        for (ListSelectedRow listSelectedRow : selectedRows) {
            Long selectedRowId = (Long)listSelectedRow.getPrimaryKeyValue();
            selectedIds.add(selectedRowId);
            DynamicObjectCollection selectedRowData = TaskQueryServiceHelper.getDataTasklist(selectedRowId, false);
            // 获取任务状态
            String state = (String)selectedRowData.get(0).get("state");
            // 只能在暂挂状态操作取消暂挂
            if (!TaskStateEnum.PAUSE.getValue().equals(state)) {
                this.getView().showTipNotification(ResManager.loadKDString("只有暂挂状态的任务才可以取消暂挂",
                    "TaskAdministrateListPlugin_20", "ssc-task-formplugin", new Object[0]));
                return;
            }
        }
        List<Long> selectedRowIds = new ArrayList<>(selectedIds);
        TaskPauseOrCancel taskPauseOrCancel = new TaskPauseOrCancel();
        // A null parameter map and false ask TaskPauseOrCancel to cancel the pause; approveop is
        // then set to "1" for each task.
        taskPauseOrCancel.changeTaskState(selectedRowIds, null, false);
        saveApproveop(selectedRowIds);
        this.getView().showSuccessNotification(ResManager.loadKDString("取消暂挂成功。",
            "MytaskListPlugin_48", "ssc-task-formplugin", new Object[0]));
        refreshBillList(true);
    }

    /**
     * 将任务的处理情况approveop置为1
     *
     * @param selectedRowIds id集合
     */
    private void saveApproveop(List<Long> selectedRowIds) {
        // Loads only approveop and saves each task with approveop set to "1".
        QFilter toDisfilter = new QFilter("id", "in", selectedRowIds);
        DynamicObject[] taskObjs =
                BusinessDataServiceHelper.load("task_task", "approveop", new QFilter[]{toDisfilter});
        for (DynamicObject taskObj : taskObjs) {
            taskObj.set("approveop", "1");
        }
        SaveServiceHelper.save(taskObjs);
    }

    /**
     * Every selected task must be awaiting audit or waiting for image re-upload. Otherwise a tip
     * is shown and no dialog opens.
     */
    private void taskPending(ListSelectedRowCollection selectedRows) {
        // 选中的任务id
        List<Long> taskIds = new ArrayList<>(10);
        for (ListSelectedRow listSelectedRow : selectedRows) {
            Long selectedRowId = (Long)listSelectedRow.getPrimaryKeyValue();
            taskIds.add(selectedRowId);
            DynamicObjectCollection selectedRowData = TaskQueryServiceHelper.getDataTasklist(selectedRowId, false);
            // 获取任务状态
            String state = (String)selectedRowData.get(0).get("state");
            // 暂挂 只能在待审核 或者 重传影像状态的任务提供
            if (!state.equals(TaskStateEnum.TO_BE_AUDIT.getValue())
                    && !state.equals(TaskStateEnum.REUPLOAD_IMAGE.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("只有待审核或影像重传状态的任务才可以暂挂",
                    "TaskAdministrateListPlugin_23", "ssc-task-formplugin", new Object[0]));
                return;
            }
        }
        openPendingDialog(taskIds);
    }

    /**
     * 打开审批意见页面
     *
     * @param key 操作标识
     */
    private void getShowTasAppreavel(String key) {
        // Opens the approval-opinion dialog in administrator mode. The close callback id is the
        // key, so "bar_repulse" returns to closedCallBack.
        FormShowParameter parameEdit = new FormShowParameter();
        parameEdit.setFormId("task_taskapprevalmessage");
        parameEdit.getShowParameter().setCustomParam("isTaskadministor", Boolean.TRUE);
        parameEdit.getOpenStyle().setShowType(ShowType.Modal);
        parameEdit.setCustomParam("key", key);
        // 关闭回调
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        parameEdit.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameEdit);
    }

    /**
     * 打开暂挂弹框 选择处理原因
     */
    private void openPendingDialog(List<Long> taskIds) {
        // Opens the pause-reason picker limited to reasons that are allowed and shared with the
        // task's center. The choice returns under task_taskpause.
        IFormView view = this.getView();
        ListShowParameter para = new ListShowParameter();
        para.setFormId("task_approvalpending");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.getOpenStyle().setTargetKey("tabap");
        para.setHasRight(true);
        ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                "MytaskListPlugin_1", "ssc-task-formplugin", new Object[0]));
            return;
        }
        // 业务单据标识
        Map<String, List<Long>> billInfo = TaskApprevalPluginUtil.getTaskBillInfo(taskIds);
        // 获取到可处理的
        PendingSelectorUtil pendingSelector = new PendingSelectorUtil();
        Set<Long> idSet = pendingSelector.getPendingIdBybilltypeAndTasktype();
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("id", "in", idSet));
        // 根据共享中心过滤暂挂原因
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("task_pendingreason",
            billInfo.get("sscid").get(0));
        filter.setFilter(filter.getFilter().and(baseDataFilter));
        para.setListFilterParameter(filter);
        // 添加关闭后的回调事件
        para.setCloseCallBack(new CloseCallBack(this, "task_taskpause"));
        // A cached "pending" JSON id list preselects reasons in the picker.
        String withdrawal = this.getPageCache().get("pending");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(withdrawal)) {
            // 设置缓存中的已选行
            para.setSelectedRows(SerializationUtils.fromJsonStringToList(withdrawal, Long.class).toArray());
        }
        view.showForm(para);
    }

    /**
     * 获取选中任务，提交审批
     *
     * @param key 动作
     */
    private void getTaskAndAppreval(String key, String mgs, String opinion, String innermsg) {
        // Sends each selected task's bill through the approval operation named by key, after
        // checking the bills' vouchers.
        ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
        if (selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
            return;
        }
        IFormView view = this.getView();
        List<Long> taskIds = VoucherUtil.getSelectedRowIds(selectedRows);
        DynamicObjectCollection taskVoucherInfos = VoucherUtil.getTaskVoucherInfos(taskIds, "task_task");
        String billnumber = null;
        long billID = 0;
        String billNo = null;
        // Only tasks with a numeric bill id are voucher-checked. The first failed check stops the
        // whole batch before any approval.
        if (!taskVoucherInfos.isEmpty()) {
            for (DynamicObject task : taskVoucherInfos) {
                if(StringUtils.isNumeric(task.getString("billid"))) {
                    billID = task.getLong("billid");
                    billnumber = task.getString("billnumber");
                    billNo = task.getString("billNo");
                    if (!VoucherUtil.voucherVerifyByReturn(billnumber, billID, view, null, billNo)) {
                        return;
                    }
                }
            }

        }

        // 提交审批
        for (int m = 0; m < selectedRows.size(); m++) {
            Long id = Long.valueOf(selectedRows.get(m).getPrimaryKeyValue() + "");
            DynamicObjectCollection col = TaskQueryServiceHelper.getDataTasklist(id, false);

            for (int i = 0; i < col.size(); i++) {
                String billid = col.get(i).getString("billid");

                long billtypeid = (Long)col.get(i).get("billtype");
                String isEmed = col.get(i).getString("billtype.isembed");
                String tasktypeid = col.get(i).getString("tasktypeid");

                Long personid = col.get(i).getLong("personid");
                // A task with no handler (personid 0) is processed under the current user's id.
                if (personid == 0) {
                    // 无处理人时使用当前用户
                    personid = RequestContext.get().getCurrUserId();
                }
                String state = col.get(i).getString("state");

                Object bizdata_tag = col.get(i).get("bizdata_tag");
                String bizdata = this.getBizData(bizdata_tag);
                Map<String, String> map = new HashMap<>();
                DynamicObjectCollection collection = TaskQueryServiceHelper.getDataOperationNumberAndtype(billtypeid);

                if (collection.size() > 0) {

                    for (int j = 0; j < collection.size(); j++) {
                        String billType = (String)collection.get(j).get("bindbill.number");
                        String erpNumber = collection.get(j).getString("externalerp.number");
                        DynamicObject dataEntity = null;
                        // Without a bizdata snapshot, the bill is loaded from the database.
                        // Otherwise it is rebuilt from the JSON using the bill type's entity type.
                        if (bizdata == null) {
                            ORM orm = ORM.create();
                            dataEntity = orm.getById(billType, Long.parseLong(billid));
                        } else {
                            DynamicObjectSerializationBinder binder =
                                    new DynamicObjectSerializationBinder((DynamicObjectType)ORM.create().getDataEntityType(billType));
                            DcJsonSerializer jser = new DcJsonSerializer(binder);
                            dataEntity = (DynamicObject)jser.deserializeFromString(bizdata, null);
                        }
                        map.put("billtypeid", billtypeid + "");
                        map.put("billTypeKey", billType);
                        map.put("billid", billid);
                        map.put("taskID", id + "");
                        map.put("innermsg", innermsg);
                        map.put("opinion", opinion);
                        map.put("isTaskadministor", "true");
                        map.put("isEmbed", isEmed);
                        map.put("erpNumber", erpNumber);
                        map.put("tasktypeid", tasktypeid);
                        map.put("personid", String.valueOf(personid));
                        map.put("state", state);
                        // 审批
                        try {
                            TaskApprevalUtil.doApproveOperation(key, dataEntity, map, this.getView(), null, null, false);
                        } catch (Exception e) {
                            log.error("Error on repulse, taskId: " + id, e);
                        }
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("业务单据不存在或配置的操作不存在！",
                        "TaskAdministrateListPlugin_24", "ssc-task-formplugin", new Object[0]));
                }
            }
        }
        refreshBillList(true);
    }

    /**
     * 处理 biz_data
     *
     * @param bizdataTag biz_data
     * @return 处理biz_data
     */
    private String getBizData(Object bizdataTag) {
        // Null and empty tags both give null, so the caller falls back to loading the bill by id.
        String bizdata = null;
        if (bizdataTag != null) {
            String bizdataString = bizdataTag.toString();
            if (!StringUtils.isEmpty(bizdataString)) {
                bizdata = bizdataString;
            }
        }
        return bizdata;
    }

    /**
     * 分配人员 重分配处理
     *
     * @param itemKey      操作键值
     * @param selectedRows 选中的数据
     */
    private void selectedDisPerson(String itemKey, ListSelectedRowCollection selectedRows) {
        // Checks the selected tasks and opens the workload picker for assignment or
        // redistribution. Any failed row stops the whole action.
        Map<Long, Integer> selectedTasks = getSelectedRowIndexInfo();

        List<String> tTypeBTypeList = new ArrayList<>(8);
        List<String> orgIDList = new ArrayList<>(8);
        List<String> sscList = new ArrayList<>(2);
        Set<Long> userGroupSet = new HashSet<>(8);

        QFilter taskIdFilter = new QFilter("id", "in", selectedTasks.keySet());
        // 标志数据库获取以及遍历是否OK
        boolean hasData = false;
        // 若是重分配操作，需要过滤出在途中的任务
        boolean isRedistribute = "admin_redistribution".equals(itemKey);

        StringBuilder tipMsg = new StringBuilder();
        // The dataset is closed by try-with-resources. Tasks deleted since selection simply do not
        // appear in it.
        try (DataSet taskDS = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".query task", "task_task",
            "id,tasktypeid,billtype,state,orgid,sscid,usergroup", new QFilter[] {taskIdFilter}, null)) {
            for (Row taskRow : taskDS) {
                hasData = true;
                Long taskId = taskRow.getLong("id");
                // 状态异常或已回收的任务不可分配
                String result = checkTaskState(itemKey, taskRow.getString("state"), selectedTasks.get(taskId) + 1);
                if (result.length() > 0) {
                    tipMsg.append(result).append("\n");
                    continue;
                }
                // 若是重分配操作需要检测任务的互斥缓存，存在互斥缓存不允许重分配
                if (isRedistribute && MutexCacheHelper.containsMutexCache(String.valueOf(taskId))) {
                    tipMsg.append(String.format(ResManager.loadKDString("第%s行任务正在审批中，无法重分配。",
                        "TaskAdministrateListPlugin_87", "ssc-task-formplugin", new Object[0]),
                        selectedTasks.get(taskId) + 1));
                    tipMsg.append("\n");
                    continue;
                }
                // Task type and bill type are joined with a comma, for example "12,34", one entry
                // per accepted task.
                tTypeBTypeList.add(taskRow.getString("tasktypeid") + "," + taskRow.getString("billtype"));
                orgIDList.add(taskRow.getString("orgid"));
                sscList.add(taskRow.getString("sscid"));
                userGroupSet.add(taskRow.getLong("usergroup"));
            }
        }
        // No rows at all means every selected task is gone; this is checked before the collected
        // messages.
        if (!hasData) {
            this.getView().showTipNotification(ResManager.loadKDString("该任务状态更新，请刷新后再试！",
                "TaskAdministrateListPlugin_25", "ssc-task-formplugin", new Object[0]));
            return;
        } else if (tipMsg.length() > 0) {
            this.getView().showTipNotification(tipMsg.toString());
            return;
        }

        String pageCacheByKey = getPageCacheByKey("identity");
        // Non-sysadmin identities must manage every task's group in its center.
        // UserGroupUtil.allMyManageGroup returning false stops the action here.
        if (!"sysadmin".equals(pageCacheByKey)
            && !UserGroupUtil.allMyManageGroup(sscList, userGroupSet, this.getView())) {
            return;
        }
        // 打开分配人员列表
        FormShowParameter showParamter = new FormShowParameter();
        showParamter.setCustomParam("operation", itemKey);
        showParamter.setCustomParam("taskdis", new ArrayList<>(selectedTasks.keySet()));
        // 行id和行索引的对应关系
        showParamter.setCustomParam("task2Index", selectedTasks);
        showParamter.setCustomParam("taskdisParameters", tTypeBTypeList);
        showParamter.setCustomParam("orgIDList", orgIDList);
        showParamter.setCustomParam("sscs", sscList);
        // 传参数，标识是否是管理员。（为了业务组过滤）
        showParamter.setCustomParam("identity", pageCacheByKey);

        showParamter.setFormId("task_userworkload");
        showParamter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, itemKey);
        showParamter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParamter);
    }

    /**
     * Returns "" when the state allows the action, or a message naming the 1-based row. An unknown
     * state is rejected for both actions, and a recycled task is rejected for assign and
     * redistribute.
     */
    private String checkTaskState(String itemKey, String state, int rowIndex) {
        StringBuilder sb = new StringBuilder();
        TaskStateEnum taskState = TaskStateEnum.getTaskState(state);
        if (taskState == null) {
            return sb.append(String.format(
                ResManager.loadKDString("第%s行", "TaskAdministrateListPlugin_81", "ssc-task-formplugin", new Object[0]),
                rowIndex))
                .append(ResManager.loadKDString("任务状态异常。",
                    "TaskAdministrateListPlugin_80", "ssc-task-formplugin", new Object[0]))
                .toString();
        } else if (taskState == TaskStateEnum.RECYCLE) {
            switch (itemKey) {
                case "admin_assigntask":
                    sb.append(String.format(ResManager.loadKDString("第%s行回收任务不能分配人员。",
                        "TaskAdministrateListPlugin_30", "ssc-task-formplugin", new Object[0]), rowIndex));
                    break;
                case "admin_redistribution":
                    sb.append(String.format(ResManager.loadKDString("第%s行回收任务不能重分配。",
                        "TaskAdministrateListPlugin_31", "ssc-task-formplugin", new Object[0]), rowIndex));
                    break;
                default:
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * 重新加载
     */
    private void refreshBillList(boolean isClearSelected) {
        // Clearing the selection is optional, because cancel-recycle keeps the rows selected.
        BillList list = this.getControl("billlistap");
        if (isClearSelected) {
            list.clearSelection();
        }
        list.refresh();
    }

    /**
     * 根据池类型设置按钮状态
     *
     * @param key 池类型
     */
    private void setButtonState(String key) {
        // A null or empty key is treated as to-be-distributed. Keys matching no branch, such as
        // "-1", leave the toolbar as it is.
        if (null == key || key.length() == 0) {
            key = TaskPoolTypeEnum.TO_BE_DIS.getValue();
        }

        IFormView view = this.getView();
        if (key.equals(TaskPoolTypeEnum.TO_BE_DIS.getValue())) {
            setUnprocessButton(view);
        } else if (key.equals(TaskPoolTypeEnum.PROCESSING.getValue())) {
            setProcessingButton(view);
        } else if (key.equals(TaskPoolTypeEnum.COMPLETE.getValue()) || key.equals("6")) {
            setFinishProcessButton(view);
        } else if (key.equals(TaskPoolTypeEnum.TO_UPLOAD_IMAGE.getValue())) {
            setUnuploadButton(view);
        }
    }

    /**
     * @param taskIds 任务id
     * @param flag    操作标记
     * @return 是否成功
     */
    private TaskStateChangeResult updateStateAndRecord(List<Long> taskIds, String flag) {
        // Moves tasks into or out of the recycled state and records a state-change row for each
        // task it changes.
        TaskStateChangeResult changeResult = new TaskStateChangeResult();
        changeResult.setOpKey(flag);

        Long personId = Long.parseLong(RequestContext.get().getUserId());
        Date now = new Date();
        boolean isBack = "back".equals(flag);
        List<DynamicObject> stateChangeList = new ArrayList<>(10);
        QFilter idFil = new QFilter("id", "in", taskIds);
        String selProperties = "id,billtype,tasktypeid,pooltype,state,personid,innermsg,assignid,source,sscid,autoprocessresult";
        DynamicObject[] tasksArr = BusinessDataServiceHelper.load("task_task", selProperties, new QFilter[] {idFil});
        // No task loaded means every selected task has been deleted.
        if (tasksArr.length == 0) {
            changeResult.setSuccess(false);
            changeResult.setErrorMsg(ResManager.loadKDString("您选择的任务可能已被删除",
                "TaskAdministrateListPlugin_41", "ssc-task-formplugin", new Object[0]));
            return changeResult;
        }
        // 可变更状态的任务集合
        List<DynamicObject> tasksList = new ArrayList<>(Arrays.asList(tasksArr));
        Iterator<DynamicObject> it = tasksList.iterator();
        while (it.hasNext()) {
            DynamicObject taskDynObj = it.next();
            Long taskId = taskDynObj.getLong("id");
            Long billType = taskDynObj.getLong("billtype.id");
            String state = taskDynObj.getString("state");
            Long taskType = taskDynObj.getLong("tasktypeid.id");

            DynamicObject stateChange = BusinessDataServiceHelper.newDynamicObject("task_statechange");
            stateChange.set("jobid", taskId);
            stateChange.set("oldjobstate", state);
            stateChange.set("changetime", now);
            stateChange.set("operatorid", personId);
            // Recycling accepts only tasks awaiting audit or waiting for image re-upload. Others
            // are dropped from tasksList and count as failed.
            if (isBack) {
                if (!TaskStateEnum.TO_BE_AUDIT.getValue().equals(state)
                    && !TaskStateEnum.REUPLOAD_IMAGE.getValue().equals(state)) {
                    // 非 待审核 影像重传 状态的任务不允许回收
                    it.remove();
                    continue;
                }
                // A recycled task loses its handler and inner message and returns to the
                // to-be-distributed pool. Its change record uses operation code "13".
                stateChange.set("newjobstate", TaskStateEnum.RECYCLE.getValue());
                stateChange.set("operation", "13");
                taskDynObj.set("state", TaskStateEnum.RECYCLE.getValue());
                // 将责任人置空
                taskDynObj.set("personid", null);
                // 池类型置为待分配
                taskDynObj.set("pooltype", TaskPoolTypeEnum.TO_BE_DIS.getValue());
                // 把审批消息置空
                taskDynObj.set("innermsg", null);

                taskDynObj.set("autoprocessresult", null);
                // 流程任务同步更新流程消息及审批记录
                if (isWfWork(taskDynObj)) {
                    TaskWorkFlowUtil.updateWfMsg(taskDynObj, true);
                    updateWfState(taskDynObj);
                    updateWfAuditMsg(taskDynObj);
                }

            } else {
                // Cancel-recycle accepts only recycled tasks and returns them to
                // to-be-distributed, with operation code "15".
                if (!TaskStateEnum.RECYCLE.getValue().equals(state)) {
                    // 非 回收 状态的任务不允许取消回收
                    it.remove();
                    continue;
                }
                stateChange.set("newjobstate", TaskStateEnum.TO_BE_DIS.getValue());
                stateChange.set("operation", "15");
                taskDynObj.set("state", TaskStateEnum.TO_BE_DIS.getValue());
            }
            stateChange.set("tasktype", taskType);
            stateChange.set("billtype", billType);
            stateChangeList.add(stateChange);
        }
        if (CollectionUtils.isEmpty(stateChangeList)) {
            changeResult.setSuccess(false);
            changeResult.setErrorMsg(isBack
                ? ResManager.loadKDString("请选择待审核状态的任务。", "TaskAdministrateListPlugin_84",
                    "ssc-task-formplugin", new Object[0])
                : ResManager.loadKDString("请选择回收状态的任务。", "TaskAdministrateListPlugin_7",
                    "ssc-task-formplugin", new Object[0]));
            return changeResult;
        }
        int tasksListSize = tasksList.size();
        // Change records and tasks are saved in one new transaction. A KDException marks it for
        // rollback and returns an error result.
        try (TXHandle h = TX.requiresNew("ssc_taskadminlist_back")) {
            try {
                SaveServiceHelper.save(stateChangeList.toArray(new DynamicObject[stateChangeList.size()]));
                SaveServiceHelper.save(tasksList.toArray(new DynamicObject[tasksListSize]));
            } catch (KDException e) {
                h.markRollback();
                log.error(this.getClass() + ".updateStateAndRecord() except.", e);
                changeResult.setSuccess(false);
                changeResult.setErrorMsg(ResManager.loadKDString("系统异常，请联系管理员",
                    "TaskAdministrateListPlugin_42", "ssc-task-formplugin", new Object[0]));
                return changeResult;
            }
        }

        changeResult.setSuccess(true);
        changeResult.setCompletedNum(tasksListSize);
        // Failed equals loaded minus changed. For example, 3 loaded and 2 changed gives 1 failed;
        // selected tasks that were not found count in neither number.
        changeResult.setFailedNum(tasksArr.length - tasksListSize);
        return changeResult;
    }

    /**
     * 判断是否为流程任务
     *
     * @param taskDynObj taskDynObj
     * @return boolean
     */
    private boolean isWfWork(DynamicObject taskDynObj) {
        // A non-empty assignid marks the task as a workflow task.
        String wfTaskId = taskDynObj.getString("assignid");
        return StringUtils.isNotEmpty(wfTaskId);
    }

    private void updateWfState(DynamicObject taskDynObj) {
        TaskWorkFlowUtil.updateMsgCreateTask(new DynamicObject[] {taskDynObj}, ResManager.loadKDString("一级审批",
            "TaskAdministrateListPlugin_46", "ssc-task-formplugin", new Object[0]));
    }

    /**
     * @param taskDynObj taskDynObj
     */
    private void updateWfAuditMsg(DynamicObject taskDynObj) {
        // Each node record of the task gets handler 0, the current time and the TODEL audit state,
        // and they are saved together.
        Long taskid = (Long)taskDynObj.getPkValue();
        DynamicObject[] updateRecords = BusinessDataServiceHelper.load("task_partaskinstnode",
            "personid,dealdate,taskstate", new QFilter[] {new QFilter("taskid", "=", taskid)});
        if (updateRecords.length > 0) {
            for (DynamicObject updateRecord : updateRecords) {
                // 将任务处理人置空
                updateRecord.set("personid", Long.valueOf(0));
                updateRecord.set("dealdate", new Date());
                updateRecord.set("taskstate", AuditStateEnum.TODEL.getState());
            }
            SaveServiceHelper.save(updateRecords);
        }
    }

    /**
     * 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Handles dialogs by action id; each branch matches a dialog opened elsewhere in this
        // plugin.
        String actionId = e.getActionId();
        if ("bar_repulse".equals(actionId) && e.getReturnData() != null) {
            Map<String, String> ret = (Map<String, String>)e.getReturnData();
            String opinion = ret.get("opinion");
            String innermsg = ret.get("innermsg");
            if ("bar_repulse".equals(e.getActionId())) {
                this.getTaskAndAppreval(e.getActionId(),
                    ResManager.loadKDString("打回", "TaskAdministrateListPlugin_37", "ssc-task-formplugin", new Object[0]),
                    opinion, innermsg);
            }
        }
        // The assignment picker returns a JSON summary string, which is shown before the list
        // refreshes.
        if (("admin_assigntask".equals(actionId) || "admin_redistribution".equals(actionId))
            && e.getReturnData() != null) {
            String jsonString = (String)e.getReturnData();
            showTipNotificationByAssign(jsonString);
            refreshBillList(true);
        }
        if ("task_taskpause".equalsIgnoreCase(actionId)) {
            // The mutex check runs on the current selection before the return data is read, so
            // held rows block the pause even when the dialog returned data.
            Map<Long, Integer> selectedTasks = getSelectedRowIndexInfo();
            List<Long> selectedRowIds = new ArrayList<>(selectedTasks.keySet());

            StringBuilder tipMsg = new StringBuilder();
            for (Long taskId : selectedRowIds) {
                if (MutexCacheHelper.containsMutexCache(String.valueOf(taskId))) {
                    tipMsg.append(String.format(ResManager.loadKDString("第%s行任务正在审批中，无法暂挂。",
                            "TaskAdministrateListPlugin_94", "ssc-task-formplugin", new Object[0]),
                            selectedTasks.get(taskId) +  1));
                }
            }
            if (tipMsg.length() > 0) {
                getView().showTipNotification(tipMsg.toString());
                return;
            }

            Map<String, Object> returnData = (Map<String, Object>)e.getReturnData();
            if (e.getReturnData() == null) {
                return;
            }
            // The chosen reason ids become one text via PendingSelectorUtil. The tasks are paused
            // with it, then saved with that opinion and approveop "3".
            List<Long> pendingids = (List<Long>)returnData.get("pendingids");
            PendingSelectorUtil rescanSelectorUtil = new PendingSelectorUtil();
            String pending = rescanSelectorUtil.transformPending(pendingids);
            TaskPauseOrCancel taskPauseOrCancel = new TaskPauseOrCancel();
            Map<String, Object> paraMap = new HashMap<>();
            paraMap.put("message", pending);
            taskPauseOrCancel.changeTaskState(selectedRowIds, paraMap, true);
            if (selectedRowIds.size() >= 1) {
                // 为任务补充暂挂原因并设置处理情况
                QFilter toDisfilter = new QFilter("id", "in", selectedRowIds);
                DynamicObject[] taskArray =
                        BusinessDataServiceHelper.load("task_task", "id,pendingopinion,approveop", new QFilter[]{toDisfilter});
                Arrays.stream(taskArray).forEach(s -> {
                    s.set("pendingopinion", pending);
                    s.set("approveop", "3");
                });
                SaveServiceHelper.save(taskArray);
            }
            BillList entryentity = ((BillList)this.getControl("billlistap"));
            entryentity.clearSelection();
            getView().updateView("billlistap");
            this.getView().showSuccessNotification(
                ResManager.loadKDString("暂挂成功。", "MytaskListPlugin_49", "ssc-task-formplugin", new Object[0]));
        }
        if ("task_cancelpause".equalsIgnoreCase(actionId)) {
            refreshBillList(true);
        }
        if ("task_modifypriority".equalsIgnoreCase(actionId)) {
            // 未选择数据关闭时返回值为空
            if (e.getReturnData() == null) {
                this.getPageCache().remove(SELECTED_TASK_INFO);
                return;
            }
            ListSelectedRow returnData = ((ListSelectedRowCollection)e.getReturnData()).get(0);
            Long taskLevelId = (Long)returnData.getPrimaryKeyValue();
            TaskModifyPriority taskModifyPriority = new TaskModifyPriority();
            List<Map<String, Object>> taskListInfo =
                SerializationUtils.fromJsonStringToList(this.getPageCache().get(SELECTED_TASK_INFO), Map.class);
            // The first picked row's key is the new task level id, applied to the task info cached
            // when the picker opened.
            taskModifyPriority.modifyPriorityNew(taskListInfo, taskLevelId, getView(), "2");
            refreshBillList(true);
        }
        if ("disrule_match".equals(actionId)) {
            // A rule chosen in the query F7 opens the match result for the first selected task.
            if (e.getReturnData() == null) {
                return;
            }
            ListSelectedRowCollection returnDatas = (ListSelectedRowCollection)e.getReturnData();
            // 打开分配结果页面
            openDisRuleMatchResult(
                ((BillList)this.getControl("billlistap")).getSelectedRows(), returnDatas);
        }
    }

    /**
     * @param e 创建新数据后事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the assign, recycle, flowchart and voucher-generation buttons, then sets up
        // identity and caller parameters before hiding other pages' buttons.
        super.afterCreateNewData(e);
        isFirstInitialForCommonFilter = true;
        IFormView view = this.getView();
        view.setVisible(Boolean.FALSE, "assigningtasks");// 分配
        view.setVisible(Boolean.FALSE, "backtaskassigning");// 回收
        view.setVisible(Boolean.FALSE, "viewflowchart1");// 流程图
        view.setVisible(Boolean.FALSE, "genvoucher");
        identifyCurrentUser();
        filterTaskDataFromHeadPage();
        // 隐藏我的任务页面的一些按钮
        hideMyTaskButton();
    }

    /**
     * 初始化当前用户身份标识
     */
    private void identifyCurrentUser() {
        // Stores an empty identity, which the "sysadmin" checks elsewhere read from the page
        // cache.
        RequestContext.get().getUserId();
        getPageCache().put("identity", "");
    }

    /**
     * 隐藏我的任务及质检页面的按钮，共享任务维护页面显示维护相关按钮
     */
    private void hideMyTaskButton() {
        // Hides buttons that belong to the my-task and quality-check pages.
        this.getView()
            .setVisible(Boolean.FALSE,
                new String[] {"mytask_pass", "mytask_nopass", "mytask_viewphoto", "mytask_viewphotocheck",
                    "mytask_pause", "mytask_modifypriority", "mytask_ask", "mytask_viewflowchart",
                    "mytask_qingviewlist", "mytask_more", "maintenance", "identifyinginvoice",
                    "quality_returnassigntask", "quality_delete", "quality_assignimme", "quality_assigntask",
                    "quality_viewphoto", "quality_qingviewlist", "quality_export", "checkvoucherbtn", 
                    "removemutexcache","quality_recycle", "quality_cancelrecycle", "quality_pause",
                    "quality_cancelpause", "quality_discard", "btncirculation", "circulatelog"});
        // The task-maintenance form shows maintenance, invoice recognition and mutex-cache removal
        // again.
        if (this.getView().getEntityId().equals("task_administratemain")) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"maintenance", "identifyinginvoice", "removemutexcache"});
        }
    }

    /**
     * 处理中设置按钮的状态
     *
     * @param view 视图
     */
    private void setProcessingButton(IFormView view) {
        // Hide runs before show, so a key in both lists ends up visible.
        List<String> hideButtons = Arrays.asList("admin_assigntask", "admin_cancleback", "admin_disrulequery", "admin_repulse", "recalctime");
        List<String> showButtons =
            Arrays.asList("admin_viewphoto", "admin_pause", "admin_redistribution", "admin_modifypriority",
                "admin_back", "admin_viewflowchart", "admin_qingviewlist", "admin_more", "admin_delete",
                "admin_statetracker", "admin_exportexcel");
        view.setVisible(Boolean.FALSE, hideButtons.toArray(new String[4]));
        view.setVisible(Boolean.TRUE, showButtons.toArray(new String[11]));
    }

    /**
     * 待扫描中设置按钮的状态
     *
     * @param view 视图
     */
    private void setUnuploadButton(IFormView view) {
        // admin_repulse appears in both lists; because show runs second, it ends up visible.
        List<String> hideButtons = Arrays.asList("admin_pause", "admin_redistribution", "admin_back",
            "admin_repulse", "admin_viewphoto", "admin_assigntask", "admin_modifypriority", "admin_cancleback", "admin_disrulequery", "recalctime");

        List<String> showButtons =
            Arrays.asList("admin_repulse", "admin_viewflowchart", "admin_qingviewlist", "admin_more", "admin_delete",
                "admin_statetracker", "admin_exportexcel");
        view.setVisible(Boolean.FALSE, hideButtons.toArray(new String[8]));
        view.setVisible(Boolean.TRUE, showButtons.toArray(new String[7]));
    }

    /**
     * 待分配中设置按钮的状态
     *
     * @param view 视图
     */
    private void setUnprocessButton(IFormView view) {
        List<String> hideButtons = Arrays.asList("admin_pause", "admin_redistribution", "admin_back",
            "admin_repulse", "recalctime");
        List<String> showButtons =
            Arrays.asList("admin_viewphoto", "admin_assigntask", "admin_modifypriority", "admin_cancleback",
                "admin_viewflowchart", "admin_qingviewlist", "admin_more", "admin_delete",
                "admin_statetracker", "admin_disrulequery", "admin_exportexcel");
        view.setVisible(Boolean.FALSE, hideButtons.toArray(new String[4]));
        view.setVisible(Boolean.TRUE, showButtons.toArray(new String[11]));
    }

    /**
     * 办结中设置按钮的状态
     *
     * @param view 视图
     */
    private void setFinishProcessButton(IFormView view) {
        // The complete pool shows recalculation and hides every action that changes task state.
        List<String> hideButtons = Arrays.asList("admin_pause", "admin_redistribution", "admin_cancleback",
            "admin_back", "admin_repulse", "admin_assigntask", "admin_modifypriority", "admin_delete", "admin_disrulequery");
        List<String> showButtons = Arrays.asList("admin_viewphoto", "admin_viewflowchart", "admin_qingviewlist",
                "admin_more", "admin_statetracker", "admin_exportexcel", "recalctime");
        view.setVisible(Boolean.FALSE, hideButtons.toArray(new String[9]));
        view.setVisible(Boolean.TRUE, showButtons.toArray(new String[6]));
    }

    /**
     * 获取选中的id
     *
     * @return 获取选中的id集合
     */
    private List<Long> getSelectedRowIds() {
        ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
        List<Long> selectedRowIds = new ArrayList<>(8);
        for (ListSelectedRow listSelectedRow : selectedRows) {
            Long selectedRowId = Long.valueOf(listSelectedRow.getPrimaryKeyValue() + "");
            selectedRowIds.add(selectedRowId);
        }
        return selectedRowIds;
    }

    /**
     * Maps each selected primary key to its row key. Callers add 1 to get the row number shown to
     * the user.
     */
    private Map<Long, Integer> getSelectedRowIndexInfo() {
        ListSelectedRowCollection selectedRows = ((BillList)this.getControl("billlistap")).getSelectedRows();
        Map<Long, Integer> rowIndexMap = new HashMap<>(8);
        for (ListSelectedRow selectedRow : selectedRows) {
            rowIndexMap.put((Long)selectedRow.getPrimaryKeyValue(), selectedRow.getRowKey());
        }
        return rowIndexMap;
    }

    /*
     * 该插件方法用来实现超链事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs hyperlinkclickargs) {
        // Cancels the platform's default link handling and opens the approval page for a subject
        // click, reading history in the complete pool.
        super.billListHyperLinkClick(hyperlinkclickargs);
        hyperlinkclickargs.setCancel(true);
        HyperLinkClickEvent args = hyperlinkclickargs.getHyperLinkClickEvent();
        IFormView view = this.getView();
        String clickPoolType = getPageCachePooltype();
        String fileldName = args.getFieldName();
        ListSelectedRowCollection selectedRows = ((BillList)view.getControl("billlistap")).getSelectedRows();
        if ("subject".equals(fileldName)) {
            if (selectedRows.size() == 0) {
                view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "TaskAdministrateListPlugin_5", "ssc-task-formplugin", new Object[0]));
                return;
            }
            int rowIndex = args.getRowIndex();
            // Uses the selected row whose key equals the clicked row index. If the clicked row is
            // not selected, null is passed on as the task id.
            Long taskId = getSelectRowId(selectedRows, rowIndex);
            boolean isHisTask = false;
            if (TaskPoolTypeEnum.COMPLETE.getValue().equals(clickPoolType)) {
                isHisTask = true;
            }
            TaskApprevalHelper.showFormToApprove(view, taskId, isHisTask, null,
                    TaskApprovePageInvokerEnum.TASK_ADMIN_LIST.getValue());
        }
    }

    /**
     * 获取选中的行id
     *
     * @param selectedRows
     * @param rowIndex
     * @return 选中行id
     */
    private Long getSelectRowId(ListSelectedRowCollection selectedRows, int rowIndex) {
        for (int i = 0; i < selectedRows.size(); i++) {
            ListSelectedRow listSelectedRow = selectedRows.get(i);
            int rowKey = listSelectedRow.getRowKey();
            if (rowIndex == rowKey) {
                return Long.valueOf(selectedRows.get(i).getPrimaryKeyValue() + "");
            }
        }
        return null;
    }

    /*
     * 该插件方法用来屏蔽双击弹出窗口事件
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent listrowclickevent) {
        // Cancels double-click, so rows open only through the subject link.
        listrowclickevent.setCancel(true);
    }

    /**
     * 首页过来时需要添加的过滤条件
     */
    private void addFilterForHeadPage() {
        QFilter headPageFilter = new QFilter("id", "<>", "-100");

        // 判断统计类型
        String opr = getCustomParamaterValue("opr");
        // 领取已完成、已完成
        if ("receivecomplete".equals(opr) || "complete".equals(opr)) {
            Date nowDate = new Date();
            Date startDate = null;
            Date endDate = null;
            // 根据时间类型设置筛选范围
            try {
                // isToday "true" gives today's start and end; any other value gives the start of
                // the first day of the month through the end of today.
                String isToday = getCustomParamaterValue("isToday");
                if ("true".equals(isToday)) {
                    startDate = DateUtil.getCurDateForm(nowDate, true);
                    endDate = DateUtil.getCurDateForm(nowDate, false);
                } else {
                    Date firstDay = DateUtil.getFirstDayOfMonth(nowDate);
                    startDate = DateUtil.getCurDateForm(firstDay, true);
                    endDate = DateUtil.getCurDateForm(nowDate, false);
                }
            } catch (ParseException e) {
                // A date parse failure is rethrown as a system-error KDException.
                throw new KDException(e, BosErrorCode.systemError, new Object[0]);
            }

            if (startDate != null && endDate != null) {
                QFilter timefilter =
                    QFilter.of("completetime >= ? and completetime <= ?", new Object[] {startDate, endDate});
                if ("receivecomplete".equals(opr)) {
                    // 领取时间也需在范围内
                    timefilter = timefilter.and(QFilter.of("receivetime >= ? and receivetime <= ?", new Object[] {startDate, endDate}));
                }
                headPageFilter = headPageFilter.and(timefilter);
            }
        }
    }

    /**
     * 打开分配查询F7页面
     *
     * @param taskid 需要查询的任务ID
     */
    private void openDisRuleQueryf7(String taskid) {
        ListShowParameter para = new ListShowParameter();
        ListFilterParameter filterParameter = new ListFilterParameter();
        para.setLookUp(true);
        para.setBillFormId("task_disrule_query");
        para.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setMultiSelect(false);
        // 不显示标题（确定，取消旁边的那个文字）
        para.setShowTitle(false);
        para.setHasRight(true);
        para.setShowFilter(true);
        // Rules are limited to the cached shared center. Long.valueOf fails when no sscid is
        // cached.
        filterParameter.setFilter(new QFilter("ssccenter", "=", Long.valueOf(getPageCache().get("sscid"))));
        para.setListFilterParameter(filterParameter);
        para.setCustomParam("taskid", taskid);
        // 添加关闭后的回调事件
        para.setCloseCallBack(new CloseCallBack(this, "disrule_match"));
        // Organisation isolation is turned off for this F7 while the center filter is applied.
        para.setIsolationOrg(false);
        this.getView().showForm(para);
    }

    /**
     * 打开任务分配结果的展示界面
     */
    private void openDisRuleMatchResult(ListSelectedRowCollection selectedRows, ListSelectedRowCollection returnDatas) {
        // Only the first selected task and the first chosen rule are passed to the match result
        // page.
        String taskid = selectedRows.get(0).getPrimaryKeyValue().toString();
        String disRuleQueryId = returnDatas.get(0).getPrimaryKeyValue().toString();
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("task_disrule_match");
        showParam.setCustomParam("taskid", taskid);
        showParam.setCustomParam("disrulequeryid", disRuleQueryId);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParam);
    }

    /**
     * 权限校验
     *
     * @param operationKey
     * @param fromNumber
     * @return
     */

    private boolean permission(String operationKey, String fromNumber) {
        // 任务管理应用id
        String appId = "83bfebc8000020ac";
        // Both ids are parsed from strings, and a missing sscid in the cache throws. Only a
        // checkPermission result of 1 grants the action.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        Long sscId = Long.parseLong(this.getPageCacheByKey("sscid"));
        String permissionId = permissionMap.get(operationKey);
        int result = PermissionServiceHelper.checkPermission(userId, sscId, appId, fromNumber, permissionId);
        if (result == 1) {
            return true;
        }
        return false;
    }

    /**
     * 批量删除任务
     *
     * @param taskids
     */
    private List<DynamicObject> batchDeleteTasks(List<Long> taskids) {
        // Task details are read before deletion, so logging still has bill numbers. If none are
        // found, the result is an empty list.
        DynamicObjectCollection tasks = QueryServiceHelper.query("task_task", "id,billid,billtype,billnumber,billNo",
            new QFilter("id", "in", taskids).toArray());
        if (tasks == null || tasks.isEmpty()) {
            return new ArrayList<DynamicObject>();
        }
        Long[] successDeleteTaskIds = DeleteTaskUtil.deleteTasks(taskids.toArray(new Long[0]), RequestContext.get().getCurrUserId());
        // Keeps only the details whose id DeleteTaskUtil reports as deleted, so the caller counts
        // failures as selected minus kept.
        List<DynamicObject> rtnDyos = tasks.stream()
            .filter(dyo -> Arrays.asList(successDeleteTaskIds).contains(dyo.getLong("id"))).collect(Collectors.toList());
        return rtnDyos;
    }

    /**
     * 删除任务
     *
     * @param taskId
     * @return boolean
     * @throws Exception
     */
    private boolean deleteTask(long taskId) throws Exception {
        // Delegates single deletion to DeleteTaskUtil under the current user and returns its
        // result.
        return DeleteTaskUtil.deleteSingleTask(taskId, RequestContext.get().getCurrUserId());
    }

    /**
     * 打开单据前插件事件
     *
     * @param e e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Cancels opening when the user has no permitted shared center, or when the index page
        // passes a center the user lacks.
        super.preOpenForm(e);
        List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(),
            "task_administrate", "ssc");

        /*
         * sources 值为 TaskBusinessManageIndexPlugin 时从业务首页来，需要自己过滤 sscid 是否有权限
         */
        String source = "TaskBusinessManageIndexPlugin";
        Object sources = e.getFormShowParameter().getCustomParams().get("sources");
        // 业务首页传过来的 共享中心
        long sscIdParam =
            NumberUtils.toLong(e.getFormShowParameter().getCustomParams().get("sscid") + "", 0L);
        boolean noPermSscIdParam =
            source.equals(sources) && sscIdParam > 0L && !allPermSSC.contains(sscIdParam);

        if (allPermSSC.size() == 0 || noPermSscIdParam) {
            // 没有权限或者权限不足的时候 不打开页面，给出提示
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。",
                "TaskAdministrateListPlugin_85", "ssc-task-formplugin", new Object[0]));
        }
    }

    /*
     * 根据共享中心业务类型、池类型和页面控制查看凭证按钮的显示
     */
    private void hideVoucherBtn() {
        String sscid = this.getPageCache().get("sscid");
        String pooltype = getPageCachePooltype();
        // Hidden when the cached center's business type is true, when the pool is neither
        // processing nor complete, or on the maintenance form; otherwise shown.
        if (!StringUtils.isEmpty(sscid) && VoucherUtil.businessType(Long.parseLong(sscid))
                || (!TaskPoolTypeEnum.PROCESSING.getValue().equals(pooltype) && !TaskPoolTypeEnum.COMPLETE.getValue().equals(pooltype))
                || this.getView().getEntityId().equals("task_administratemain")) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"admin_checkvoucher"});
        }else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"admin_checkvoucher"});
        }
    }

    /**
     * Reports an assignment summary. A single task gets a success or failure toast; several tasks
     * get a dialog with the digest and error text. An empty string shows nothing.
     */
    private void showTipNotificationByAssign(String jsonString) {
        if (StringUtils.isNotEmpty(jsonString)) {
            Map<String, Object> returnDataMap =(Map<String, Object>) JSON.parseObject(jsonString, Map.class);
            Integer totalTaskCount = (Integer) returnDataMap.get("totalTaskCount");
            Integer totalSuccessCount = (Integer) returnDataMap.get("totalSuccessCount");
            String digest = (String) returnDataMap.get("digest");
            String errorMsg =  (String) returnDataMap.get("errorMsg");
            if (totalTaskCount == 1) {
                if (totalSuccessCount == 0) {
                    // A failed single task with no error text shows the default "assignment
                    // failed" message.
                    if (StringUtils.isEmpty(errorMsg)) {
                        errorMsg = ResManager.loadKDString("任务分配失败。", "TaskAdministrateListPlugin_102", "ssc-task-formplugin",
                                new Object[0]);
                    }
                    this.getView().showTipNotification(errorMsg);
                } else {
                    String successMsg = ResManager.loadKDString("任务分配成功。", "TaskAdministrateListPlugin_38", "ssc-task-formplugin",
                            new Object[0]);
                    this.getView().showSuccessNotification(successMsg);
                }
            } else {
                this.getView().showMessage(digest, errorMsg, MessageTypes.Default);
            }
        }
    }
}
