/*
 * Opens credit forms for a user from an existing form view. showCreditInfoForm embeds
 * task_creditfilecontrol in the view's creditinfopanel container and passes the user id as a
 * custom parameter. showCreditFilesForm first resolves the user's task_creditfiles record through
 * getCreditFilesID, then opens that record modally in view mode, or shows a not-found message
 * instead.
 */
package kd.ssc.task.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class EasTaskExpenseHelper {
    private static final String TABLE_TASK_CREDITFILES = "task_creditfiles";

    public static void showCreditInfoForm(IFormView view,long userid){
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("task_creditfilecontrol");
        parameter.getOpenStyle().setTargetKey("creditinfopanel");
        // The form is shown inside the target container instead of as a separate window.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setHasRight(true);
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("userid",userid);
        parameter.setCustomParams(map);
        view.showForm(parameter);
    }

    public static void showCreditFilesForm(IFormView view,String userId){
        // An empty user id shows the not-found message without running a query.
        if(StringUtils.isEmpty(userId)){
            view.showMessage(String.format(ResManager.loadKDString("未查询到编号 %s 的信用档案","EasTaskExpenseHelper_0",
                    "ssc-task-ext"),userId));
            return;
        }
        String id = getCreditFilesID(userId);
        // A blank id means no credit file was found for this user.
        if(StringUtils.isBlank(id)){
            view.showMessage(String.format(ResManager.loadKDString("未查询到编号 %s 的信用档案","EasTaskExpenseHelper_0","ssc-task-ext"),userId));
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(TABLE_TASK_CREDITFILES);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("信用档案","EasTaskExpenseHelper_1","ssc-task-ext"));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setPkId(id);
        parameter.setHasRight(true);
        Map<String,Object> map = new HashMap<String,Object>();
        // These parameters tell the opened form that it came from the task list, along with the
        // page id of the calling view.
        map.put("fromwhere","tasklist");
        map.put("pageid",view.getPageId());
        parameter.setCustomParams(map);
        view.showForm(parameter);
    }

    public static String getCreditFilesID(String userId){
        QFilter filter = new QFilter("user","=",userId);
        QFilter[] filters = {filter};
        // Only the first record for the user is read, and its id is returned as a string.
        DynamicObject user = QueryServiceHelper.queryOne(TABLE_TASK_CREDITFILES,"id,user.name,user.id",filters);
        if(user == null)
            return null;
        return user.getString("id");
    }
}
