/*
 * Links two lists on one page: picking a user group in billlistap stores its id in the page cache,
 * and billlistap1 then shows that group's users through the filter added in setFilter. Whenever
 * the group changes, the right list is first switched to the task_intlgrouop_user or task_user
 * form, depending on the group's isrobots flag. Only then is it refreshed, so the reload uses the
 * new form. After each data bind the first group is selected, and the split panel collapses when
 * the bound list is empty.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserGroupCardListPlugin extends AbstractListPlugin implements ClickListener, RowClickEventListener, SetFilterListener {
    private static final String CACHE_USERGROUP_ID = "groupId";

    @Override
    public void initialize() {
        super.initialize();
        BillList billList1 = (BillList) this.getControl("billlistap1");
        // Without this listener setFilter never runs, and the user list would not be limited to a
        // group.
        billList1.addSetFilterListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList groupList = (BillList) this.getControl("billlistap");
        groupList.clearSelection();
        // The first group is selected on load, and the group id cache follows that selection.
        groupList.selectRows(0);
        ListSelectedRowCollection groupRows = groupList.getCurrentListAllRowCollection();
        String oldId = getPageCache().get(CACHE_USERGROUP_ID);
        if (groupRows != null && !groupRows.isEmpty()) {
            Long firstId = (Long) groupRows.get(0).getPrimaryKeyValue();
            String newId = String.valueOf(firstId);
            // Reloads only when the first group differs from the cached one. For example, with "5"
            // cached and a first row of 7, it stores "7", switches the form and refreshes; with a
            // first row of 5, nothing changes.
            if (!StringUtils.equals(oldId, newId)) {
                getPageCache().put(CACHE_USERGROUP_ID, newId);
                switchForm(isRobots(firstId));
                ((BillList) this.getControl("billlistap1")).refresh();
            }
        } else if (oldId != null) {
            getPageCache().remove(CACHE_USERGROUP_ID);
            ((BillList) this.getControl("billlistap1")).refresh();
        }
        if (e.getSource() instanceof BillList) {
            BillList listView = (BillList) e.getSource();
            ListSelectedRowCollection rowColl = listView.getCurrentListAllRowCollection();
            SplitContainer splitContainer = (SplitContainer) this.getView().getControl("splitcontainerap");
            // Collapses the right panel when the bound list has no rows and opens it otherwise.
            if (rowColl.size() <= 0) {
                splitContainer.setCollapse("splitpanelap1", true);
            } else {
                splitContainer.setCollapse("splitpanelap1", false);
            }
        }

    }


    @Override
    public void listRowClick(ListRowClickEvent e) {
        super.listRowClick(e);
        String key = ((Control) e.getSource()).getKey();
        if ("billlistap".equals(key)) {
            ListSelectedRow selectedRow = e.getCurrentListSelectedRow();
            if (selectedRow == null) {
                return;
            }
            Long pkId = (Long) selectedRow.getPrimaryKeyValue();
            getPageCache().put(CACHE_USERGROUP_ID, String.valueOf(pkId));

            // 判断是否是智能组
            switchForm(isRobots(pkId));
            // 刷新右边列表
            BillList billList1 = (BillList) this.getControl("billlistap1");
            billList1.refresh();
        }

    }

    private boolean isRobots(Long id) {
        QFilter[] qFilters = new QFilter[2];
        qFilters[0] = new QFilter("id", "=", id);
        // Both filters must match, so an unknown id or a group whose isrobots is not '1' gives
        // false.
        qFilters[1] = new QFilter("isrobots", "=", '1');
        return QueryServiceHelper.exists("task_usergroup", qFilters);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        String entityId = ((BillList) e.getSource()).getEntityId();
        // Filtering applies only while the list's entity is task_user.
        if (StringUtils.equals(entityId, "task_user")){
            String id = getPageCache().get(CACHE_USERGROUP_ID);
            if (StringUtils.isNotBlank(id)) {
                Long groupId = Long.valueOf(id);
                QFilter filter = new QFilter("groupid", "=", groupId);
                e.getQFilters().add(filter);

            } else {
                // Without a cached group the list is filtered on groupid 0 rather than left
                // unfiltered.
                e.getQFilters().add(new QFilter("groupid", "=", 0L));
            }

        }

    }

    private void switchForm(boolean robots) {
        BillList list = (BillList) this.getControl("billlistap1");
        if (robots) {
            list.changeBillFormId("task_intlgrouop_user");
        } else {
            list.changeBillFormId("task_user");
        }

    }

    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
        BillList billList = (BillList)this.getControl("billlistap");
        // Makes the export of the group list cover all its rows, not only the selected ones.
        billList.getEntryState().setSelectAllRows(true);
    }
}
