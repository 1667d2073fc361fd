package kd.ssc.task.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Invoice maintenance records (task_invoicemaintain) and their re-recognition through the image
 * queue (task_imagequeue).
 */
public class InvoiceMaintainUtil {

    private static final String ENTITY_INVOICE_MAINTAIN = "task_invoicemaintain";

    private static final String ENTITY_IMAGE_QUEUE = "task_imagequeue";

    private static final String FIELDS = "id,billid,imagenumber";

    private InvoiceMaintainUtil() {
    }

    /**
     * The record with its bill id and image number; null when it does not exist.
     */
    public static DynamicObject queryInvoiceMaintain(Object id) {
        return QueryServiceHelper.queryOne(ENTITY_INVOICE_MAINTAIN, FIELDS, new QFilter[]{new QFilter("id", "=", id)});
    }

    public static DynamicObject[] queryInvoiceMaintainCol(Object[] ids) {
        return BusinessDataServiceHelper.load(ENTITY_INVOICE_MAINTAIN, FIELDS, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * Queues every record that has an image for recognition again; returns the saved queue rows
     * (empty when no record has an image).
     */
    public static DynamicObject[] saveImageQueueBatch(DynamicObject[] invoiceMaintains) {
        List<DynamicObject> queue = new ArrayList<>();
        if (invoiceMaintains != null) {
            for (DynamicObject invoice : invoiceMaintains) {
                String imageNumber = invoice.getString("imagenumber");
                if (imageNumber == null || imageNumber.trim().isEmpty()) {
                    continue;
                }
                DynamicObject item = BusinessDataServiceHelper.newDynamicObject(ENTITY_IMAGE_QUEUE);
                item.set("billid", invoice.get("billid"));
                item.set("imagenumber", imageNumber);
                item.set("creatime", new Date());
                queue.add(item);
            }
        }
        if (queue.isEmpty()) {
            return new DynamicObject[0];
        }
        DynamicObject[] items = queue.toArray(new DynamicObject[0]);
        SaveServiceHelper.save(items);
        return items;
    }
}
