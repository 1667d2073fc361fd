/*
 * Lists messages that failed to publish to a message queue and were stored in the task_mq_faile
 * entity, and acts on the selected rows once a list operation has succeeded. afterDoOperation
 * dispatches on the operation key. "reinmq" republishes each selected stored message to its
 * recorded region and queue. The two view keys open a detail dialog with one stored text field of
 * the first selected row. Both paths read the selection from the "billlistap" list control and
 * show a tip when nothing is selected.
 */
package kd.ssc.task.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.ssc.task.util.RecordExceptionUtil;

/**
 * mq失败暂存
 */
public class MQManageListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(MQManageListPlugin.class);
    /**
     * Entity that stored failures are loaded from and deleted from.
     */
    private static final String mqFailEntity = "task_mq_faile";

    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        args.setNewFilter(false);
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        evt.getItemKey();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A missing or failed operation result stops here, so republishing or viewing runs only
        // after the platform operation itself succeeded.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        String key = args.getOperateKey();
        if (key.equals("reinmq")) {
            reInMq();
        }
        else if(key.equals("viewexceptionstatck")) {
            // The first argument names the single field that is loaded and shown; the second is
            // the localized dialog title.
            viewField("mqexceptionstack_tag" , ResManager.loadKDString("异常堆栈","MQManageListPlugin_0", "ssc-task-formplugin", new Object[0]));
        }
        else if(key.equals("viewparam")) {
            viewField("mqparam_tag" , ResManager.loadKDString("MQ参数","MQManageListPlugin_1", "ssc-task-formplugin", new Object[0]));
        }
    }

    private void reInMq() {
        ListSelectedRowCollection selectedRows = ((BillList) getControl("billlistap")).getSelectedRows();
        if (selectedRows.size() <= 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","MQManageListPlugin_2", "ssc-task-formplugin", new Object[0]));
            return;
        }
        // All selected primary keys go into one "in" filter, so every chosen row loads in a single
        // query, with only the three fields needed to publish again.
        Object[] keys = selectedRows.getPrimaryKeyValues();
        QFilter mqParamQF = new QFilter("id", "in", keys);
        DynamicObject qmFailes[] = BusinessDataServiceHelper.load(mqFailEntity, "mqregion,mqqueue,mqparam_tag", new QFilter[] { mqParamQF });
        for (DynamicObject qmFaile : qmFailes) {
            String region = qmFaile.getString("mqregion");
            String mqqueue = qmFaile.getString("mqqueue");
            // The stored JSON parameter is deserialized into a plain Object, and that object is
            // what gets published.
            Object param = SerializationUtils.fromJsonString(qmFaile.getString("mqparam_tag"), Object.class);
            // A publisher is created per row because each row may name a different region and
            // queue; the finally block closes it whether or not the publish worked.
            MessagePublisher pub = MQFactory.get().createSimplePublisher(region, mqqueue);
            log.info("创建MQ成功");
            // Only the row of this message is removed, and only after its publish succeeded. A
            // message whose publish fails is logged and stays stored.
            try {
                pub.publish(param);
                DeleteServiceHelper.delete(mqFailEntity, new QFilter[] { new QFilter("id", "=", qmFaile.getPkValue()) });
            } catch (Exception e) {
                log.error("调用MQ失败", e);
            } finally {
                pub.close();
            }
        }
        // The refresh runs once after the loop, even when every publish failed, so rows deleted
        // above disappear from the list.
        getView().invokeOperation("refresh");

    }

    private void viewField(String field, String tip) {
        ListSelectedRowCollection selectedRows = ((BillList) getControl("billlistap")).getSelectedRows();
        if (selectedRows.size() <= 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","MQManageListPlugin_2", "ssc-task-formplugin", new Object[0]));
            return;
        }
        // Only the first selected row is shown, even when several are selected, and loadSingle
        // fetches just the requested field.
        Object key = selectedRows.get(0).getPrimaryKeyValue();
        DynamicObject qmFaile = BusinessDataServiceHelper.loadSingle(key, mqFailEntity, field);
        RecordExceptionUtil.openShowDetailDialog(getView(), tip, qmFaile.getString(field));
    }
}
