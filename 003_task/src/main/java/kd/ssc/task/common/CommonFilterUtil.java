/*
 * Builds the filter conditions and drop-down options that list-page filter containers use, mostly
 * scoped by the shared service center picked in the filter. Entity queries turn rows into
 * ComboItem options or id sets. The reset and depute-org methods store their results in the page
 * cache, as JSON or as serialized QFilter text, under a key built from a base key and the center
 * id, so a repeat call with the same key skips the query. The search-click handlers read the
 * center value out of the event and clear dependent filters when the center itself was changed.
 * They return one id, the id list, or a comma-joined string that getSscIdList splits again; the
 * values -1 and 0 mean no center restriction throughout.
 */
package kd.ssc.task.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.cache.CacheKey;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.formplugin.util.UserGroupUtil;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;

/**
 * @Description 高级过滤器构建工具类
 */
public class CommonFilterUtil {
    /**
     * Sentinel center value meaning no center restriction; it is compared with the center's
     * toString or its comma-joined form, so a Long -1 matches as well as the string.
     */
    public static final String COMMON_FILTER_SSCID_DEFAULT = "-1";
    /**
     * Second sentinel for no center restriction, handled exactly like COMMON_FILTER_SSCID_DEFAULT
     * wherever the two are checked.
     */
    public static final String COMMON_FILTER_SSCID_0 = "0";
    /**
     * Used only by handleUserGroupFilter to trace each narrowing step of the center list.
     */
    private static final Log log = LogFactory.getLog(CommonFilterUtil.class);

    /**
     * 获取启用标识的过滤条件
     *
     * @param metaName 实体名字
     * @return 启用且建立的QFilter
     */
    public static QFilter getEnableMetaQFilterByMetaName(String metaName) {
        // A blank or null name drops both the prefix and the dot, so the fields become plain
        // "enable" and "status"; "tasktype" instead gives "tasktype.enable" = "1" and
        // "tasktype.status" = "C".
        String point = ".";
        if (StringUtils.isBlank(metaName)) {
            metaName = "";
            point = "";
        }
        QFilter enableQF = new QFilter(metaName.concat(point).concat("enable"), "=", "1");
        QFilter stateQF = new QFilter(metaName.concat(point).concat("status"), "=", "C");
        return enableQF.and(stateQF);
    }

    /**
     * 获取被启用的规则的默认条件
     *
     * @return QFilter
     * @see QFilter
     */
    public static QFilter getEnableDisRuleQFilter() {
        // Every part is AND-ed, so a rule matches only when the rule itself, its org range, user
        // group, task type and bill type are all enabled at once.
        QFilter disruleDelEnable = getEnableMetaQFilterByMetaName("");
        QFilter orgEnable = getEnableMetaQFilterByMetaName("entryentity1.orgrange.FBasedataId");
        // The user group is tested only on its status against the AUDIT bill status and has no
        // enable flag, so it cannot go through getEnableMetaQFilterByMetaName.
        QFilter userGroupEnable = new QFilter("entryentity1.usergroup.status", "=", BillStatus.AUDIT.getStatus());
        QFilter taskTypeEnable = getEnableMetaQFilterByMetaName("tasktype");
        QFilter billTypeEnable = getEnableMetaQFilterByMetaName("entryentity.billtype");
        return disruleDelEnable.and(orgEnable).and(userGroupEnable).and(taskTypeEnable).and(billTypeEnable);
    }

    /**
     * 获取某实体的ComboItem列表，目前用于过滤框下拉选项
     *
     * @param entityName 实体名
     * @param filter     过滤条件
     * @param orderBys   排序字段
     * @return 下拉选项列表
     */
    public static List<ComboItem> getComboItems(String entityName, QFilter filter, String orderBys) {
        List<ComboItem> listcomitem = new ArrayList<>();
        //构建筛选数据
        QFilter[] filters = filter == null ? null : filter.toArray();
        // The DataSet is closed by try-with-resources even if reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "getComboItems-" + entityName,
                entityName,
                "id,name",
                filters,
                orderBys)) {
            Row row = null;
            String caption = null;
            String value = null;
            while (ds.hasNext()) {
                row = ds.next();
                caption = row.getString("name");
                value = row.getString("id");
                // Each row becomes one option whose caption is the name and whose value is the id
                // as a string, in the order that orderBys gives.
                listcomitem.add(new ComboItem(new LocaleString(caption), value));
            }
        }
        return listcomitem;
    }

    /**
     * 获取某实体的ComboItem列表，目前用于过滤框下拉选项
     *
     * @param entityName 实体名
     * @param filter     过滤条件
     * @return 下拉选项列表
     */
    public static List<ComboItem> getComboItems(String entityName, QFilter filter) {
        // Same query with no sort order.
        return getComboItems(entityName, filter, null);
    }

    /**
     * 获取某实体的id列表
     *
     * @param entityName 实体名
     * @param filter     过滤条件
     * @param orderBys   排序字段
     * @return Set<Long>
     */
    public static Set<Long> getEntityIds(String entityName, QFilter filter, String orderBys) {
        // A HashSet collapses duplicate ids, and any order that orderBys imposes is lost once ids
        // land here.
        Set<Long> retIds = new HashSet<>();
        //构建筛选数据
        QFilter[] filters = filter == null ? null : filter.toArray();
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "getEntityIds-" + entityName,
                entityName,
                "id",
                filters,
                orderBys)) {
            Row row = null;
            Long id = 0L;
            while (ds.hasNext()) {
                row = ds.next();
                id = row.getLong("id");
                retIds.add(id);
            }
        }
        return retIds;
    }

    /**
     * 获取某实体的id列表
     *
     * @param entityName 实体名
     * @param filter     过滤条件
     * @return Set<Long>
     */
    public static Set<Long> getEntityIds(String entityName, QFilter filter) {
        // Same id query with no sort order.
        return getEntityIds(entityName, filter, null);
    }

    /**
     * 设置下拉框，下拉选项使用页面缓存，缓存中已有时不再查询
     *
     * @param cacheKey           缓存key值
     * @param commonFilterColumn 需要设置的filter对象
     * @param entityName         实体名
     * @param filter             过滤条件
     * @param orderBys           排序字段
     * @param sscid              过滤条件的多协作中心key值
     */
    public static void resetComboItems(IPageCache pageCache, String cacheKey, CommonFilterColumn commonFilterColumn, String entityName, QFilter filter, String orderBys, Object sscid, boolean isDefaultSelect) {
        //每次调用的时候，清空原有列表
        List<ComboItem> taskTypeCbList = commonFilterColumn.getComboItems();
        // The column's own list is emptied first, so stale options do not linger even though a new
        // list is set further down.
        taskTypeCbList.clear();
        // The key mixes the base key with the center, so each center keeps its own cached option
        // list.
        String sscidKey = CacheKey.getSSCKey(cacheKey, sscid);
        //获取缓存中的结果
        String cbItemStr = pageCache.get(sscidKey);
        //待返回的结果
        List<ComboItem> retComboItems = new ArrayList<>(16);
        //如果缓存中存在结果，则从缓存中获取
        if (StringUtils.isNotEmpty(cbItemStr)) {
            // A cache hit restores the exact list written below, including a lone "不限" item, so
            // nothing is queried again.
            retComboItems = SerializationUtils.fromJsonStringToList(cbItemStr, ComboItem.class);
        } else {
            // 如果没有协作中心的标记，则只返回“不限”项；否则进行相关内容的处理和查询
            if ((null == sscid || CommonFilterUtil.COMMON_FILTER_SSCID_DEFAULT.equals(sscid.toString()) || CommonFilterUtil.COMMON_FILTER_SSCID_0.equals(sscid.toString()))) {
                // 如果没有多协作中心的限制，直接添加一个“不限”item，不进行查询
                retComboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限",
                        "CommonFilterUtil_0", "ssc-task-formplugin")), ""));
            } else {
                // Only a real center value reaches the query; the filter is expected to carry the
                // center condition already.
                retComboItems = CommonFilterUtil.getComboItems(entityName, filter, orderBys);
                if (retComboItems.size() == 0) {
                    // An empty result still yields one "不限" item with an empty value, so the
                    // option list is never empty and get(0) below has an item.
                    retComboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限",
                            "CommonFilterUtil_0", "ssc-task-formplugin")), ""));
                }
            }
            //再次将数据保存到缓存
            cbItemStr = SerializationUtils.toJsonString(retComboItems);
            // Both branches are cached, including the fallback item, so later calls with the same
            // key reuse it.
            pageCache.put(sscidKey, cbItemStr);
        }
        //设置过滤项
        commonFilterColumn.setComboItems(retComboItems);
        // 设置默认选中值
        if (isDefaultSelect) {
            // Picks the first option; with no center this is "不限", whose value is the empty
            // string.
            commonFilterColumn.setDefaultValue(retComboItems.get(0).getValue());
        } else {
            commonFilterColumn.setDefaultValue("");
        }
    }

    /**
     * 设置下拉框，下拉选项使用页面缓存，缓存中已有时不再查询
     *
     * @param cacheKey           缓存key值
     * @param commonFilterColumn 需要设置的filter对象
     * @param entityName         实体名
     * @param filter             过滤条件
     * @param sscid              过滤条件的多协作中心key值
     */
    public static void resetComboItems(IPageCache pageCache, String cacheKey, CommonFilterColumn commonFilterColumn, String entityName, QFilter filter, Object sscid, boolean isDefaultSelect) {
        // Same as the full overload with no sort order.
        CommonFilterUtil.resetComboItems(pageCache, cacheKey, commonFilterColumn, entityName, filter, null, sscid, isDefaultSelect);
    }


    /**
     * 委托给本服务中心的委托方
     *
     * @param cacheKey cacheKey 缓存key值
     * @return QFilter
     */
    public static QFilter getDeputeOrgOfSSCCenterFilter(IPageCache pageCache, String cacheKey, Object objSSCId) {
        if (objSSCId == null) {
            return null;
        }

        // A single id or a list is flattened to a comma string, e.g. [101, 102] becomes "101,102";
        // an empty list becomes "" and returns null below.
        String sscIdStr = getSscIdListString(objSSCId);
        if (StringUtils.isEmpty(sscIdStr) ||
                COMMON_FILTER_SSCID_DEFAULT.equals(sscIdStr) ||
                COMMON_FILTER_SSCID_0.equals(sscIdStr)) {
            // 如果没有多协作中心的限制，不做处理
            return null;
        }

        List<Long> sscIdList = getSscIdList(sscIdStr);
        // The key uses the joined string, so each distinct set of centers is cached separately.
        String sscidKey = CacheKey.getSSCKey(cacheKey, sscIdStr);
        String filterStr = pageCache.get(sscidKey);
        QFilter filter;
        if (StringUtils.isNotEmpty(filterStr)) {
            filter = QFilter.fromSerializedString(filterStr);
        } else {
            // The set unions the org ids returned for every selected center, so an org shared by
            // two centers appears once.
            Set<Long> deputeOrgIDs = new HashSet<>(sscIdList.size());
            for (Long sscId : sscIdList) {
                deputeOrgIDs.addAll(OrgUnitServiceHelper.getFromOrgs("12", sscId, "10"));
            }
            if (deputeOrgIDs.isEmpty()) {
                // Returning early skips the cache write, so a center with no result is queried
                // again on the next call.
                return null;
            }
            List<Integer> orgpattern = new ArrayList<>();
            orgpattern.add(Integer.valueOf(OrgpatternEnum.Company.getValue()));
            orgpattern.add(Integer.valueOf(OrgpatternEnum.BranchCompany.getValue()));

            QFilter deputeFilter = new QFilter("id", "in", deputeOrgIDs);

            QFilter orgPatternFilter = new QFilter("orgpattern", "in", orgpattern);

            // The cached filter needs both the id match and an org pattern of Company or
            // BranchCompany.
            filter = deputeFilter.and(orgPatternFilter);
            filterStr = filter.toSerializedString();
            pageCache.put(sscidKey, filterStr);
        }
        return filter;
    }

    /**
     * 委托给本服务中心的委托方
     *
     * @param cacheKey cacheKey 缓存key值
     * @return QFilter
     */
    public static QFilter getDeputeOrgOfSSCCenterFilter2(IPageCache pageCache, String cacheKey, Object objSSCId) {
        // Concatenation makes a null into "null", but the null test below runs first, so that
        // string is never parsed.
        String sscIdStr = objSSCId + "";
        if (objSSCId == null || StringUtils.isEmpty(sscIdStr) ||
                COMMON_FILTER_SSCID_DEFAULT.equals(sscIdStr) ||
                COMMON_FILTER_SSCID_0.equals(sscIdStr)) {
            // 如果没有多协作中心的限制，不做处理
            return null;
        }
        // Only a single numeric id works here; a list or other text makes Long.valueOf throw
        // NumberFormatException.
        Long sscId = Long.valueOf(sscIdStr);
        String sscidKey = CacheKey.getSSCKey(cacheKey, sscId);
        String filterStr = pageCache.get(sscidKey);
        QFilter filter;
        if (StringUtils.isNotEmpty(filterStr)) {
            filter = QFilter.fromSerializedString(filterStr);
        } else {
            List<Long> deputeOrgIDList = OrgUnitServiceHelper.getFromOrgs("12", sscId, "10");
            if (deputeOrgIDList == null || deputeOrgIDList.size() == 0) {
                return null;
            }
            // Unlike the multi-center version, no org pattern condition is added.
            filter = new QFilter("id", "in", deputeOrgIDList);
            pageCache.put(sscidKey, filter.toSerializedString());
        }
        return filter;
    }

    /**
     * 处理切换共享中心时共享中心筛选项与其他筛选项的联动处理
     *
     * @param args            过滤条件事件参数
     * @param sscFieldName    共享中心的字段名称
     * @param nullFieldValues 需要处理为空集合的字段名数组
     * @return object
     */
    public static Object handleCommonFilterNullWhenClickSwitchSSC(FilterContainerSearchClickArgs args, String sscFieldName, List<String> nullFieldValues) {
        // Returns the first value of the center filter, or null when there is none.
        return handleCommonFilterNullWhenClickSwitchSSC(args, sscFieldName, nullFieldValues, true);
    }


    /**
     * Joins the center filter values with commas; when no center filter is present the empty list
     * joins to "".
     */
    public static String handleMultiSelectSSC(FilterContainerSearchClickArgs args, String sscFieldName, List<String> nullFieldValues) {

        Object sscIdObj = handleCommonFilterNullWhenClickSwitchSSC(args, sscFieldName, nullFieldValues, false);
        return getSscIdListString(sscIdObj);
    }

    /**
     * 处理切换共享中心时共享中心筛选项与其他筛选项的联动处理
     *
     * @param args            过滤条件事件参数
     * @param nullFieldValues 需要处理为空集合的字段名数组
     * @return object
     */
    public static Object handleCommonFilterNullWhenClickSwitchSSC(FilterContainerSearchClickArgs args,
                                                                  String sscFieldName, List<String> nullFieldValues, boolean single) {
        // Set only when the filter the user just changed is the center field, compared without
        // regard to case.
        boolean isCleared = false;
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        // 点击切换共享中心时，将指定字段的值清空
        Map<String, List<Object>> curCommonFilterMap = args.getCurrentCommonFilter();
        if (curCommonFilterMap == null) {
            // DO NothingS
        } else {
            // 从当前操作的过滤条件中获取当前字段名
            List<Object> curFieldNames = curCommonFilterMap.get("FieldName");
            // The current filter is read through the first FieldName entry.
            String curComFieldName = curFieldNames.get(0).toString();
            // 如果当前字段是共享中心字段
            if (StringUtils.isNotEmpty(sscFieldName) && sscFieldName.equalsIgnoreCase(curComFieldName)) {
                isCleared = true;
            }
        }

        // 获取过滤条件中所有选择的信息
        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        // Only entries under "customfilter" are examined.
        List<Map<String, List<Object>>> comSelectFilters = map.get("customfilter");
        Object sscId = null;
        // Default for the list form, so callers get an empty list, not null, when no center filter
        // exists.
        Object sscIdList = Collections.emptyList();
        if (comSelectFilters == null || comSelectFilters.size() <= 0) {
            // DO NOTHING
        } else {
            // 遍历所有的过滤项
            for (int i = 0; i < comSelectFilters.size(); i++) {
                Map<String, List<Object>> filterMap = comSelectFilters.get(i);
                List<Object> values = filterMap.get("Value");
                List<Object> fieldNames = filterMap.get("FieldName");
                String curFieldName = fieldNames.get(0).toString();
                if (StringUtils.isNotEmpty(sscFieldName) && sscFieldName.equalsIgnoreCase(curFieldName)) {
                    // If several entries name the center field, the last one wins.
                    sscIdList = values;
                    sscId = values.get(0);
                } else {
                    // The nullFieldValues lookup is case-sensitive, unlike the center field match,
                    // so names must be given in the exact case the event uses.
                    if ((nullFieldValues.contains(curFieldName) && isCleared)) {
                        // Clears the event's own value list in place, so the search that follows
                        // sees these dependent filters as empty.
                        values.clear();
                    }
                }
            }
        }
        // The single form returns the first selected value; the list form returns the whole value
        // list.
        return single ? sscId : sscIdList;
    }

    /**
     * 主使用组织过滤，过滤容器初始化之后的默认下拉框内容
     *
     * @param fc                 过滤容器
     * @param commonFilterColumn 过滤项
     * @param mainEntityName     主单实体名称
     * @param sscId              共享中心过滤器字段
     */
    public static void filterContainerInitDefMainOrg(FilterContainer fc, CommonFilterColumn commonFilterColumn, String mainEntityName, String sscId) {
        // 主使用组织过滤
        IDataEntityProperty basedataProp = fc.getEntityType().findProperty(fc.getEntityType().getMainOrg());
        // The main-org property of the container's entity type is cast to BasedataProp to build
        // the org permission filter for mainEntityName.
        QFilter mainOrgFilter = PermissionFilterUtil.getMainOrgFilter((BasedataProp) basedataProp, mainEntityName);
        List<ComboItem> newItems = CommonFilterUtil.getComboItems("bos_org", mainOrgFilter);
        // Existing options are replaced only when the query finds orgs; otherwise the old options
        // stay.
        if (newItems != null && newItems.size() > 0) {
            List<ComboItem> cbItems = commonFilterColumn.getComboItems();
            cbItems.clear();
            commonFilterColumn.setComboItems(newItems);
        }
        // The default is set to sscId even when the options were not replaced.
        commonFilterColumn.setDefaultValue(sscId);
    }

    /**
     * 将智能质检方案添加到下拉选项时使用
     *
     * @param filterColumn 过滤项
     * @param sscId        共享中心
     */
    public static void createSmartSchemeFilter(CommonFilterColumn filterColumn, Long sscId) {
        List<ComboItem> hadComboItems = filterColumn.getComboItems();
        ComboItem comboItem = new ComboItem(new LocaleString(ResManager.loadKDString("智能质检方案", "SmartSchemeManagementListPlugin_15", "ssc-task-formplugin")), "0");
        // The item is added only when at least one smart check scheme belongs to this center.
        boolean exist = QueryServiceHelper.exists("task_smartcheckscheme", new QFilter[]{new QFilter("ssccenter", "=", sscId)});
        if (exist) {
            // With more than one option the scheme goes first in a new list, e.g. [A, B] becomes
            // [scheme, A, B]; with one or none it is appended to the column's own list, so [A]
            // becomes [A, scheme].
            if (hadComboItems.size() > 1) {
                List<ComboItem> comboItems = new ArrayList<>(10);
                comboItems.add(comboItem);
                comboItems.addAll(hadComboItems);
                filterColumn.setComboItems(comboItems);
            } else {
                hadComboItems.add(comboItem);
            }
        } else {
            // do nothing
        }
    }

    /**
     * 按照用户组长管理的优先级显示共享中心
     *
     * @param sscItems        共享中心列表
     * @param isFromSsc       true:选择共享中心 false:选择单据类型
     * @param commonFilterDTO pageCache
     * @return
     */
    public static List<ComboItem> handleUserGroupFilter(List<ComboItem> sscItems, boolean isFromSsc, CommonFilterDTO commonFilterDTO) {
        // Each path ends by writing the remaining center values as JSON under "schemeFilter", so
        // that cache entry always matches the returned list.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // 超级管理员
        if (PermissionServiceHelper.isSuperUser(userId)) {
            commonFilterDTO.getPageCache().put("schemeFilter", SerializationUtils.toJsonString(sscItems.stream().map(ComboItem::getValue).collect(Collectors.toList())));
            return sscItems;
        }
        // 获取所有共享中心id
        List<Long> sscIds = sscItems.stream().map(ComboItem::getValue).collect(Collectors.toList()).stream().map(s -> Long.parseLong(s)).collect(Collectors.toList());
        log.info("共享中心过滤构建——>所有共享中心：" + sscIds);
        // 获取共享中心是否启用组长管理参数
        Map<String, Boolean> paramBatch = TeamLeaderApi.getParamBatch("usegrouptl", sscIds);
        log.info("共享中心过滤构建——>共享中心系统参数设置：" + paramBatch);
        // 启用组长管理的共享中心
        Set<String> paramBatchKeys = paramBatch.entrySet().stream().filter(e -> e.getValue()).collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue())).keySet();
        log.info("共享中心过滤构建——>启用组长管理的共享中心：" + paramBatchKeys);
        // 没有启用
        if (paramBatchKeys.size() == 0) {
            commonFilterDTO.getPageCache().put("schemeFilter", SerializationUtils.toJsonString(sscItems.stream().map(ComboItem::getValue).collect(Collectors.toList())));
            return sscItems;
        }
        Set<Long> orgs;
        // 选择共享中心
        if (isFromSsc) {
            // 登录人非管理员&&不含有组长
            orgs = TeamLeaderApi.getOrgByUserAndRole(userId, "HXLFBW8ZGNH", "HXLT47Z1L8S");
        } else {
            // 登录人非管理员&&不含有组长&&单据类型的分类设置权限
            orgs = TeamLeaderApi.getOrgByUserAndRole(userId, "HXLFBW8ZGNH", "HXLT47Z1L8S", "/JFEAD2U2A1R");
        }
        // 移除启用组长管理且登录人为其所属组织的共享中心
        paramBatchKeys.removeIf(next -> orgs.contains(Long.valueOf(next)));
        log.info("共享中心过滤构建——>启用组长管理——登录人非管理员的共享中心：" + paramBatchKeys);
        // 如果共享中心为空，代表登录人在所有启用的共享中心里为管理员或组长
        if (paramBatchKeys.size() == 0) {
            commonFilterDTO.getPageCache().put("schemeFilter", SerializationUtils.toJsonString(sscItems.stream().map(ComboItem::getValue).collect(Collectors.toList())));
            return sscItems;
        }
        // 移除登录人管理的共享中心
        HashSet<String> manageSsc = UserGroupUtil.getManageSsc(userId);
        // Then centers that the user manages are dropped as well.
        if (manageSsc != null && manageSsc.size() > 0) {
            Iterator<String> iterator = paramBatchKeys.iterator();
            while (iterator.hasNext()) {
                if (manageSsc.contains(iterator.next())) {
                    iterator.remove();
                }
            }
        }
        log.info("共享中心过滤构建——>启用组长管理——登录人非管理员——登录人非组长角色——的共享中心：" + paramBatchKeys);
        // 全部共享中心排除的中心为空，代表登录人在所有启用的共享中心里为管理员或组长
        if (paramBatchKeys.size() == 0) {
            commonFilterDTO.getPageCache().put("schemeFilter", SerializationUtils.toJsonString(sscItems.stream().map(ComboItem::getValue).collect(Collectors.toList())));
            return sscItems;
        }
        //过滤共享中心数据
        Iterator<ComboItem> iterator = sscItems.iterator();
        while (iterator.hasNext()) {
            if (paramBatchKeys.contains(iterator.next().getValue())) {
                iterator.remove();
            }
        }
        //如果过滤后集合为空，标记为无权限
        if (sscItems.size() == 0) {
            // Set only when every center was removed; otherwise "isright" is left untouched.
            commonFilterDTO.getPageCache().put("isright", "false");
        }
        //缓存过滤后的共享中心
        commonFilterDTO.getPageCache().put("schemeFilter", SerializationUtils.toJsonString(sscItems.stream().map(ComboItem::getValue).collect(Collectors.toList())));
        log.info("共享中心过滤构建——>最终作为过滤项的共享中心：" + commonFilterDTO.getPageCache().get("schemeFilter"));
        return sscItems;
    }

    /**
     * 主使用组织过滤，过滤容器初始化之后的默认下拉框内容
     *
     * @param fc             过滤容器
     * @param qFilters       查询条件
     * @param mainEntityName 主单实体名称
     */
    public static void filterContainerBeforeOrgF7Select(FilterContainer fc, List<QFilter> qFilters, String mainEntityName) {
        // 主使用组织过滤
        IDataEntityProperty basedataProp = fc.getEntityType().findProperty(fc.getEntityType().getMainOrg());
        QFilter mainOrgFilter = PermissionFilterUtil.getMainOrgFilter((BasedataProp) basedataProp, mainEntityName);
        // Appends to the caller's list, so the caller's later query applies the main-org
        // permission filter.
        qFilters.add(mainOrgFilter);
    }

    /**
     * 设置是否可删除
     *
     * @param filterColumns 过滤列
     * @param can           是否可删除
     */
    public static void setCanRemove(List<FilterColumn> filterColumns, boolean can) {
        for (FilterColumn filterColumn : filterColumns) {
            // Every column must be a CommonFilterColumn; any other FilterColumn type throws
            // ClassCastException.
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            commonFilterColumn.setCanRemove(can);
        }
    }

    /**
     * 共享中心多选过滤使用，将共享中心ID由字符串转为数组
     *
     * @param sscIdListString 共享中心多选字符串
     * @return
     */
    public static List<Long> getSscIdList(String sscIdListString) {
        // Null gives an immutable empty list, so callers must not add to it.
        List<Long> sscIds = Collections.emptyList();
        if (sscIdListString != null) {
            String[] strings = sscIdListString.split(",");
            // "101,102" gives [101, 102]; an empty string, an empty piece or a piece with spaces
            // throws NumberFormatException.
            sscIds = Arrays.stream(strings).mapToLong(Long::valueOf).boxed().collect(Collectors.toList());
        }
        return sscIds;
    }

    /**
     * 当共享中心供多选过滤使用的时候，获取共享中心的字符串类型拼接，用，分割
     *
     * @param sscId 共享中心
     * @return String
     */
    public static String getSscIdListString(Object sscId) {
        String sscIdString = "";
        if (null != sscId) {
            if (sscId instanceof java.util.List) {
                // Each element is converted with toString, so Long and String ids both give the
                // same text, e.g. "101,102".
                sscIdString = ((List<?>)sscId).stream().map(Object::toString).collect(Collectors.joining(","));

            } else {
                sscIdString = sscId.toString();
            }
        }
        return sscIdString;
    }


    /**
     * 判断是否有共享中心，共享中心是单选还是多选之前
     *
     * @param sscId 共享中心
     * @return boolean
     */
    public static boolean hasSsc(Object sscId) {
        if (null != sscId) {
            if (sscId instanceof String) {
                // Only String and List count; any other non-null type, such as a Long, returns
                // false.
                return ((String) sscId).length() != 0;
            } else if (sscId instanceof java.util.List) {
                return !((List<?>) sscId).isEmpty();
            }
        }
        return false;
    }
}
