/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.servicehelper.attachment;

import stubhost.Effects;

/** Attachment fields: the page's temporary attachment-field files are committed (recorded). */
public class AttachmentFieldServiceHelper {
    public static void saveTempAttachments(String pageId) {
        Effects.record("service", "service", "attachmentfield", "method", "saveTempAttachments", "pageId", pageId);
    }
}
