/*
 * Wraps the image-service calls used from task pages. Viewing asks ImageServiceHelper for a view
 * URL for the current user and opens it in the given view. Rescan and cancel-rescan pass the
 * current user id to a newly created ImageFacadeImpl and let its exceptions reach the caller.
 * autoOpenImage first looks up the bill's image record through SscImageServiceUtil and does
 * nothing visible when there is none.
 */
package kd.ssc.task.image;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.ssc.task.ierp.ImageFacadeImpl;

/**
 * 任务界面上的影像操作：查看影像、退扫、取消退扫、双屏自动打开影像。
 * 退扫与取消退扫经影像门面（ImageFacadeImpl）调用影像系统，影像系统答复失败时抛出业务异常，
 * 调用方据此不再改动本地数据。操作人为当前用户。
 */
public class SscImageServiceHelper {

    private static final Log log = LogFactory.getLog(SscImageServiceHelper.class);

    private SscImageServiceHelper() {
    }

    /**
     * 打开影像查看页面。
     *
     * @param imageNumber 影像编码；为空时提示“单据无影像”
     * @param billId      单据id（仅记日志）
     * @param billType    单据类型编码（仅记日志）
     * @param view        打开页面的视图
     * @param isEdit      "1" 可编辑，"0" 只读。影像服务取查看地址时不接收此标志，地址本身不随之变化。
     */
    public static void viewphoto(String imageNumber, String billId, String billType, IFormView view, String isEdit) {
        // An empty image number shows the same tip as a missing URL, without calling the image
        // service.
        if (StringUtils.isEmpty(imageNumber)) {
            view.showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。", "SscImageServiceHelper_0", "ssc-task-formplugin"));
            return;
        }
        log.info("viewphoto imagenumber=" + imageNumber + ", billid=" + billId + ", billtype=" + billType + ", isEdit=" + isEdit);
        // Only the image number and the current user go to the service; bill id, bill type and
        // isEdit appear only in the log line above.
        String url = ImageServiceHelper.viewPhoto(imageNumber, RequestContext.get().getUserId(), RequestContext.get().getUserName());
        // An empty URL from the service is treated as no image.
        if (StringUtils.isEmpty(url)) {
            view.showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。", "SscImageServiceHelper_0", "ssc-task-formplugin"));
            return;
        }
        view.openUrl(url);
    }

    /**
     * 通知影像系统退扫。
     *
     * @param reason 退扫意见
     */
    public static void rescan(String imageNumber, String billId, String reason) throws Exception {
        // A new facade is created for each call, and any exception it throws reaches the caller
        // unchanged.
        new ImageFacadeImpl().imageRescan(imageNumber, billId, RequestContext.get().getUserId(), reason);
    }

    /**
     * 通知影像系统取消退扫。
     *
     * @param operation 操作码，取消退扫为 "20"
     */
    public static void cancelrescan(String imageNumber, String billId, String operation) throws Exception {
        // The operation code is passed on as given; this method does not check its value.
        new ImageFacadeImpl().cancelReScan(imageNumber, billId, RequestContext.get().getUserId(), operation);
    }

    /**
     * 双屏审核：按单据找到影像并在新窗口打开；单据没有影像或取不到查看地址时什么也不做。
     */
    public static void autoOpenImage(String billId, IFormView view, String billType) {
        // A null record means the bill has no image mapping and is logged; an empty image number
        // or URL returns without a log line or message.
        DynamicObject imageMap = SscImageServiceUtil.getImageMapByBillId(billId);
        if (imageMap == null) {
            log.info("autoOpenImage: no image for bill " + billId + " (" + billType + ")");
            return;
        }
        String imageNumber = imageMap.getString("imagenumber");
        if (StringUtils.isEmpty(imageNumber)) {
            return;
        }
        String url = ImageServiceHelper.viewPhoto(imageNumber, RequestContext.get().getUserId(), RequestContext.get().getUserName());
        if (StringUtils.isNotEmpty(url)) {
            view.openUrl(url);
        }
    }
}
