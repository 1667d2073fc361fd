/*
 * Drives the user group bill form: it sets field visibility and locks as data loads, keeps each
 * member row's task quotas at ability times the group totals, checks member rows before save, and
 * syncs related data after a successful save. A save runs in order: beforeDoOperation copies the
 * creating org into orgfield and validates rows; afterDoOperation then refreshes dispatch rules
 * that use the group, publishes the work calendar message, and writes the group id into every
 * entry row. The robots flag switches the group into a fixed-number mode that hides the workload
 * fields. Import rows are filled and checked in beforeImportData.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.ssc.task.common.DisRuleDataSyncHelper;
import kd.ssc.task.formplugin.imports.TaskImportHelper;
import kd.ssc.task.formplugin.pojo.workcalendar.WorkCalendarTaskMessage;
import kd.ssc.task.formplugin.util.SscWorkCalendarLoadService;
import kd.ssc.task.util.CommonValidateUtil;

public class UserGroupFormPlugin extends AbstractBillPlugIn implements ClickListener {
	
	private static final Log log = LogFactory.getLog(UserGroupFormPlugin.class);
	
    private static final String ISROBOTS = "isrobots";//是否智能机器人
    private static final String REDISTRIBUTION = "redistributionnew";
    /**
     * The group-level totals CURTASKNUM and TASKALLNUM are spread to the per-row CURTASKNUM_E and
     * TASKALLNUM_E fields by multiplying with each row's ability, so any change to a total or an
     * ability must recompute the row values.
     */
    private static final String CURTASKNUM = "curtasknum";
    private static final String TASKALLNUM = "taskallnum";
    private static final String CURTASKNUM_E = "curtasknum_e";
    private static final String TASKALLNUM_E = "taskallnum_e";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 用户组添加
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        //设置用户组点编号可编辑
        this.getView().setEnable(Boolean.TRUE, new String[]{"number"});
        int rowCount = model.getEntryRowCount("entryentity");
        // Only the first default row becomes team leader; an empty entry leaves no leader.
        if (rowCount > 0) {
            model.setValue("teamleader", true, 0);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //用户组创建组织不可编辑
        IFormView view = this.getView();
        this.getView().setEnable(Boolean.FALSE, new String[]{"createorg"});

        IDataModel model = this.getModel();
        //是否为ROBOTS自动显示容错信息
        if ((boolean) model.getValue(ISROBOTS)) {
            view.setVisible(Boolean.TRUE, new String[]{REDISTRIBUTION});
        } else {
            view.setVisible(Boolean.FALSE, new String[]{REDISTRIBUTION});
        }
        OperationStatus opStatus = view.getFormShowParameter().getStatus();//状态
        String entityName = model.getDataEntityType().getName();//实体名称
        DynamicObject ssccenter = (DynamicObject) model.getValue("orgfield");
        // Without a service center the mode-specific locks and the team leader locks below are
        // skipped.
        if (ssccenter == null) {
            return;
        }
        Long sscid = (Long) ssccenter.getPkValue();
        if (OperationStatus.EDIT.equals(opStatus)) {
            //修改操作，组织名称、是否智能机器人、用户组编码，都是不可编辑的
            view.setEnable(Boolean.FALSE, new String[]{"orgfield", "isrobots", "number"});

            // Robots groups have no workload, so the ability and quota fields are hidden whenever
            // such a group is opened for edit.
            if ((boolean) model.getValue(ISROBOTS)) {
                view.setVisible(Boolean.FALSE, new String[]{"workloadpanel", "ability", CURTASKNUM_E, TASKALLNUM_E});
            }

        } else if (OperationStatus.ADDNEW.equals(opStatus)) {
            //新增操作，判断机器人用户组是否存在，存在则不可选，不存在则可选
            boolean isExisted = CommonValidateUtil.checkPropertyIfExisted(entityName, "orgfield", sscid, "number", "robots");
            if (isExisted) {
                view.setEnable(Boolean.FALSE, new String[]{"isrobots"});
            } else {
                view.setEnable(Boolean.TRUE, new String[]{"isrobots"});
            }
        }
        setTeamLeaderEnable(view, model);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        IDataModel model = this.getModel();

        if (source instanceof Save) {

            //保存操作，把createorg的值赋给orgfield
            Object createOrg = model.getValue("createorg");
            // Runs before validation so the saved orgfield always equals the creating org, which
            // afterBindData and the import path rely on.
            model.setValue("orgfield", createOrg);
            invalid(args);
        }
    }

    /**
     * 保存前的校验
     */
    private void invalid(BeforeDoOperationEventArgs evt) {
        //用户组分录用户志向的用户，是否存在 已经停用的情况。
        IDataModel model = this.getModel();
        DynamicObject createOrg = (DynamicObject) model.getValue("createorg");//创建组织
        int abortCount = 0;//已经停用的
        int rowCount = model.getEntryRowCount("entryentity");//分录行数
        // The loop stops at the first row with no user, so abortCount then counts only the rows
        // before it.
        for (int i = 0; i < rowCount; i++) {
            if (model.getValue("userfield", i) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写用户。",
                        "UserGroupFormPlugin_4", "ssc-task-formplugin", new Object[]{}));
                evt.setCancel(true);
                break;
            }
            if (!(boolean) model.getValue("usestatus", i)) {
                abortCount++;

            }
        }
        // Example: two rows with usestatus false give abortCount 2 equal to rowCount, so the save
        // is cancelled; an empty entry is cancelled the same way.
        if (rowCount == 0 || (rowCount > 0 && abortCount == rowCount)) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少启用一名用户组成员。",
                    "UserGroupFormPlugin_2", "ssc-task-formplugin", new Object[]{}));
            evt.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        IDataModel model = this.getModel();
        if (e.getSource() instanceof Save) {
            boolean isSuccess = e.getOperationResult().isSuccess();
            if (isSuccess) {
                //只有保存的时候才需要进行校验
                List<Object> IDs = e.getOperationResult().getSuccessPkIds();
                checkAndKeepDataDync(IDs);
                DynamicObject ssc = (DynamicObject) model.getValue("createorg");
                // Publishing failures are rethrown here, so the groupid update after it does not
                // run when the message cannot be sent.
                synchroData(ssc, IDs);
                // 解析 groupid,并重新赋值
                List<Object> pkids = e.getOperationResult().getSuccessPkIds();
                if (pkids != null && !pkids.isEmpty()) {
                    Long pkid = (Long) pkids.get(0);
                    // Loads and saves the group a second time, so every entry row carries the new
                    // primary key as groupid.
                    updateGroupEntry(pkid);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry in the change set is read, so each change is handled as a
        // single-row change.
        Object newValue = changeData[0].getNewValue();
        int rowIdx = changeData[0].getRowIndex();
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        if (ISROBOTS.equals(propName)) {
            isRobotsChanged(view, model, newValue);
        } else if ("ability".equals(propName)) {
            abilityChanged(view, model, newValue, rowIdx);
        } else if (CURTASKNUM.equals(propName) || TASKALLNUM.equals(propName)) {
            taskNumChanged(view, model, newValue, propName);
        } else if ("usestatus".equals(propName)) {
            userStatusChanged(view, model, newValue, rowIdx);
        }
    }

    /**
     * 新增行时设置组长等属性
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        if ("entryentity".equals(name)) {
            RowDataEntity[] rowEntities = e.getRowDataEntities();
            // The casts assume the group totals are set; they are read once and applied to every
            // new row.
            int curTaskNum = (int) model.getValue(CURTASKNUM);
            int taskAllNum = (int) model.getValue(TASKALLNUM);
            for (int i = 0, len = rowEntities.length; i < len; i++) {
                int rowIdx = rowEntities[i].getRowIndex();
                BigDecimal ability = (BigDecimal) model.getValue("ability", rowIdx);
                // intValue drops the fraction: ability 0.33 with a current total of 10 gives 3.3,
                // stored as 3.
                model.setValue(CURTASKNUM_E, ability.multiply(BigDecimal.valueOf(curTaskNum)).intValue(), rowIdx);
                model.setValue(TASKALLNUM_E, ability.multiply(BigDecimal.valueOf(taskAllNum)).intValue(), rowIdx);
                // Keeps row 0 as team leader when the first row is added to an empty entry.
                if (rowIdx == 0) {
                    model.setValue("teamleader", true, 0);
                }
            }
        }
    }


    /**
     * 同步引用该用户组的分配规则数据
     */
    private void checkAndKeepDataDync(List<Object> userGroupIDs) {
        if (CollectionUtils.isEmpty(userGroupIDs)) {
            return;
        }
        Long userGroupId = (Long) userGroupIDs.get(0);
        String entityName = "task_disrule";
        String selectProperties = "id,number,name,ssccenter,priority,tasktype,entryentity.billtype,entryentity.filterrule,entryentity.filterrulejson_tag,entryentity.applycreditleveljoson_tag,entryentity1.usergroup,entryentity1.orgrange";
        QFilter userGroupFilter = new QFilter("entryentity1.usergroup", "=", userGroupId);
        // Loads every dispatch rule whose entryentity1 references this group, with just the fields
        // the sync helper reads.
        DynamicObject[] disRuleDos = BusinessDataServiceHelper.load(entityName, selectProperties, new QFilter[]{userGroupFilter});
        DisRuleDataSyncHelper disRuleDataSyncHelper = new DisRuleDataSyncHelper();
        if (disRuleDos != null) {
            for (DynamicObject disRuleDo : disRuleDos) {
                // Each rule is refreshed one at a time against the same group id.
                disRuleDataSyncHelper.keepDataSyncByGroup(disRuleDo, userGroupId);
            }
        }

    }

    /**
     * 是否智能机器人发生改变
     */
    private void isRobotsChanged(IFormView view, IDataModel model, Object newValue) {
        Boolean newVal = (Boolean) newValue;
        // 设置智能机器人默认
        if (newVal) {
            // Robots groups always take the fixed number robots; turning the flag off clears it so
            // the user must type a new one.
            model.setValue("number", "robots");
            view.setEnable(Boolean.FALSE, new String[]{"number"});//只读
        } else {
            model.setValue("number", null);
            view.setEnable(Boolean.TRUE, new String[]{"number"});
        }
        // The two visibility calls are opposite, so exactly one of the redistribution field or the
        // workload fields is shown.
        view.setVisible(newVal, new String[]{REDISTRIBUTION});//显示
        view.setVisible(!newVal, new String[]{"workloadpanel", "ability", CURTASKNUM_E, TASKALLNUM_E});
    }

    /**
     * 人效改变
     */
    private void abilityChanged(IFormView view, IDataModel model, Object newValue, int rowIdx) {
        // A cleared ability leaves the row's quota values as they were.
        if(newValue != null) {
            BigDecimal ability = (BigDecimal) newValue;
            int curTaskNum = (int) model.getValue(CURTASKNUM);
            int taskAllNum = (int) model.getValue(TASKALLNUM);
            // Writes the entry fields on the row whose ability changed.
            model.setValue(CURTASKNUM_E, ability.multiply(BigDecimal.valueOf(curTaskNum)).intValue(), rowIdx);
            model.setValue(TASKALLNUM_E, ability.multiply(BigDecimal.valueOf(taskAllNum)).intValue(), rowIdx);
        }
    }

    /**
     * 修改用户组当前任务数或任务总量  按照比例累计到分录中
     */
    private void taskNumChanged(IFormView view, IDataModel model, Object newValue, String propName) {
        // Every row is recomputed with its own ability; for example, a new total of 200 with
        // ability 0.5 gives 100 on that row.
        int newVal = (int) newValue;
        int rowCount = model.getEntryRowCount("entryentity");
        for (int i = 0; i < rowCount; i++) {
            BigDecimal ability = (BigDecimal) model.getValue("ability", i);
            String entryPropName = null;
            if (CURTASKNUM.equals(propName)) {
                entryPropName = CURTASKNUM_E;
            } else if (TASKALLNUM.equals(propName)) {
                entryPropName = TASKALLNUM_E;
            }
            if (StringUtils.isNotEmpty(entryPropName)) {
                // A row whose ability is null would fail here, since multiply is called on it
                // directly.
                model.setValue(entryPropName, ability.multiply(BigDecimal.valueOf(newVal)), i);
            }
        }
    }

    /**
     * 使用状态发生改变
     */
    private void userStatusChanged(IFormView view, IDataModel model, Object newValue, int rowIdx) {
        boolean isChecked = (boolean) newValue;
        if (isChecked) {
            view.setEnable(Boolean.TRUE, rowIdx, new String[]{"teamleader"});
        } else {
            // A disabled member cannot stay leader, so the flag is cleared before the checkbox is
            // locked for that row.
            model.setValue("teamleader", false, rowIdx);
            view.setEnable(Boolean.FALSE, rowIdx, new String[]{"teamleader"});
        }
    }

    /**
     * 设置组长能否编辑
     */
    private void setTeamLeaderEnable(IFormView view, IDataModel model) {
        int rowCount = model.getEntryRowCount("entryentity");
        for (int i = 0; i < rowCount; i++) {
            // Rows already disabled when the bill loads get the same lock that userStatusChanged
            // applies on change.
            if (!(boolean) model.getValue("usestatus", i)) {
                view.setEnable(Boolean.FALSE, i, new String[]{"teamleader"});
            }
        }
    }

    /**
     * 保存用户组后   把当前 工作日历信息导入到服务中心
     */
    private void synchroData(DynamicObject ssc, List<Object> IDs) {
        // The member user ids are looked up from the saved group's id; with no users, no message
        // is sent.
        List<Long> userIds = SscWorkCalendarLoadService.getUserIdList(IDs.get(0) + "");
        if (!userIds.isEmpty()) {
            // 设置消息主题
            MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.ssc_workcalendar_queue");
            try {
                // The message carries the center id, the group id and the user ids as strings, for
                // the work calendar queue.
                pub.publish(new WorkCalendarTaskMessage(ssc.getPkValue() + "", IDs.get(0) + "", userIds, null, null, "ssc"));
            } catch (Exception exp) {
                log.error("kd.ssc.task.ssc_workcalendar_queue", exp);
                // Wrapping in KDException turns a publish failure into an error for the save
                // action, while the finally block still closes the publisher.
                throw new KDException(BosErrorCode.systemError, exp);
            } finally {
                pub.close();
            }
        }
    }

    /**
     * 同步更新用户分录实体的groupid
     */
    private void updateGroupEntry(Long pkid) {
        try {
            //更新分录
            DynamicObject groupInfo = BusinessDataServiceHelper.loadSingle(pkid, "task_usergroup");
            DynamicObjectCollection entrys = groupInfo.getDynamicObjectCollection("entryentity");
            for (DynamicObject dyo : entrys) {
                dyo.set("groupid", pkid);
            }
            SaveServiceHelper.save(new DynamicObject[]{groupInfo});
        } catch (Exception e) {
            // Errors are only logged, so a failed groupid update does not undo the save that
            // already succeeded.
            log.error("同步更新分录groupid失败", e);
        }
    }

    /**
     * 导入之前做自定义校验
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        JSONObject row = (JSONObject) e.getSourceData();
        String number = row.getString("number");
        // Rejects a number or name repeated within the same import file.
        TaskImportHelper.checkUniqueForFieldInFile(this, "number", number, e);//number编号 不能重复
        // The name is read as a multilingual object keyed by the current request language, so a
        // row without a name object fails here, outside the try.
        String userName = row.getJSONObject("name").getString(RequestContext.get().getLang().toString());
        TaskImportHelper.checkUniqueForFieldInFile(this, "name", userName, e);
        try {
            Map<String, Object> sourceDataMap = e.getSourceData();
            JSONObject sourceData = new JSONObject(sourceDataMap);
            sourceData.put("orgfield", sourceData.get("createorg"));//创建组织
            // A missing entry becomes an empty array, so the loops below simply do nothing.
            JSONArray userEntry = sourceData.getJSONArray("entryentity") != null ? sourceData.getJSONArray("entryentity") : new JSONArray();//用户分录
            Object groupId = ((BillModel) e.getSource()).getPKValue();//用户组
            Boolean isRobot = sourceData.getBoolean("isrobots");//是否智能机器人
            // A missing isrobots value is treated as false.
            if (Boolean.TRUE.equals(isRobot)) {
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                // The custom parameter marks that a robots row was already taken in this view, so
                // any later robots row is cancelled with a message.
                if (formShowParameter.getCustomParam("isrobots") != null) {
                    e.setCancel(true);
                    e.addCancelMessage(0, -1, ResManager.loadKDString("同一个共享中心下只允许建立一个智能机器人组",
                            "UserGroupFormPlugin_3", "ssc-task-formplugin", new Object[]{}));
                    return;
                }
                formShowParameter.setCustomParam("isrobots", true);
                sourceData.put("number", "robots");//编码
                // Robots groups carry no calendar or quotas, so these fields and each row's
                // ability are dropped from the import data.
                sourceData.remove("workperiod");//工作日历
                sourceData.remove("taskallnum");//任务总量
                sourceData.remove("curtasknum");//当前任务量
                for (Object userRow : userEntry) {
                    JSONObject curEntry = (JSONObject) userRow;
                    curEntry.put("groupid", groupId);//当前组
                    curEntry.remove("ability");//人效
                }
            } else {
                // Missing totals default to 10000 and a missing ability to 1, so a bare row gets
                // quotas of 10000.
                BigDecimal curTaskNum = sourceData.getBigDecimal("curtasknum") != null ? sourceData.getBigDecimal("curtasknum") : new BigDecimal(10000);
                BigDecimal taskAllNum = sourceData.getBigDecimal("taskallnum") != null ? sourceData.getBigDecimal("taskallnum") : new BigDecimal(10000);
                for (Object userRow : userEntry) {
                    JSONObject curEntry = (JSONObject) userRow;
                    curEntry.put("groupid", groupId);
                    BigDecimal ability = curEntry.getBigDecimal("ability") != null ? curEntry.getBigDecimal("ability") : BigDecimal.ONE;
                    // FLOOR rounding matches the truncation used on the form: ability 0.5 with
                    // 10001 gives 5000.
                    curEntry.put(CURTASKNUM_E, ability.multiply(curTaskNum).setScale(0, RoundingMode.FLOOR));
                    curEntry.put(TASKALLNUM_E, ability.multiply(taskAllNum).setScale(0, RoundingMode.FLOOR));
                }
            }
        } catch (Exception ex) {
            // A failure while filling the row is logged and the row goes on to import unchanged
            // from that point.
            log.error("Fail to fill data for import row", ex);
        }

    }

}
