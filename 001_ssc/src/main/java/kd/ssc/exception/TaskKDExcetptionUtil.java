/*
 * Holds string keys for task-related error codes and factory methods that wrap a code and message
 * into the platform's ErrorCode and KDException types. Both createKDException overloads go through
 * createErrorCode, so every exception they build gets a non-null code, and any format arguments
 * are forwarded as they are. The overload taking a Throwable keeps it as the cause, so the
 * original stack stays attached. Callers pick one of the constants below as errorCodeNum, or pass
 * their own.
 */
package kd.ssc.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;

/**
 * 任务异常工具类
 */
public class TaskKDExcetptionUtil {
    /**
     * Each constant is a dotted key that callers pass as errorCodeNum; the values are used only as
     * opaque strings.
     */
    public static final String BILLTYPEOPERNUMNOTCONFIG = "fi.ssc.billTypeOperNumNotConfig";

    public static final String OPEREECUTEERROR = "fi.ssc.OperEecuteError";

    public static final String LOGINEASHTTPAPINEXTECEPTION = "fi.ssc.LoginEasHttpNextEception";

    public static final String LOGINEASWSAPINEXTECEPTION = "fi.ssc.LoginEasWsNextEception";
    public static final String REQUESTTOKENFAILED = "fi.ssc.RequestEasTokenEception";

    public static final String JSONPARSEERROR = "fi.ssc.JsonParseError";

    public static final String NOTTOKENREQUESTRESULTERROR = "fi.ssc.NotTokenRequestResultError";

    public static final String ENCODEERROR = "fi.ssc.EncodeError";

    public static final String IOCLOSEDERROR = "fi.ssc.IOClosedError";

    public static final String GETATTACHMENTERROR = "fi.ssc.GetAttachmentError";
    public static final String GETATTACHMENTWFERROR = "fi.ssc.GetAttachmentWfError";
    public static final String EASCASCONFIGERROR = "fi.ssc.EasCasConfigError";
    public static final String NOEASPERSONMAPPING = "fi.ssc.NoEasPersonMapping";
    public static final String LOGINEASEXEPTION = "fi.ssc.LoginEasException";
    public static final String LOGINEASRESULTERROR = "fi.ssc.LoginEasError";
    public static final String EASPERSONUPDATEEXEPTION = "fi.ssc.EasPersonUpdateExeption";
    public static final String PERSONUPDATEEXEPTION = "fi.ssc.PersonUpdateExeption";
    public static final String GETDATAENTITYTYPEEXCEPTION = "fi.ssc.getDataEntityTypeException";
    public static final String NOSSC = "fi.ssc.noSSC";

    public static final String AUDITHANDLEEXCEPTION = "fi.ssc.AuditHandleException";
    public static final String COEFFICIENTEXCEPTION = "fi.ssc.CoefficientException";

    public static final String IMPORTLOANBILLEXCEPTION = "fi.ssc.ImportLoanBillException";
    public static final String SYNCATTACHMENTEXCEPTION = "fi.ssc.SyncAttachmentException";
    public static final String SYNCATTACHMENTSERIALIZATIONEXCEPTION = "fi.ssc.SyncAttachmentSerializationException";

    /**
     * 构建错误码
     *
     * @param errorCodeNum
     * @param message
     * @return
     */
    public static ErrorCode createErrorCode(String errorCodeNum, String message) {
        // A null or empty code becomes "", so ErrorCode never receives null; for example,
        // createErrorCode(null, "msg") builds a code of "" with message "msg".
        if (StringUtils.isEmpty(errorCodeNum)) {
            errorCodeNum = "";
        }
        return new ErrorCode(errorCodeNum, message);
    }

    /**
     * 构建自定义异常
     *
     * @param errorCodeNum
     * @param message
     * @return
     */
    public static KDException createKDException(String errorCodeNum, String message, Object... args) {
        // args are handed to KDException, which can use them as parameters for the message.
        return new KDException(createErrorCode(errorCodeNum, message), args);
    }

    /**
     * 构建自定义异常
     *
     * @param errorCodeNum
     * @param message
     * @return
     */
    public static KDException createKDException(Throwable e, String errorCodeNum, String message, Object... args) {
        // The given Throwable becomes the cause of the new exception, so its stack trace is kept
        // alongside the error code.
        return new KDException(e, createErrorCode(errorCodeNum, message), args);
    }
}
