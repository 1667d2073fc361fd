/*
 * Persists service exception records into the task_recordexcept entity, shows a modal detail form
 * for an error message, and purges old records by time. Both save overloads build a new record
 * with a UUID number, the current user as creator, status "C", enable 1 and the current time. They
 * return false instead of throwing when the save yields nothing or any exception occurs. The
 * dialog shortens its message with getSubString before passing it on, and deleteAll applies the
 * same strictly-earlier-than time filter to two entities in turn.
 */
package kd.ssc.task.util;

import java.util.Date;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.domain.RecordExceptionDO;

/**
 * 服务异常信息记录.
 *
 */


public class RecordExceptionUtil {
    private static final Log log = LogFactory.getLog(RecordExceptionUtil.class);

    /**
     * Form id of the modal detail page opened by openShowDetailDialog.
     */
    private static final String FORM_TASKSHOWDETAIL = "task_showdetail";

    /**
     * @param appid
     * @param exceptMethod 类.方法名.
     * @param param
     * @param errorMsg     异常描述.
     * @param errorStack   异常堆栈.
     * @return boolean
     * @description: 添加异常记录.
     */
    public static boolean saveRecordExcept(String appid, String exceptMethod,
                                           Map<String, Object> param,
                                           String errorMsg, String errorStack) {
        // Any exception while building or saving the record is logged and turned into a false
        // result, so callers never receive an exception from this method.
        try {
            String number = UUIDUtil.generateUuid();
            DynamicObject recordExcept =
                    BusinessDataServiceHelper.newDynamicObject("task_recordexcept");
            Object creator = UserUtil.getUserID();
            // Only the local copy of appid is lowercased, so "SSC" is stored as "ssc"; null or
            // empty values are stored unchanged.
            if (StringUtils.isNotEmpty(appid)) {
                appid = appid.toLowerCase();
            }
            recordExcept.set("number", number);
            recordExcept.set("status", "C");
            recordExcept.set("creator", creator);
            recordExcept.set("enable", 1);
            recordExcept.set("createtime", new Date());
            recordExcept.set("appid", appid);
            recordExcept.set("exceptmethod", exceptMethod);
            // The parameter map is flattened to a string by ConverterUtil; this overload writes no
            // type, business or status-code fields.
            recordExcept.set("exceptparam", ConverterUtil.mapConvertToString(param));
            recordExcept.set("exceptdes", errorMsg);
            recordExcept.set("exceptstack_tag", errorStack);
            Object[] ret = SaveServiceHelper.save(new DynamicObject[]{recordExcept});
            // A null or empty result array from the save counts as failure; one saved object gives
            // true.
            if (ret == null || ret.length <= 0) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            log.error("kd.ssc.task.util.saveRecordExcept:新增异常记录出错", e);
            return Boolean.FALSE;
        }
    }

    /**
     * Richer overload that also records type, business voucher and id, JSON-serialized parameters,
     * response code, duration, IP and retry flag; unlike the map overload it writes nothing to
     * exceptparam.
     */
    public static boolean saveRecordExcept(RecordExceptionDO recordExceptionDO) {
        try {
            String number = UUIDUtil.generateUuid();
            DynamicObject recordExcept =
                    BusinessDataServiceHelper.newDynamicObject("task_recordexcept");
            Object creator = UserUtil.getUserID();
            // The app id is lowercased on the passed object itself, so the caller's instance is
            // changed as a side effect.
            if (StringUtils.isNotEmpty(recordExceptionDO.getAppId())) {
                recordExceptionDO.setAppId(recordExceptionDO.getAppId().toLowerCase());
            }

            recordExcept.set("number", number);
            recordExcept.set("status", "C");
            recordExcept.set("creator", creator);
            recordExcept.set("enable", 1);
            recordExcept.set("createtime", new Date());
            recordExcept.set("appid", recordExceptionDO.getAppId());
            recordExcept.set("exceptmethod", recordExceptionDO.getMethod());
            recordExcept.set("exceptdes", recordExceptionDO.getErrorMsg());
            recordExcept.set("exceptstack_tag", recordExceptionDO.getErrorStack());
            recordExcept.set("type", recordExceptionDO.getType());
            recordExcept.set("businessvoucher", recordExceptionDO.getVoucher());
            recordExcept.set("businessid", recordExceptionDO.getVoucherId());
            recordExcept.set("businessparam_tag",
                    SerializationUtils.toJsonString(recordExceptionDO.getParam()));

            recordExcept.set("statuscode", recordExceptionDO.getRespCode());
            recordExcept.set("duration", recordExceptionDO.getDuration());

            recordExcept.set("ipaddress", recordExceptionDO.getIp());
            // The Boolean retry value maps to 1 only when it is non-null and true; null and false
            // both become 0.
            recordExcept.set("retry", recordExceptionDO.getRetry() != null && recordExceptionDO.getRetry() ? 1 : 0);
            Object[] ret = SaveServiceHelper.save(new DynamicObject[]{recordExcept});
            if (ret == null || ret.length <= 0) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            log.error("kd.ssc.task.util.saveRecordExcept:新增异常记录出错", e);
            return Boolean.FALSE;
        }
    }

    /**
     * @param view
     * @param txtTip
     * @param messageContent
     * @description: 打开错误信息查看框.
     */
    public static void openShowDetailDialog(IFormView view, String txtTip, String messageContent) {
        // Opens task_showdetail modally in view status, passing the tip text as txttip and at most
        // 2000 characters of the message as msgcontent.
        FormShowParameter parameEdit = new FormShowParameter();
        parameEdit.setFormId(FORM_TASKSHOWDETAIL);
        parameEdit.getOpenStyle().setShowType(ShowType.Modal);
        parameEdit.setStatus(OperationStatus.VIEW);
        parameEdit.setCustomParam("txttip", txtTip);
        parameEdit.setCustomParam("msgcontent", getSubString(messageContent, 2000));
        view.showForm(parameEdit);
    }


    /**
     * Returns "" for null or empty content, the first length characters when the content is
     * longer, and otherwise the content itself; a 2500-character message with length 2000 keeps
     * characters 0 to 1999.
     */
    public static String getSubString(String content, int length) {
        if (StringUtils.isEmpty(content)) {
            return "";
        }
        if (content.length() > length) {
            return StringUtils.substring(content, 0, length);
        }
        return content;
    }

    /**
     * @param date
     * @description: 按照时间删除异常记录表.
     * @return: void
     */


    public static void deleteAll(Date date) {
        // Deletes records from before date, first from task_recordexcept by createtime and then
        // from task_exceptionplatform by time; a failure is logged and rethrown, so if the first
        // delete throws, the second never runs.
        try {
            DeleteServiceHelper.delete("task_recordexcept", new QFilter[]{getTimeQFilter("createtime", date)});
            DeleteServiceHelper.delete("task_exceptionplatform", new QFilter[]{getTimeQFilter("time", date)});
        } catch (Exception e) {
            log.error("kd.ssc.task.util.deleteAll:清除数据出错", e);
            throw e;
        }
    }

    /**
     * 设置条件.
     */
    private static QFilter getTimeQFilter(String propName, Date date) {
        // The comparison is a strict less-than, so a record stamped exactly at date is kept.
        return new QFilter(propName, "<", date);
    }

}
