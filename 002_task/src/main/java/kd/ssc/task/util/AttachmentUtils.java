/*
 * Static entry points that each create a new AttachmentHelper and forward to its matching method.
 * They cover syncing added attachments by bill, PK list or single PK, syncing a deletion, and
 * downloading an EAS attachment as an in-memory stream.
 */
package kd.ssc.task.util;

import java.io.InputStream;
import java.util.List;

public class AttachmentUtils {
    /**
     * The two overloads differ only in the first parameter: a single Long bill PK selects by bill,
     * while a List selects by attachment PKs.
     */
    public static void syncAddedAttachmentList(Long billPK, String easBillId) {
        AttachmentHelper helper = new AttachmentHelper();
        helper.syncAddedAttachmentByBill(billPK, easBillId);
    }

    public static void syncAddedAttachmentList(List<Long> pks, String easBillId) {
        AttachmentHelper helper = new AttachmentHelper();
        helper.syncAddedAttachmentByPKs(pks, easBillId);
    }

    public static void syncAddedAttachment(Long pk, String easBillId) {
        AttachmentHelper helper = new AttachmentHelper();
        helper.syncAddedAttachmentByPK(pk, easBillId);
    }
    public static void syncDeletedAttachment(Long pk, String easBillId) {
        AttachmentHelper helper = new AttachmentHelper();
        helper.syncDeletedAttachmentByPK(pk, easBillId);
    }

    public static InputStream getAttachment(String attachmentID) {

        AttachmentHelper helper = new AttachmentHelper();
        return helper.getEasAttachMent(attachmentID);
    }
}
