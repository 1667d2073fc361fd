/*
 * Static helpers that record, compensate and report exception records in task_exceptionrecord.
 * batchCompensate wraps query rows as ExceptionDO, converts them to DTOs tagged with the automatic
 * or manual deal type, runs the handler the factory picks for each, and counts the successes.
 * After an attempt, updateTableAfterCompensate reads the stored retry count, adds one, and stamps
 * the time and status. It then merges these into the record and saves it along with a history row.
 * The notification helpers build a MessageInfo from ExcRecordNotifyArgs and reset the stored args
 * in task_paramcontrol.
 */
package kd.ssc.exception.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.ssc.exception.compensate.CompensateHandler;
import kd.ssc.exception.domain.ExceptionDO;
import kd.ssc.exception.dto.CompensateFieldDTO;
import kd.ssc.exception.dto.ExceptionDTO;
import kd.ssc.exception.enums.CompensateStatusEnum;
import kd.ssc.exception.enums.DealTypeEnum;
import kd.ssc.exception.factory.CompensateCreateFactory;
import kd.ssc.exception.factory.DtoCreateFactory;
import kd.ssc.exception.pojo.ExcRecordNotifyArgs;

/**
 * @Description 异常工具类
 */
public class ExceptionHelperUtil {

    private static final String PARAM_NAME = "excRecordNotifyArgs";
    private static final Log log = LogFactory.getLog(ExceptionHelperUtil.class);

    /**
     * Saves the merged record and then writes the history row. Nothing is saved when either
     * argument is null, because the merge then returns null.
     */
    public static void updateTableData(ExceptionDTO eDto, CompensateFieldDTO cDto) {
        ExceptionDO exceptionDo = merge2ExceptionDo(eDto, cDto);
        if (exceptionDo != null) {
            exceptionDo.saveAndUpdate();
            exceptionDo.saveHisTable();
        }
    }

    /**
     * Returns null unless a title, a content template containing %d and at least one user id are
     * all present. The %d is filled with statisCount, so a content of "found %d errors" with 3
     * gives "found 3 errors".
     */
    public static MessageInfo getMessageInfoBySscParam(ExcRecordNotifyArgs args, Integer statisCount) {
        if (args == null || statisCount == null) {
            return null;
        }
        final MessageInfo messageInfo = new MessageInfo();
        String titleValue = null;
        String contentValue = null;
        List<Map<String, String>> usersInfo = null;
        if (args.getTitle() != null) {
            titleValue = args.getTitle();
        }
        // Content without %d leaves contentValue null, which makes the method return null below.
        if (args.getContent() != null && args.getContent().contains("%d")) {
            contentValue = String.format(args.getContent(), statisCount);
        }
        if (args.getUserList() != null) {
            usersInfo = args.getUserList();
        }
        final List<Long> receiverIds = getUsersId(usersInfo);
        if (titleValue != null && contentValue != null && usersInfo != null && receiverIds != null) {
            final ILocaleString title = new LocaleString();
            title.setLocaleValue_zh_CN(titleValue);
            messageInfo.setMessageTitle(title);
            final ILocaleString content = new LocaleString();
            content.setLocaleValue_zh_CN(contentValue);
            messageInfo.setMessageContent(content);
            messageInfo.setUserIds(receiverIds);
            final ILocaleString tag = new LocaleString();
            //标签为异常通知
            tag.setLocaleValue_zh_CN("异常通知");
            messageInfo.setMessageTag(tag);
            messageInfo.setType("message");
            return messageInfo;
        } else {
            return null;
        }
    }

    /**
     * Overwrites the stored notify args with the JSON of a freshly constructed
     * ExcRecordNotifyArgs. It updates the existing row for the name or inserts one. The key is the
     * same one ExcRecordNotifyArgsHelper reads, so the next read gets these values back.
     */
    public static void updateSscParam() {
        final String sscParam = new ExcRecordNotifyArgs().toJsonString();
        final QFilter paramNameFilter = new QFilter("paramname", "=", PARAM_NAME);
        if (QueryServiceHelper.exists("task_paramcontrol", new QFilter[]{paramNameFilter})) {
            // Only paramvalue is loaded, the one field changed here.
            DynamicObject saveData = BusinessDataServiceHelper.loadSingle("task_paramcontrol", "paramvalue", new QFilter[]{paramNameFilter});
            saveData.set("paramvalue", sscParam);
            SaveServiceHelper.save(new DynamicObject[]{saveData});
        } else {
            DynamicObject saveData = BusinessDataServiceHelper.newDynamicObject("task_paramcontrol");
            saveData.set("paramname", PARAM_NAME);
            saveData.set("paramvalue", sscParam);
            SaveServiceHelper.save(new DynamicObject[]{saveData});
        }
    }

    /**
     * Returns silently on null input. Otherwise it stores the stack trace text as the failure
     * reason and the exception message as the failure message, then records a failed attempt,
     * which also raises the retry count.
     */
    public static void updateTableAfterCompensateException(Throwable e, ExceptionDTO dto) {
        if (e == null || dto == null) {
            return;
        }
        log.warn("CompensateExceptionMeta:" + dto);
        String exceptionMsg;
        // A KDException supplies its own stack-trace text; any other throwable falls back to its
        // frame array rendered as one string.
        if (e instanceof KDException) {
            final KDException ke = (KDException) e;
            exceptionMsg = ke.getStackTraceMessage();
        } else {
            exceptionMsg = Arrays.toString(e.getStackTrace());
        }
        dto.setFailureReason(exceptionMsg);
        dto.setFailureMsg(e.getMessage());
        updateTableAfterCompensate(CompensateStatusEnum.FAILURE, dto);
    }

    public static void updateTableAfterCompensate(CompensateStatusEnum statusEnum, ExceptionDTO eDto) {
        if (eDto == null || statusEnum == null) {
            return;
        }
        Date retryTime = new Date();
        // The count is read from the stored row before this attempt, so a record stored with 2 is
        // saved with 3. When the DTO is not legal or no row matches, the count starts at 0 and is
        // saved as 1.
        int retryCounts = getRetryCounts(eDto) + 1;
        String compensateStatus = statusEnum.getValue();
        CompensateFieldDTO cDto = new CompensateFieldDTO(retryTime, retryCounts, compensateStatus);
        log.info("CompensateMsg:" + cDto);
        updateTableData(eDto, cDto);

    }

    public static void updateTableAfterException(final ExceptionDTO dto) {
        log.warn("saveTableMeta:" + dto);
        ExceptionHandlerUtil.handleException(dto);
    }

    /**
     * All three keys must be non-blank. A null dto throws NullPointerException at the first
     * getter.
     */
    public static boolean isLegalDto(final ExceptionDTO dto) {
        return StringUtils.isNotBlank(dto.getBillId()) && StringUtils.isNotBlank(dto.getBillType()) && StringUtils.isNotBlank(dto.getExceptionCode());
    }

    /**
     * A null collection returns 0. Rows for which DtoCreateFactory returns no DTO are dropped and
     * are not counted.
     */
    public static int batchCompensate(final DynamicObjectCollection collection, final boolean isAuto) {
        log.warn("批量补偿开始");
        if (collection == null) {
            return 0;
        }
        log.warn("补偿单据数目:" + collection.size());
        final DealTypeEnum dealTypeEnum = (isAuto) ? DealTypeEnum.AutoDeal : DealTypeEnum.ManualDeal;
        List<ExceptionDO> excDoList = new ArrayList<>();
        for (DynamicObject excRecord : collection) {
            excDoList.add(new ExceptionDO(excRecord));
        }
        List<ExceptionDTO> excDtoList = new ArrayList<>();
        for (ExceptionDO excDo : excDoList) {
            ExceptionDTO dto = DtoCreateFactory.transFromDo2Dto(excDo);
            if (dto != null) {
                dto.setDealType(dealTypeEnum.getValue());
                excDtoList.add(dto);
            }
        }
        int successCompensate = batchCompensateWithDTO(excDtoList);
        return successCompensate;
    }

    /**
     * True if a task with this bill id and task type exists in the active task table or the
     * history table. A blank bill id or a null type returns false without querying.
     */
    public static boolean taskIsExisted(final String billId, final Long taskTypeId) {
        if (StringUtils.isBlank(billId) || taskTypeId == null) {
            return false;
        }
        final QFilter[] qFilters = new QFilter[2];
        qFilters[0] = new QFilter("billid", "=", billId);
        qFilters[1] = new QFilter("tasktypeid", "=", taskTypeId);
        final boolean taskExisted = QueryServiceHelper.exists("task_task", qFilters);
        // Both queries always run, even when the first one already finds a task.
        final boolean taskHisExisted = QueryServiceHelper.exists("task_taskhistory", qFilters);
        return taskExisted || taskHisExisted;
    }

    /**
     * A record with no handler from the factory is skipped and counts as neither a success nor a
     * failure.
     */
    private static int batchCompensateWithDTO(List<ExceptionDTO> excDtoList) {
        int count = 0;
        if (excDtoList != null) {
            for (ExceptionDTO excDto : excDtoList) {
                CompensateHandler handler = CompensateCreateFactory.getCompensateInstance(excDto);
                if (handler != null) {
                    boolean compensateSuccess = handler.exceptionCompensate();
                    if (compensateSuccess) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Entries without an id key are ignored, and a non-numeric id makes Long.valueOf throw
     * NumberFormatException. The method returns null rather than an empty list, which
     * getMessageInfoBySscParam treats as having no receivers.
     */
    private static List<Long> getUsersId(final List<Map<String, String>> usrInfo) {
        List<Long> userId = new ArrayList<Long>();
        if (usrInfo != null && usrInfo.size() > 0) {
            for (final Map<String, String> map : usrInfo) {
                if (map.get("id") != null) {
                    userId.add(Long.valueOf(map.get("id")));
                }
            }
        }
        return (userId.size() > 0) ? userId : null;
    }

    /**
     * Matches the stored row by bill id, bill type and exception code, and reads only its
     * retrycounts.
     */
    private static int getRetryCounts(final ExceptionDTO eDto) {
        //默认的重试次数是0
        int count = 0;
        if (isLegalDto(eDto)) {
            final QFilter[] filters = new QFilter[3];
            //单据id条件
            filters[0] = new QFilter("billid", "=", eDto.getBillId());
            //单据类型条件
            filters[1] = new QFilter("billtype", "=", eDto.getBillType());
            //异常类型条件
            filters[2] = new QFilter("exceptiontype", "=", eDto.getExceptionCode());
            final DynamicObject dyn = QueryServiceHelper.queryOne("task_exceptionrecord", "retrycounts", filters);
            if (dyn != null) {
                count = dyn.getInt("retrycounts");
            }
        }
        return count;
    }

    /**
     * Builds a DO from the DTO and overlays only the non-null fields of cDto, so any field cDto
     * leaves null keeps the DTO's value. For example, notification fields stay as the DTO had them
     * when only retry time, count and status are set.
     */
    private static ExceptionDO merge2ExceptionDo(final ExceptionDTO eDto, final CompensateFieldDTO cDto) {
        if (eDto == null || cDto == null) {
            return null;
        }
        final ExceptionDO exceptionDo = eDto.transform2Do();
        if (exceptionDo != null) {
            if (cDto.getRetryTime() != null) {
                exceptionDo.setRetryTime(cDto.getRetryTime());
            }
            if (cDto.getRetryCounts() != null) {
                exceptionDo.setRetryCounts(cDto.getRetryCounts());
            }
            if (cDto.getIsNotified() != null) {
                exceptionDo.setIsNotified(cDto.getIsNotified());
            }
            if (cDto.getNotifyType() != null) {
                exceptionDo.setNotifyType(cDto.getNotifyType());
            }
            if (cDto.getNotifyMember() != null) {
                exceptionDo.setNotifyMember(cDto.getNotifyMember());
            }
            if (cDto.getCompensateStatus() != null) {
                exceptionDo.setCompensateStatus(cDto.getCompensateStatus());
            }
        }
        return exceptionDo;
    }

}
