/*
 * Reads image records from the image map by bill id or by image number, and rewrites image states
 * in both the map and the image ledger. It also checks the list selection before an image is
 * shown. Loads go through BusinessDataServiceHelper and writes through SaveServiceHelper, with no
 * state shared between calls. It also maps the current user to an EAS user id through
 * system-integration external data.
 */
package kd.ssc.task.image;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;

/**
 * 单据影像工具：影像映射表（task_billimagemap）与影像台账（billimagemaintain）的读取和状态更新，
 * 以及当前用户在EAS中的用户id。影像状态："2"有影像，"3"退扫，"4"重新上传。
 */
public class SscImageServiceUtil {

    private static final String BILL_IMAGE_MAP = "task_billimagemap";
    private static final String BILL_IMAGE_ACCOUNT = "billimagemaintain";
    /**
     * Both single-record lookups load only these columns, so callers can read only these fields
     * from the returned object.
     */
    private static final String IMAGE_MAP_FIELDS = "id,billtype,billid,billnumber,imagenumber,imagestate,creatororgid,scanuserid,scantime,nextscanuserid";
    private static final String RESCAN = "3";

    private SscImageServiceUtil() {
    }

    /**
     * 查看影像前检查所选行：未选或选了多行时给出提示并返回true，恰好选一行时返回false。
     */
    public static boolean showTips(ListSelectedRowCollection selectedRows, IFormView view) {
        // A null selection and an empty selection get the same tip, and a true result tells the
        // caller to stop.
        if (selectedRows == null || selectedRows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据。", "SscImageServiceUtil_0",
                    "ssc-task-ext", new Object[0]));
            return true;
        }
        if (selectedRows.size() > 1) {
            view.showTipNotification(ResManager.loadKDString("只能选择一条数据。", "SscImageServiceUtil_1",
                    "ssc-task-ext", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 单据的影像映射记录，没有时返回null。
     */
    public static DynamicObject getImageMapByBillId(String billId) {
        // A null id returns null before any query is run, which is the same result as when no
        // record is found.
        if (billId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(BILL_IMAGE_MAP, IMAGE_MAP_FIELDS,
                new QFilter[] { new QFilter("billid", "=", billId) });
    }

    /**
     * 影像编码的影像映射记录，没有时返回null。
     */
    public static DynamicObject getImageMapByImageNumber(String imageNumber) {
        if (imageNumber == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(BILL_IMAGE_MAP, IMAGE_MAP_FIELDS,
                new QFilter[] { new QFilter("imagenumber", "=", imageNumber) });
    }

    /**
     * 把影像编码的影像状态改为imageState，影像映射表和影像台账一起改。
     */
    public static void updateAccountByImageNumber(String imageNumber, String imageState) {
        QFilter[] filters = new QFilter[] { new QFilter("imagenumber", "=", imageNumber) };
        // The map is handled first and the ledger second, and each is saved on its own. An entity
        // with no matching rows is skipped, so an image number that exists in only one of them is
        // still updated there. Every row with the number changes, not just the first.
        for (String entity : new String[] { BILL_IMAGE_MAP, BILL_IMAGE_ACCOUNT }) {
            DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id,imagenumber,imagestate", filters);
            if (rows == null || rows.length == 0) {
                continue;
            }
            for (DynamicObject row : rows) {
                row.set("imagestate", imageState);
            }
            SaveServiceHelper.save(rows);
        }
    }

    /**
     * 影像退回重扫：影像映射记录置为退扫，原扫描人和扫描时间作废，待重新扫描时再记。
     */
    public static void updateImageScanIntoRescan(String imageNumber) {
        // Only the image map is changed here; the ledger keeps its current state.
        DynamicObject[] rows = BusinessDataServiceHelper.load(BILL_IMAGE_MAP, "id,imagenumber,imagestate,scanuserid,scantime",
                new QFilter[] { new QFilter("imagenumber", "=", imageNumber) });
        if (rows == null || rows.length == 0) {
            return;
        }
        for (DynamicObject row : rows) {
            row.set("imagestate", RESCAN);
            row.set("scanuserid", null);
            row.set("scantime", null);
        }
        SaveServiceHelper.save(rows);
    }

    /**
     * 当前用户在EAS中的用户id（键 "EASuserID"），没有映射时值为null。
     */
    public static Map<String, String> NextToEAS() {
        Map<String, String> map = new HashMap<>(2);
        String userId = String.valueOf(RequestContext.get().getCurrUserId());
        // Reads the bos_user external data for the current user. A null result and a missing "id"
        // entry both leave EASuserID null, but the key is always present in the map.
        Map<String, String> external = SysIntegrationServiceHelper.getExternalData(1L, "bos_user", userId, null, null);
        map.put("EASuserID", external == null ? null : external.get("id"));
        return map;
    }
}
