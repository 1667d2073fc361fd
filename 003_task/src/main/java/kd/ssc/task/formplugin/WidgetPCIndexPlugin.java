/*
 * Picks which home page to embed in the "indexap" container for the current user and opens it
 * there. preOpenForm first cancels opening "som_apphome" when the user has no permitted shared
 * service center under "som". afterCreateNewData then chooses the manager index for super users,
 * or walks getFormIdByNotSuper, getFormIdIsAdmin and getFormIdByIsLeader, which fall back from
 * manager index to sales index to an error page according to permissions and team leader checks.
 * State shared across calls is the page cache key "isFirst" and the per-user mutex cache, which is
 * cleared both after creation and before closing.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.formplugin.util.SscUtil;
import kd.ssc.task.helper.MutexCacheHelper;

public class WidgetPCIndexPlugin extends AbstractFormPlugin {

    private static final String VIEW_PERMID = "47150e89000000ac";
    private static final String SALE_INDEX = "task_salesindex";
    private static final String MANAGER_INDEX = "task_businessmanageindex";

    public static final String ADMINROLEID = "HXLT47Z1L8S";


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String formId = e.getFormShowParameter().getFormId();
        // Only this form id is gated here; any other form opens without this check.
        if ("som_apphome".equals(formId)){
            List<Long>  shareOrgList = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), formId, "som");
            // An empty list means no shared center grants this menu, so opening is cancelled with
            // a message instead of showing an empty home.
            if (shareOrgList.size() == 0){
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。", "WidgetPCIndexPlugin_0", "ssc-task-formplugin"));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long currUserId = RequestContext.get().getCurrUserId();
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(currUserId);
        // The form id is resolved on every call, even when the page below is not shown again.
        String formId = isSuperUser?MANAGER_INDEX:getFormIdByNotSuper(currUserId);

        // Any value other than the string "false", including a missing key, counts as first entry,
        // so the embedded page is shown once per page cache lifetime.
        if (!Boolean.FALSE.toString().equals(getPageCache().get("isFirst"))) {
            getPageCache().put("isFirst", Boolean.FALSE.toString());
            FormShowParameter parameEdit = new FormShowParameter();
            parameEdit.setFormId(formId);
            parameEdit.getOpenStyle().setTargetKey("indexap");
            parameEdit.getOpenStyle().setShowType(ShowType.InContainer);
            Object controlstates = getPageCache().get("controlstates");
            getView().showForm(parameEdit);
        }
        // Runs on every call, whether or not the page was shown, releasing this user's mutex cache
        // entry.
        MutexCacheHelper.removeMutexCache4User(String.valueOf(RequestContext.get().getCurrUserId()));
    }

    /**
     * Example: a user with no center permitted for the manager index but one for the sales index
     * gets SALE_INDEX; with neither, "task_nossc_errorpage".
     */
    public String getFormIdByNotSuper(long currUserId) {
            String formId = SALE_INDEX;
            //默认展示销售首页
            List<Long> taskBusinessmanageindex = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), MANAGER_INDEX, "ssc");
            // A non-empty list sends the choice through getFormIdIsAdmin, which can still return
            // the sales index or an error page.
            if (taskBusinessmanageindex.size() > 0) {//管理员
                formId = getFormIdIsAdmin(taskBusinessmanageindex, currUserId);
            } else {//非管理员
                List<Long> taskSalesindex = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), SALE_INDEX, "ssc");
                if (taskSalesindex.size() > 0) {
                    formId = SALE_INDEX;
                } else {//无权限
                    formId = "task_nossc_errorpage";
                }
            }
        return formId;
    }

    public String getFormIdIsAdmin(List<Long> list, long currUserId) {
        //当前用户有共享中心管理员或云管理员角色,进入管理首页
        boolean adminRole = TeamLeaderApi.isAdminRole(list, currUserId, "HXLFBW8ZGNH", ADMINROLEID);
        // A matching admin role short-circuits every team leader check.
        if (adminRole)return MANAGER_INDEX;

        String formId = SALE_INDEX;
        // A center without the team leader feature switched on ends the loop with the manager
        // index. Otherwise each pass recomputes formId from whether the user leads any center in
        // the list, so the value from the last pass stands when no break occurs.
        for (Long sid : list) {
            if (!TeamLeaderApi.isOpenTeamleader(String.valueOf(sid))){
                formId = MANAGER_INDEX;
                break;
            }
            boolean isTeamleader = false;
            for (Long sid2 : list) {
                if (TeamLeaderApi.isTeamleader(String.valueOf(sid2), currUserId)){
                    isTeamleader = true;
                    break;
                }
            }
            formId = isTeamleader ? MANAGER_INDEX : getFormIdByIsLeader();
        }

        // The tip is raised here, inside the id lookup, so it appears whenever the chosen page is
        // the sales index.
        if (formId.equals(SALE_INDEX)){
            this.getView().showTipNotification(ResManager.loadKDString("您没有组长权限，已为您跳转至业务员首页。", "WidgetPCIndexPlugin_1", "ssc-task-formplugin"));
        }
        return formId;
    }

    public String getFormIdByIsLeader(){
        String formId = SALE_INDEX;
        // Without view permission on the sales index entity the user lands on "task_errorpage".
        if (checkFunctionPermission(formId)){//功能权限
            formId = SALE_INDEX;
        }else {
            formId = "task_errorpage";
        }
        return formId;
    }

    /**
     * Returns shared service centers the user may view for formId as combo items, with the org id
     * as value and the localized name as caption.
     */
    public static List<ComboItem> getSscenters(Long userid, String formId) {
        HasPermOrgResult hasPermOrgs = PermissionServiceHelper.getAllPermOrgs(userid, "12", "ssc", formId, VIEW_PERMID);
        QFilter qFilter = null;
        // Users with all-org permission or super users keep qFilter null; others are limited to
        // their permitted org ids, and an empty or null id list returns an empty list without
        // querying.
        if (!hasPermOrgs.hasAllOrgPerm() && !PermissionServiceHelper.isSuperUser(userid)) {
            List<Long> orgIDs = hasPermOrgs.getHasPermOrgs();
            if (orgIDs == null || orgIDs.size() == 0) {
                return  Collections.emptyList();
            }
            qFilter = new QFilter("id", "in", orgIDs);
        }
        //业务组织是共享中心
        QFilter cFilter = new QFilter("fisscc", "=", '1');
        ORM orm = ORM.create();
        DataSet set = orm.queryDataSet("bos_org_index", "bos_org", "id,name" , new QFilter[] {qFilter,cFilter});
        List<ComboItem> list = new ArrayList<ComboItem>(10);
        try {
            Iterator<Row> rows = set.iterator();
            while (rows.hasNext()) {
                ComboItem citem = new ComboItem();
                Row groupRow = rows.next();
                String value = groupRow.getString(0);
                Object name = groupRow.get(1);
                // The name column is round-tripped through JSON to turn it into a LocaleString for
                // the caption.
                LocaleString nameStr = (LocaleString)SerializationUtils.fromJsonString(SerializationUtils.toJsonString(name), LocaleString.class);
                citem.setCaption(nameStr);
                citem.setValue(value);
                list.add(citem);
            }
        } finally {
            // Closing in finally releases the DataSet even if building an item throws.
            set.close();
        }
        return list;
    }

    @Deprecated
    public static boolean isAdminRole(String sid, Long uid,String sscAdminRoleId,String AdminRoleId) {
        boolean result = false;
        //查组织下角色
        if (!TeamLeaderApi.isOpenTeamleader(sid)){
            return true;
        }
        Map<Long, Set<String>> map = TeamLeaderApi.getOrgRoleAssignMap(uid);
        Set<Map.Entry<Long, Set<String>>> entries = map.entrySet();
        Iterator<Map.Entry<Long, Set<String>>> iterator = entries.iterator();
        while (iterator.hasNext()){
            Map.Entry<Long, Set<String>> entry = iterator.next();
            Long key = entry.getKey();
            // Only the entry whose org key equals sid is inspected; the outer loop stops after it,
            // match or not.
            if (sid.equals(String.valueOf(key))){//判断当前组织
                //判断当前用户在该组织下有没有共享中心或者云管理员角色
                Set<String> roleSet = entry.getValue();
                Iterator<String> it = roleSet.iterator();
                while (it.hasNext()) {
                    String roleId = it.next();
                    if  (sscAdminRoleId.equals(roleId) || AdminRoleId.equals(roleId)){
                        result = true;
                        break;
                    }
                }
                break;
            }
        }
        // A super user is treated as admin even without either role in this center.
        if (!result && !PermissionServiceHelper.isSuperUser(uid)){
            return false;
        }
        return true;
    }

    /**
     * 功能权限校验
     */
    private boolean checkFunctionPermission(String entityName){
        RequestContext context = RequestContext.get();
        // The id comes from getUserId parsed as a long, which throws NumberFormatException if it
        // is not numeric; the null argument leaves the org unspecified in the check.
        long userid = Long.parseLong(context.getUserId());
        //校验功能权限
        return PermissionServiceHelper.hasSpecificPerm(userid, null,  entityName,VIEW_PERMID);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Mirrors the cleanup in afterCreateNewData so the user's mutex cache entry does not
        // outlive the form.
        MutexCacheHelper.removeMutexCache4User(String.valueOf(RequestContext.get().getCurrUserId()));
    }
}
