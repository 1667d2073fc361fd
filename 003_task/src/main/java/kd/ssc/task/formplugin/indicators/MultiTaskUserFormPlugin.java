/*
 * Runs a picker dialog that lists the task users of the shared service center given as "sscId". It
 * keeps the rows checked in that list in step with a side panel of selected names, and on OK
 * returns the panel's items to the calling form. afterCreateNewData filters the list and restores
 * any preselection. listRowClick, RemoveClick and the remove-all listener each rewrite two
 * page-cache entries: the checked primary keys as a JSON array, and the panel items as JSON
 * ValueTextItems. The OK button returns the cached item JSON as it stands, so both entries must
 * stay in step with the panel.
 */
package kd.ssc.task.formplugin.indicators;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class MultiTaskUserFormPlugin extends AbstractFormPlugin implements ListRowClickListener, F7SelectedListRemoveListener {

    private static final String BILL_LIST = "billlistap";

    private static final String F7_SELECTED_LIST = "f7selectedlistap";

    /**
     * Page-cache key for the JSON list of checked task_user primary keys; listRowClick compares
     * each new selection against this list to find what was added or removed.
     */
    private static final String CACHED_SELECTED_IDS = "selectedIds";

    /**
     * Page-cache key for the JSON array of ValueTextItems, whose value is the task_user primary
     * key as a string and whose text is the user name; click returns this string as the result.
     */
    private static final String CACHED_F7_SELECTED_DATA = "f7selectedData";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = (BillList) this.getControl(BILL_LIST);
        billList.addListRowClickListener(this);
        F7SelectedList f7SelectedList = (F7SelectedList) this.getControl(F7_SELECTED_LIST);
        f7SelectedList.addF7SelectedListRemoveListener(this);
        // Removing all items clears both cache entries and the list selection, so the next row
        // click is handled as a first pick.
        f7SelectedList.addF7SelectedListRemoveAllListener(f7SelectedListRemoveEvent -> {
            getPageCache().remove(CACHED_SELECTED_IDS);
            getPageCache().remove(CACHED_F7_SELECTED_DATA);
            billList.clearSelection();
        });
        // A press on btnok is handled in click.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BillList billList = (BillList) this.getControl(BILL_LIST);
        // sscId must arrive as a numeric string custom parameter; Long.valueOf throws on null or
        // non-numeric text.
        Long sscId = Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam("sscId"));
        // Only enabled user groups created by this service center supply the users listed.
        DynamicObject[] load = BusinessDataServiceHelper.load("task_usergroup", "id",
                new QFilter[]{new QFilter("createorg", "=", sscId), new QFilter("enable", "=", "1")});
        List<Long> userGroups = Arrays.asList(load).stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        DynamicObject[] loadUser = BusinessDataServiceHelper.load("task_user", "entryid,userfield.id",
                new QFilter[]{new QFilter("groupid", "in", userGroups), new QFilter("usestatus", "=", "1")});
        Set<Long> userIds = new HashSet<>(loadUser.length);
        Set<Long> taskUserIds = new HashSet<>(loadUser.length);
        // 同一用户只保留一条执行人记录
        for (DynamicObject dynamicObject : loadUser) {
            Long userId = dynamicObject.getLong("userfield.id");
            // Keeps the first record seen for each user, e.g. records A (user 7), B (user 7) and C
            // (user 9) give taskUserIds {A, C}.
            if (!userIds.contains(userId)) {
                taskUserIds.add((Long) dynamicObject.getPkValue());
            }
            userIds.add(userId);
        }
        // The list shows only the deduplicated records, so the same user never appears twice.
        QFilter filter = new QFilter("id", "in", taskUserIds);
        billList.setFilter(filter);
        // Each map's "value" entry must parse as a long task_user primary key, or Long.valueOf
        // throws.
        List<Map<String, String>> selectedData = (List<Map<String, String>>) this.getView().getFormShowParameter().getCustomParam("selectedData");
        if (selectedData != null) {
            List<Long> selectedIdList = selectedData.stream().map(select -> Long.valueOf(select.get("value"))).collect(Collectors.toList());
            getPageCache().put(CACHED_SELECTED_IDS, SerializationUtils.toJsonString(selectedIdList));
            ListSelectedRowCollection selectedRowCollection = new ListSelectedRowCollection();
            for (Long selectedId : selectedIdList) {
                ListSelectedRow row = new ListSelectedRow(selectedId);
                selectedRowCollection.add(row);
            }
            // Pre-checks the passed rows so the list matches the panel filled below.
            billList.putSelectedRows(selectedRowCollection);
            QFilter idFilter = new QFilter("id", "in", selectedIdList);
            // Panel items follow the order of the load result, not the order of selectedData.
            DynamicObject[] taskUsers = BusinessDataServiceHelper.load("task_user", "entryid,userfield.name", new QFilter[]{idFilter});
            List<ValueTextItem> valueTextItems = new ArrayList<>(taskUsers.length);
            for (DynamicObject taskUser : taskUsers) {
                ValueTextItem valueTextItem = new ValueTextItem(String.valueOf(taskUser.getPkValue()), taskUser.getString("userfield.name"));
                valueTextItems.add(valueTextItem);
            }
            F7SelectedList f7SelectedList = (F7SelectedList) this.getControl(F7_SELECTED_LIST);
            f7SelectedList.addItems(valueTextItems);
            // Seeding both cache entries lets the first row click compare against the preselection
            // instead of treating it as empty.
            getPageCache().put(CACHED_F7_SELECTED_DATA, JSONArray.toJSONString(valueTextItems));
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListRowClickListener.super.listRowClick(evt);
        F7SelectedList f7SelectedList = (F7SelectedList) this.getControl(F7_SELECTED_LIST);
        ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
        // 本次选择ID
        List<Long> currentSelectedIds = listSelectedRowCollection.stream().map(listSelectRow -> (Long) listSelectRow.getPrimaryKeyValue()).collect(Collectors.toList());
        // 是否是取消勾选
        boolean isCancelSelect = true;
        // 缓存选择数据ID
        String cachedSelectIdStr = getPageCache().get(CACHED_SELECTED_IDS);
        // Stays empty on a first pick, so every current id counts as added below.
        List<Long> cachedSelectIds = new ArrayList<>(16);
        if (StringUtils.isEmpty(cachedSelectIdStr)) {
            // 首次勾选
            isCancelSelect = false;
        } else {
            // Example: cached [1,2] and current [2,3] differ as sets, so the method continues.
            cachedSelectIds = JSONArray.parseArray(cachedSelectIdStr).toJavaList(Long.class);
            // The same set of ids as the cache means nothing to add or remove.
            if (new HashSet<>(cachedSelectIds).equals(new HashSet<>(currentSelectedIds))) {
                // 选择未变化，跳过
                return;
            }
            // 缓存中有本次未选的ID即为取消勾选
            isCancelSelect = !currentSelectedIds.containsAll(cachedSelectIds);
        }
        // 存储当前选择ID
        getPageCache().put(CACHED_SELECTED_IDS, SerializationUtils.toJsonString(currentSelectedIds));
        // 新勾选，取本次currentSelectedIds中缓存没有的
        List<Long> addedIds = new ArrayList<>(currentSelectedIds);
        // Computed before cachedSelectIds is reduced below, because that step reuses the same list
        // for the unchecked ids.
        addedIds.removeAll(cachedSelectIds);
        if (isCancelSelect && StringUtils.isNotEmpty(getPageCache().get(CACHED_F7_SELECTED_DATA))) {
            // 取消勾选
            cachedSelectIds.removeAll(currentSelectedIds);
            String cachedSelectedData = getPageCache().get(CACHED_F7_SELECTED_DATA);
            if (StringUtils.isEmpty(cachedSelectedData)) {
                return;
            }
            List<ValueTextItem> valueTextItems = JSONArray.parseArray(cachedSelectedData).toJavaList(ValueTextItem.class);
            // Panel items are removed by value string, which is the primary key text.
            for (Long id : cachedSelectIds) {
                f7SelectedList.removeItem(String.valueOf(id));
            }
            Iterator<ValueTextItem> iterator = valueTextItems.iterator();
            while (iterator.hasNext()) {
                ValueTextItem next = iterator.next();
                Long value = Long.valueOf(next.getValue());
                if (cachedSelectIds.contains(value)) {
                    iterator.remove();
                }
            }
            // Writes back the cached items without the unchecked ones, so OK does not return them.
            getPageCache().put(CACHED_F7_SELECTED_DATA, JSONArray.toJSONString(valueTextItems));
        }
        if (!addedIds.isEmpty()) {
            QFilter idFilter = new QFilter("id", "in", addedIds);
            // Only the newly checked records are loaded, to fetch their user names.
            DynamicObject[] taskUsers = BusinessDataServiceHelper.load("task_user", "entryid,userfield.name", new QFilter[]{idFilter});
            String cachedSelectedData = (String) getPageCache().get(CACHED_F7_SELECTED_DATA);
            List<ValueTextItem> valueTextItems = new ArrayList<>(taskUsers.length);
            // Appending to the cached items keeps the whole selection in the cache, not just this
            // click's additions.
            if(StringUtils.isNotEmpty(cachedSelectedData)){
                valueTextItems = JSONArray.parseArray(cachedSelectedData).toJavaList(ValueTextItem.class);
            }
            for (DynamicObject taskUser : taskUsers) {
                ValueTextItem valueTextItem = new ValueTextItem(String.valueOf(taskUser.getPkValue()), taskUser.getString("userfield.name"));
                // Loaded items go after the cached ones, e.g. 2 cached plus 1 loaded gives 3
                // items, and the slice below takes indexes 2 to 3.
                valueTextItems.add(valueTextItem);
            }
            // Adds only the new items, which sit at the end of the combined list.
            f7SelectedList.addItems(valueTextItems.subList(valueTextItems.size() - taskUsers.length, valueTextItems.size()));
            getPageCache().put(CACHED_F7_SELECTED_DATA, JSONArray.toJSONString(valueTextItems));
        }
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
        // Runs when the user removes one item from the panel; nothing happens if no ids are
        // cached.
        String cachedIds = getPageCache().get(CACHED_SELECTED_IDS);
        if (StringUtils.isNotEmpty(cachedIds)) {
            // The parameter is the removed item's value, i.e. the task_user primary key as a
            // string.
            String param = (String) f7SelectedListRemoveEvent.getParam();
            List<Long> cachedIdList = JSONArray.parseArray(cachedIds).toJavaList(Long.class);
            // A value not in the cached ids leaves the list and cache untouched.
            if(!cachedIdList.contains(Long.valueOf(param))){
                return;
            }
            BillList billList = (BillList) this.getControl(BILL_LIST);
            ListSelectedRowCollection selectedRowCollection = billList.getSelectedRows();
            Iterator<ListSelectedRow> iterator = selectedRowCollection.iterator();
            while (iterator.hasNext()) {
                ListSelectedRow next = iterator.next();
                // Compared as strings because the event parameter is a string and the row key is
                // an object.
                if (String.valueOf(next.getPrimaryKeyValue()).equals(param)) {
                    iterator.remove();
                    break;
                }
            }
            // The reduced collection is written back and the list refreshed so the row's checkbox
            // clears on screen.
            billList.putSelectedRows(selectedRowCollection);
            billList.refresh();
            // Passing a Long calls remove(Object), dropping the id by value rather than by index.
            cachedIdList.remove(Long.valueOf(param));
            // Keeps the id cache in step, so the next row click does not count this id as a cancel
            // or add it again.
            getPageCache().put(CACHED_SELECTED_IDS, JSONArray.toJSONString(cachedIdList));
            String cachedData = getPageCache().get(CACHED_F7_SELECTED_DATA);
            if (StringUtils.isNotEmpty(cachedData)) {
                List<ValueTextItem> valueTextItems = JSONArray.parseArray(cachedData).toJavaList(ValueTextItem.class);
                Iterator<ValueTextItem> itemIterator = valueTextItems.iterator();
                while (itemIterator.hasNext()) {
                    ValueTextItem valueTextItem = itemIterator.next();
                    String value = valueTextItem.getValue();
                    // Removes every item with this value, not only the first.
                    if (value.equals(param)) {
                        itemIterator.remove();
                    }
                }
                getPageCache().put(CACHED_F7_SELECTED_DATA, JSONArray.toJSONString(valueTextItems));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        if ("btnok".equals(key)) {
            // May be null when nothing was ever selected; it is passed to the parent as it is.
            String cachedF7SelectedData = getPageCache().get(CACHED_F7_SELECTED_DATA);
            // 返回F7SelectData
            this.getView().returnDataToParent(cachedF7SelectedData);
            // The view closes right after returning its data, so the selection ends with the
            // dialog.
            this.getView().close();
        }
    }
}
