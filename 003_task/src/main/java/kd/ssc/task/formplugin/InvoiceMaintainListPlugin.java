/*
 * List plugin for invoice maintenance records that sets up the filter panel and follows up two
 * toolbar operations once the framework reports success. Viewing an image needs exactly one
 * selected row: it looks up the row's image number through InvoiceMaintainUtil and opens the URL
 * that the image service returns for the current user. Re-recognition accepts any number of rows.
 * It saves them as a batch into an image queue, publishes each queued object's id to a message
 * queue, and then refreshes the list and clears the selection. Exceptions raised inside the
 * image-service call and the queueing steps are caught and shown as error notifications.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.util.InvoiceMaintainUtil;

public class InvoiceMaintainListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(InvoiceMaintainListPlugin.class);

    /**
     * Sets the new-filter option of the flat filter container event to false.
     */
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        args.setNewFilter(false);
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Sorts by modification time with the newest first; creation time breaks ties.
        e.setOrderBy("modifytime desc,createtime desc");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        // Follow-up runs only when an operation result exists and reports success; otherwise this
        // method does nothing.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {

            if ("tblimage".equalsIgnoreCase(key)) {
                viewImage();

            } else if ("tblrecheck".equalsIgnoreCase(key)) {
                recheckRecognized();
                // The refresh runs even when recheckRecognized returned early with a tip, so after
                // every successful recheck operation the list is reloaded and the selection
                // cleared.
                refreshList();

            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs contInitEvent) {
        super.filterContainerInit(contInitEvent);
        List<FilterColumn> commonFilters = contInitEvent.getCommonFilterColumns();

        for (FilterColumn filterColumn : commonFilters) {

            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if ("modifytime".equalsIgnoreCase(fieldName)) {
                // Sets the default value of the modification-time filter to "63".
                filterColumn.setDefaultValue("63");
            } else if ("taskbill.name".equalsIgnoreCase(fieldName)) {
                // The options of the bill-name filter are replaced by combo items built from
                // task_taskbill.
                List<ComboItem> cbItemBillType = CommonFilterUtil.getComboItems("task_taskbill", null);
                if (cbItemBillType == null || cbItemBillType.size() == 0) {
                    // If no items are returned, this return also leaves the loop, so filter
                    // columns after this one are not processed.
                    return;
                }
                List<ComboItem> listComItemBilltype = commonFilterColumn.getComboItems();
                // The existing option list is emptied before the new items are set.
                listComItemBilltype.clear();
                commonFilterColumn.setComboItems(cbItemBillType);
            }
        }
    }


    /**
     * 查看影像
     */
    private void viewImage() {


        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InvoiceMaintainListPlugin_0", "ssc-task-formplugin"));
            return;
        }
        // More than one row is refused, because only one image URL can be opened at a time.
        if (selectedRows != null && selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "InvoiceMaintainListPlugin_1", "ssc-task-formplugin"));
            return;
        }
        Object selectedRowId = selectedRows.get(0).getPrimaryKeyValue();


        // 查询影像编号
        DynamicObject invoiceMain = InvoiceMaintainUtil.queryInvoiceMaintain(selectedRowId);
        if (invoiceMain == null) {
            this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。", "InvoiceMaintainListPlugin_2", "ssc-task-formplugin"));
            return;
        }
        // A missing record and an empty image number both give the same no-image message.
        String imageNumber = invoiceMain.getString("imagenumber");
        if (StringUtils.isEmpty(imageNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。", "InvoiceMaintainListPlugin_2", "ssc-task-formplugin"));
            return;
        }

        try {
            String userId = RequestContext.get().getUserId();
            String userName = RequestContext.get().getUserName();
            String url = ImageServiceHelper.viewPhoto(imageNumber, userId, userName);
            // A null URL from the image service also counts as no image.
            if (url == null) {
                this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。", "InvoiceMaintainListPlugin_2", "ssc-task-formplugin"));
            } else {
                this.getView().openUrl(url);
            }
        } catch (Exception e) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("查看影像出错：%s", "InvoiceMaintainListPlugin_3", "ssc-task-formplugin"), e.getMessage()));
        }

    }


    /**
     * 重新识别
     */
    private void recheckRecognized() {

        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InvoiceMaintainListPlugin_0", "ssc-task-formplugin"));
            return;
        }
        // Every selected primary key is collected, so several invoices can be sent again in one
        // call.
        List idList = new ArrayList<>();
        for (ListSelectedRow selectedRow : selectedRows) {
            idList.add(selectedRow.getPrimaryKeyValue());
        }
        Object[] pkArray = idList.toArray();
        try {

            DynamicObject[] invoiceMaintainArr = InvoiceMaintainUtil.queryInvoiceMaintainCol(pkArray);
            DynamicObject[] imageIds = InvoiceMaintainUtil.saveImageQueueBatch(invoiceMaintainArr);
            // A null or empty result from the batch save is reported as a failed queue save, and
            // nothing is published.
            if (imageIds == null || imageIds.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("您选择的发票重新识别出错，原因：保存影像队列失败。", "InvoiceMaintainListPlugin_4", "ssc-task-formplugin"));
                return;
            }
            inMQQueue(imageIds);

            this.getView().showTipNotification(ResManager.loadKDString("您选择的发票记录已经进入发票识别系统影像队列进行重新识别。", "InvoiceMaintainListPlugin_5", "ssc-task-formplugin"));
        } catch (Exception e) {
            log.error("您选择的发票重新识别出错：", e);
            // The exception object itself is formatted into the message, so the user sees its
            // toString text.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("您选择的发票重新识别出错：%s", "InvoiceMaintainListPlugin_6", "ssc-task-formplugin"), e));

        }

    }

    /**
     * Publishes the id field of each given object as one message to the named queue, creating the
     * publisher with "bos" as its first argument. The finally block closes the publisher whether
     * or not publishing succeeded.
     */
    private void inMQQueue(DynamicObject[] data) {
        String queue = "kd.bos.invoice.service.invoice_queue";
        log.info("开始入队MQ-" + queue);
        MessagePublisher pub;
        pub = MQFactory.get().createSimplePublisher("bos", queue);
        log.info("创建MQ成功-" + queue);
        try {
            for (DynamicObject item : data) {
                pub.publish(item.get("id"));
            }
        } catch (Exception e) {
            // A publishing failure is wrapped in a KDException with a system error code, which
            // recheckRecognized catches and shows. Messages sent before the failure are not
            // withdrawn here.
            throw new KDException(BosErrorCode.systemError, new Object[]{e});
        } finally {
            if (pub != null) {
                pub.close();
            }
        }
        log.info("入队MQ成功-" + queue);
    }

    /**
     * Reloads the list data and then clears the selection on billlistap, so the next operation
     * starts with no selected rows.
     */
    private void refreshList() {
        ((IListView) this.getView()).refresh();
        BillList list = this.getControl("billlistap");
        list.clearSelection();
    }
}
