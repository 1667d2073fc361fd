/*
 * Drives the add/subtract points entry form. It ties three F7 pickers (target, user, department)
 * to this plugin, filters what each picker lists, and keeps dependent fields in step when values
 * change. Choosing a target copies its group into the project field and checks the score against
 * the target's limits, and changing the score rechecks it. A user is picked from a list that
 * returns one department entry; the close callback then sets both user and department, and the
 * department picker only lists the chosen user's departments. In edit mode, a bill in status B, C
 * or D, or a user who fails the permission check, gets locked fields and no save button, and a
 * successful save closes the form.
 */
package kd.ssc.task.formplugin.achieve;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Description 加分减分 表单插件
 **/
public class ExtraPointsFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * These field keys are shared by the listener setup, the F7 filters and the change handling:
     * KEY_TARGET is the picked target and KEY_PROJECT receives that target's group.
     */
    private static final String KEY_TARGET = "target";
    private static final String KEY_PROJECT = "project";
    private static final String KEY_USER = "userid";
    private static final String KEY_DEPT = "dept";

    /**
     * 初始化zero
     */
    private static final BigDecimal ZERO = new BigDecimal(new BigInteger("0"), 2);

    /**
     * Makes this plugin the before-F7 listener of the target, user and department controls, so
     * beforeF7Select below handles all three pickers.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit project = this.getControl(KEY_TARGET);
        project.addBeforeF7SelectListener(this);

        UserEdit user = this.getControl(KEY_USER);
        user.addBeforeF7SelectListener(this);

        OrgEdit dept = this.getControl(KEY_DEPT);
        dept.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // Only a successful save closes the form; a failed save or any other operation leaves it
        // open.
        if("save".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()){
            this.getView().close();
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read, so each branch below works with the new
        // value of the first changed row.
        Object newValue = e.getChangeSet()[0].getNewValue();

        if (KEY_TARGET.equals(propertyName)) {

            if(newValue != null){
                // A non-null target is a base-data object; its group becomes the project and
                // overwrites any earlier project.
                DynamicObject achieveTarget = (DynamicObject) newValue;
                // 赋值非生效分组
                this.getModel().setValue(KEY_PROJECT, achieveTarget.getDynamicObject("group"));

                // The score already entered is rechecked against the new target's limits, and a
                // null or zero score skips the check. ZERO is built with scale 2 and
                // BigDecimal.equals also compares scale, so 0.00 skips the check while a zero of
                // another scale, such as 0, still goes to checkScoreZone.
                BigDecimal score = (BigDecimal) this.getModel().getValue("score");
                if(score != null && !ZERO.equals(score)){

                    // 校验分值是否在设定分值区间范围内
                    this.checkScoreZone(achieveTarget,score);
                }
            }else {
                // Clearing the target also clears the project, which keeps the two fields in step.
                this.getModel().setValue(KEY_PROJECT,null);
            }
        } else if ("score".equals(propertyName)) {
            // The new score is checked against whichever target is currently set; with no target
            // there are no limits to check.
            BigDecimal score = (BigDecimal) newValue;
            // 不为空， 且当该值不等于0时，校验。
            if(score != null && !ZERO.equals(score)){
                // 校验分值是否在设定分值区间范围内
                DynamicObject achieveTarget = (DynamicObject) this.getModel().getValue(KEY_TARGET);
                if(achieveTarget != null){
                    // 校验分值是否在设定分值区间范围内
                    this.checkScoreZone(achieveTarget,score);
                }
            }
        } else if(KEY_USER.equals(propertyName)){
            // 当用户改变后，判断对应部门是否在此人信息里。
            DynamicObject newUser = (DynamicObject) newValue;
            // Clearing the user leaves the department as it is.
            if(newUser == null){
                return;
            }

            QFilter qFilter = new QFilter("id", "=", newUser.getLong("id"));
            QFilter[] qFilters = {qFilter};

            String selectFields = "id,name,number,email,phone,entryentity.id,entryentity.position,entryentity.dpt,entryentity.ispartjob";
            // The user is reloaded through the cache with its entryentity rows, and the dpt of
            // each row gives a department the user belongs to.
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, qFilters);

            DynamicObject selectedOrg = (DynamicObject) this.getModel().getValue(KEY_DEPT);

            // A selected department stays only if one of the user's entries has the same dpt id.
            // For example, with entries in departments 101 and 205, a selected department 205
            // stays and a selected 300 is cleared.
            if(selectedOrg != null){
                Long userOrgId = selectedOrg.getLong("id");
                DynamicObjectCollection deptEntrys = user.getDynamicObjectCollection("entryentity");
                DynamicObject userOrg = deptEntrys.stream().filter(deptE ->
                        Objects.equals(userOrgId, deptE.getDynamicObject("dpt").getLong("id"))).findAny().orElse(null);
                if(userOrg == null){
                    // set null
                    this.getModel().setValue(KEY_DEPT,null);
                }
            }
        }
    }

    /**
     * 校验分值是否在设定分值区间范围内
     * @param achieveTarget
     * @param score
     */
    private void checkScoreZone(DynamicObject achieveTarget,BigDecimal score){

        // Each limit applies only when its flag is on and its value is set; a breach only shows a
        // notification, and the entered score is kept.
        boolean hasSetUp = achieveTarget.getBoolean("setup");
        boolean hasSetDown = achieveTarget.getBoolean("setdown");
        BigDecimal maxScore = achieveTarget.getBigDecimal("maxscore");
        BigDecimal minScore = achieveTarget.getBigDecimal("minscore");

        // The upper limit is checked first. With setup on and maxscore 10, a score of 12 gives
        // 10.compareTo(12) < 0, so the error shows.
        if(hasSetUp && maxScore != null && maxScore.compareTo(score) < 0){
            this.getView().showErrorNotification(
                    ResManager.loadKDString("加减分值大于指标分值最大值。",
                            "ExtraPointsListPlugin_1",
                            "ssc-task-formplugin"));
            // Returning after the upper-limit error means at most one message appears per check.
            return;
        }
        // With setdown on and minscore -5, a score of -8 gives -5.compareTo(-8) > 0, so the
        // lower-limit error shows.
        if(hasSetDown && minScore != null &&  minScore.compareTo(score) > 0){
            this.getView().showErrorNotification(
                    ResManager.loadKDString("加减分值小于指标分值最小值。",
                            "ExtraPointsListPlugin_2",
                            "ssc-task-formplugin"));
        }
    }

    /**
     * 绑定数据之"后"
     */
    @Override
    public void afterBindData(EventObject e) {

        // 以"编辑"方式打开时
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Locking applies only when the form is opened in EDIT status.
        if(status.equals(OperationStatus.EDIT)){

            // 单据状态为已提交/完成，控制为无权
            String billStatus = (String) this.getModel().getValue("billstatus");
            // A bill in status B, C or D gets its input fields disabled and its save button
            // hidden.
            if( "B".equals(billStatus) || "C".equals(billStatus) || "D".equals(billStatus) ){
              this.getView().setEnable(false, "org", "userid", "date", "project", "score", "reason");
              this.getView().setVisible(false, "bar_save");
            }

            // 判断共享权限， 若无共享权限，控制为无权
            Long userId = RequestContext.get().getCurrUserId();
            // The permission check is scoped to the organization on the bill. With no organization
            // set, no permission check is made and only the status rule above applies.
            DynamicObject ssc = (DynamicObject) this.getModel().getValue("org");

            String appId = this.getView().getFormShowParameter().getAppId();

            if(ssc != null){
                // Only a result of 1 counts as granted. Any other value locks the same fields as
                // the status rule, so either check alone is enough to lock the form.
                int hasPermission = PermissionServiceHelper.checkPermission(userId, ssc.getLong("id"),
                        "12", appId, "ssc_extrapoints", "0AQ3YJ2LET+U");
                if (hasPermission != 1) {
                    this.getView().setEnable(false, "org", "userid", "date", "project", "score", "reason");
                    this.getView().setVisible(false, "bar_save");
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

        String name = event.getProperty().getName();

        // The target picker lists only entries whose targettype is "2". The filter is appended to
        // the list's own filter list, so it combines with any filters already there.
        if (KEY_TARGET.equals(name)) {

            ListShowParameter showParam = (ListShowParameter)event.getFormShowParameter();
            List<QFilter> qFilters = showParam.getListFilterParameter().getQFilters();
            QFilter extraPointTypeFilter = new QFilter("targettype", "=", "2");
            qFilters.add(extraPointTypeFilter);
        } else if(KEY_USER.equals(name)){

            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            // 查询结果不合并行显示
            listShowParameter.setCustomParam("ismergerows", false);
            listShowParameter.setCustomParam("isIncludeAllSub", true);
            // The close callback sends the picked row to closedCallBack under the action id
            // afterSelectUser, where the user and the department are both set from that one row.
            listShowParameter.setCloseCallBack(new CloseCallBack(this,"afterSelectUser"));

        } else if(KEY_DEPT.equals(name)){

            DynamicObject user = (DynamicObject) this.getModel().getValue(KEY_USER);

            // The department picker depends on the user: with no user it shows a tip and cancels,
            // so no list opens.
            if(user == null){
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("请先选择人员。",
                                        "ExtraPointsFormPlugin_0",
                                        "ssc-task-formplugin"));
                event.setCancel(true);
                return;
            }

            long userId = user.getLong("id");

            String selectFields = "id,name,number,email,phone,entryentity.id,entryentity.position,entryentity.dpt,entryentity.ispartjob";
            DynamicObject selectedUser = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
                    selectFields, new QFilter[] { new QFilter("id", "=", userId) });
            // The picker is limited by an id in-filter over the dpt of each of the user's entries.
            // If the user cannot be loaded or has no entries, no filter is added and the list is
            // not restricted.
            if (selectedUser != null) {
                DynamicObjectCollection deptEntrys = selectedUser.getDynamicObjectCollection("entryentity");
                if (deptEntrys != null && deptEntrys.size() > 0) {
                    List<Long> orgIdList = new ArrayList<>(deptEntrys.size());
                    for (DynamicObject dynamicObject : deptEntrys) {
                        Long deptId = dynamicObject.getDynamicObject("dpt").getLong("id");
                        orgIdList.add(deptId);
                    }
                    ListShowParameter listShowParameter = (ListShowParameter) event
                            .getFormShowParameter();
                    List<QFilter> qFilters = listShowParameter.getListFilterParameter()
                            .getQFilters();
                    qFilters.add(new QFilter("id", "in", orgIdList));
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        String actionId = e.getActionId();

        // Only the return of the user picker set up in beforeF7Select is handled; other callbacks
        // are ignored.
        if("afterSelectUser".equals(actionId)){
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();

            if(returnData != null && returnData.size() > 0){
                // Only the first selected row is used: its entry primary key names the chosen
                // department entry, and its primary key names the user.
                ListSelectedRow selectedRow = returnData.get(0);

                // 人员按部门分录选择，取分录主键以定位所选部门
                Long entryPkValue = (Long) selectedRow.getEntryPrimaryKeyValue();
                Long userId = (Long) selectedRow.getPrimaryKeyValue();

                // 修改使用组织的为对应人中的某个部门。
                QFilter qFilter = new QFilter("id", "=", userId);
                QFilter[] qFilters = {qFilter};

                String selectFields = "id,name,number,email,phone,entryentity.id,entryentity.position,entryentity.dpt,entryentity.ispartjob";
                DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, qFilters);

                if(user != null){

                    // The user is written before the department, so any handling of the user
                    // change runs before the department below is set.
                    this.getModel().setValue(KEY_USER,userId);

                    DynamicObjectCollection deptEntrys = user.getDynamicObjectCollection("entryentity");

                    // The department entry is found by matching the returned entry key against
                    // each entry's pk. When no entry matches, the department is cleared rather
                    // than left over from an earlier choice.
                    DynamicObject userOrg = deptEntrys.stream()
                            .filter(deptE -> Objects.equals(entryPkValue, deptE.getPkValue()))
                            .findAny().orElse(null);

                    if(userOrg != null){
                        this.getModel().setValue(KEY_DEPT,userOrg.getDynamicObject("dpt").getPkValue());
                    } else {
                        this.getModel().setValue(KEY_DEPT, null);
                    }

                }

            }
        }
    }
}
