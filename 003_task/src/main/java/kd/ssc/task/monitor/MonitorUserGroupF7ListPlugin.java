/*
 * Runs a picker dialog with a task user group list, a multi-select task user list and a strip of
 * chosen items, and keeps the current choice as a JSON array in the page cache under
 * f7selectedTaskUser. initialize seeds that cache once from the seltaskuser_tag parameter through
 * fillF7, which also looks up user names. Row clicks on the user list rebuild the cache from a
 * task_user query, removals from the strip edit it, and the OK button returns it to the parent
 * form. The cache, not the controls, carries the selection between requests.
 */
package kd.ssc.task.monitor;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class MonitorUserGroupF7ListPlugin extends AbstractFormPlugin implements ListRowClickListener, F7SelectedListRemoveListener {
    private static final String TASK_USER_GROUP_LIST = "billlistap";
    private static final String TASK_USER_LIST = "billlistap1";
    private static final String F7_SELECTED_LIST = "f7selectedlistap1";

    /**
     * Page cache key of the JSON array of chosen entries; a null value or "[]" means nothing is
     * chosen, and the OK button rejects both.
     */
    private static final String CACHED_F7_SELECTED_TASK_USER = "f7selectedTaskUser";
    private static final String BTN_OK = "btnok";

    /**
     * The init flag in the page cache limits the seeding from the caller's seltaskuser_tag to the
     * first call of initialize for this page, while the control settings below are applied on
     * every call.
     */
    @Override
    public void initialize() {
        String init = getPageCache().get("init");
        if (init == null) {
            getPageCache().put("init", "1");
            String selectStr = (String) getView().getFormShowParameter().getCustomParam("seltaskuser_tag");
            fillF7(selectStr, true);
        }
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.hideTips();
        BillList groupList = this.getControl(TASK_USER_GROUP_LIST);
        groupList.setMulti(false);
        groupList.setShowDisabledData(true);
        // A page size of 100000 shows the groups on a single page in practice.
        groupList.setPageRow(100000);
        // The parameter is joined to an empty string before parsing, so a missing ssc_auth_f7
        // becomes the text "null" and parseLong throws NumberFormatException.
        long ssc = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("ssc_auth_f7") + "");
        // Limits the groups to task_usergroup base data visible to that organization id.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("task_usergroup", ssc);
        groupList.setFilter(orgFilter);
        BillList userList = this.getControl(TASK_USER_LIST);
        userList.setMulti(true);
        userList.setShowDisabledData(true);
    }

    @Override
    public void registerListener(EventObject e) {
        BillList groupList = this.getControl(TASK_USER_GROUP_LIST);
        groupList.addListRowClickListener(this);
        BillList userList = this.getControl(TASK_USER_LIST);
        userList.addListRowClickListener(this);
        F7SelectedList f7SelectedList = this.getControl(F7_SELECTED_LIST);
        f7SelectedList.addF7SelectedListRemoveListener(this);
        // Clearing the whole strip removes the cache key entirely, which the OK button then treats
        // as no choice, and unticks every row of the user list.
        f7SelectedList.addF7SelectedListRemoveAllListener(f7SelectedListRemoveEvent -> {
            getPageCache().remove(CACHED_F7_SELECTED_TASK_USER);
            userList.clearSelection();
        });
        this.addClickListeners(BTN_OK);
    }

    /**
     * Only the OK button is registered; it hands the cached JSON string unchanged to the parent
     * and closes, or shows a "select one record" tip when the cache is missing or holds an empty
     * array.
     */
    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        if (BTN_OK.equals(key)) {
            String f7Data = getPageCache().get(CACHED_F7_SELECTED_TASK_USER);
            if (f7Data == null || "[]".equals(f7Data)) {
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据。",
                        "MonitorAuthorizeFormPlugin_2", "ssc-task-formplugin"));
            } else {
                this.getView().returnDataToParent(f7Data);
                this.getView().close();
            }
        }
    }

    /**
     * The event parameter is compared with each cached entry's u field in string form, the same
     * value fillF7 gives the strip items, so every entry with that u is dropped and the user list
     * row keyed by that entry's tu is unticked. For example removing item 42 drops all entries
     * whose u is 42, even when several task users share it. The trimmed list is written back to
     * the cache after the refresh.
     */
    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        String param = (String) evt.getParam();
        String f7Data = getPageCache().get(CACHED_F7_SELECTED_TASK_USER);
        List<TaskUserUser> taskUserUsers = TaskUserUsers.fromJsonString(f7Data);
        Iterator<TaskUserUser> iterator = taskUserUsers.iterator();
        BillList userList = this.getControl(TASK_USER_LIST);
        while (iterator.hasNext()) {
            TaskUserUser next = iterator.next();
            if (param.equals(next.u + "")) {
                iterator.remove();
                userList.getSelectedRows().removeIf((e) -> (Long) e.getPrimaryKeyValue() == next.tu);
            }
        }
        userList.refresh();
        getPageCache().put(CACHED_F7_SELECTED_TASK_USER, SerializationUtils.toJsonString(taskUserUsers));
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        Control source = (Control) evt.getSource();
        String event = source.getKey();
        String f7Data = getPageCache().get(CACHED_F7_SELECTED_TASK_USER);
        // A group click only reapplies the cached choice to the user list and the strip.
        if (TASK_USER_GROUP_LIST.equals(event)) {
            fillF7(f7Data, false);
        } else if (TASK_USER_LIST.equals(event)) {
            ListSelectedRowCollection selectedRowCollection = evt.getListSelectedRowCollection();
            List<Object> taskUserPKs = selectedRowCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            DynamicObjectCollection taskUsers = QueryServiceHelper.query("task_user", "id,userfield.id,userfield.name", new QFilter("id", "in", taskUserPKs).toArray());
            List<TaskUserUser> list = new ArrayList<>(taskUsers.size());
            // The loop walks the selected keys in event order and appends the matching query row
            // for each, so the list follows the selection order rather than the query's; keys with
            // no task_user row are skipped.
            for (Object pk : taskUserPKs) {
                long id = (long) pk;
                for (DynamicObject taskUser : taskUsers) {
                    if (taskUser.getLong("id") == id) {
                        list.add(new TaskUserUser(taskUser.getLong("id"), taskUser.getLong("userfield.id"), taskUser.getString("userfield.name")));
                    }
                }
            }
            // The whole cached choice is replaced by the current selection, and names come from
            // the query, so queryName is false.
            f7Data = SerializationUtils.toJsonString(list);
            getPageCache().put(CACHED_F7_SELECTED_TASK_USER, f7Data);
            fillF7(f7Data, false);
        }
    }

    /**
     * Turns a cached JSON array into ticked rows on the user list and items in the strip; blank
     * input does nothing. With queryName true, as on first open, names are looked up by user id
     * and the enriched list is written back to the cache.
     */
    private void fillF7(String f7Data, boolean queryName) {
        if (StringUtils.isNotBlank(f7Data)) {
            List<TaskUserUser> objects = TaskUserUsers.fromJsonString(f7Data);
            ListSelectedRowCollection selectedRowCollection = new ListSelectedRowCollection();
            // The LinkedHashSet removes repeated user ids from the name lookup while keeping
            // first-seen order.
            LinkedHashSet<Long> userIds = new LinkedHashSet<>(objects.size());
            for (TaskUserUser object : objects) {
                ListSelectedRow row = new ListSelectedRow(object.tu);
                selectedRowCollection.add(row);
                userIds.add(object.u);
            }
            BillList userList = this.getControl(TASK_USER_LIST);
            userList.putSelectedRows(selectedRowCollection);
            if (queryName) {
                List<Map<String, Object>> userInfoList = UserServiceHelper.get(new ArrayList<>(userIds), new String[]{"id", "name"}, null);
                for (Map<String, Object> user : userInfoList) {
                    long id = (Long) user.get("id");
                    for (TaskUserUser object : objects) {
                        if (object.u == id) {
                            // Every entry with that user id gets the same name.
                            object.n = user.get("name").toString();
                        }
                    }
                }
                getPageCache().put(CACHED_F7_SELECTED_TASK_USER, SerializationUtils.toJsonString(objects));
            }
            // f7NotExist.add returns false for a u already seen, so the strip gets one item per
            // distinct u, with u as value and n as text; entries with u 7, 7 and 9 give two items.
            // A null n shows as the text null.
            Set<Long> f7NotExist = new HashSet<>(objects.size());
            List<ValueTextItem> f7newData = objects.stream().filter(u -> f7NotExist.add(u.u)).map(u -> new ValueTextItem(u.u + "", u.n + "")).collect(Collectors.toList());
            F7SelectedList f7 = this.getControl(F7_SELECTED_LIST);
            f7.addItems(f7newData);
        }
    }
}
