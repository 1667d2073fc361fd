/*
 * Re-pushes knowledge-base questions that are marked for robot use but whose attachments are not
 * yet synchronized to the AI question service. execute selects those records and resolves the base
 * address for attachment pages. It then loads the full records and calls updateQuestion on each
 * one. updateQuestion gathers the AI area, QA, subject and question ids, the text fields, the
 * similar questions, the link card and the attachment view URLs, sends them through
 * AIMetaDataSynchrnizedUtil.updateQuestion, and sets synattachment to true. A record whose update
 * throws is left out of the final batch save, so its flag stays false and a later run selects it
 * again.
 */
package kd.ssc.task.formplugin.smartcs.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.ssc.smartcs.enums.ExcpStateEnum;
import kd.ssc.smartcs.result.QuestionResult;
import kd.ssc.smartcs.util.AIMetaDataSynchrnizedUtil;

public class AttachmentSynSchedule extends AbstractTask {
    private static final Log log = LogFactory.getLog(AttachmentSynSchedule.class);

    private static final String AREA = "area";
    private static final String SUBJECT = "group";
    private static final String AI_SUBJECT_ID = "aisubjectid";
    private static final String AI_QUESTION_ID = "aiquestionid";
    private static final String QUESTION = "question";
    private static final String ANSWER = "answer";
    private static final String KEYWORDS = "keyword";
    private static final String ENTRY = "quesentry";
    private static final String LINK_NAME = "linktitle";
    private static final String LINK_ADDRESS = "link";
    private static final String ATTACHMENT = "attachment";
    private static final String SIM_QUESTION = "similarques";
    private static final String SYNATTACHMENT = "synattachment";
    private static final String URLSUFFIX = "/index.html?formId=som_smartcs_attach&accountId=%s&attachId=%s";
    /**
     * The mobile view URL is built the same way, with the same two placeholders in the same order.
     */
    private static final String URLSUFFIX_MOBILE = "/mobile.html?form=som_smartcs_attach_mb&userId=guest&accountId=%s&attachId=%s";

    /**
     * execute sets this field and accountId before any call to updateQuestion, because
     * getAttachmentList reads both while it formats URLs.
     */
    private String domainContextURL;// 系统地址
    private String accountId;// 账户ID

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Selects only questions that are used by the robot and still have synattachment false.
        List<QFilter> qfilters = new ArrayList<>(2);
        qfilters.add(new QFilter("rebortuse", "=", true));
        qfilters.add(new QFilter(SYNATTACHMENT, "=", false));

        // 查找同步失败的和未同步的问答
        List<Object> ids = QueryServiceHelper.query("som_knowledge_info", "id", qfilters.toArray(new QFilter[0]))
                .stream().map(row -> row.get("id")).collect(Collectors.toList());
        // With nothing pending, the global lookup and the save are both skipped.
        if (ids.isEmpty()) {
            return;
        }
        // 如果有问答再继续
        this.accountId = requestContext.getAccountId();
        this.domainContextURL = UrlService.getDomainContextUrl();
        // 获取系统地址映射
        QFilter tenantIdFil = new QFilter("qxtenantid", "=", requestContext.getTenantId());
        QFilter accountFil = new QFilter("accountid", "=", requestContext.getAccountId());
        DynamicObject globalInfoDyo = BusinessDataServiceHelper.loadSingle("som_knowledge_global", new QFilter[]{tenantIdFil, accountFil});
        if (globalInfoDyo != null) {
            String domainUrlMap = globalInfoDyo.getString("domainurlmap");
            // The mapped address replaces the platform domain only when it is non-empty and starts
            // with "http"; any other value keeps the default.
            if (StringUtils.isNotEmpty(domainUrlMap) && domainUrlMap.startsWith("http")) {
                domainContextURL = domainUrlMap;//如有映射地址，使用映射地址
            }
        }
        DynamicObjectType questionType = BusinessDataServiceHelper.newDynamicObject("som_knowledge_info").getDynamicObjectType();
        // Loads the full objects by type so that the entry collections (attachments and similar
        // questions) and the base-data fields can be read.
        DynamicObject[] questions = BusinessDataServiceHelper.load(ids.toArray(new Object[0]), questionType);
        // The mutable copy lets failed records be removed while the loop walks the original array.
        List<DynamicObject> updateQuestionList = new ArrayList<>(Arrays.asList(questions));
        for (DynamicObject dyo : questions) {
            try {
                this.updateQuestion(dyo);
            }catch (Exception e){
                // A failed record is dropped from the save batch, so synattachment stays false for
                // it and the next run retries it.
                updateQuestionList.remove(dyo);
                log.error("同步问答附件报错，id：" + dyo.getPkValue() + "，msg：" + e.getMessage(), e);
            }
        }
        // Successful records are saved in one batch; if every record failed, the array is empty.
        SaveServiceHelper.save(updateQuestionList.toArray(new DynamicObject[0]));
    }

    private void updateQuestion(DynamicObject dyo) {
        // Each lookup throws KDException when the area, QA or subject has no AI id, and execute
        // catches that exception for this record only.
        Long areaId = getAIAreaId(getAreaId(dyo));
        Long qaId = getQAId(getAreaId(dyo));
        Long subjectId = getAISubjectId(dyo);
        Long questionId = getAIQuestionId(dyo);
        // Concatenating "" turns a null field into the text "null" instead of passing null on.
        String keyword = dyo.getString(KEYWORDS) + "";
        String answer = dyo.getString(ANSWER) + "";
        List<String> questions = getQuestions(dyo);
        String linkTitle = dyo.getString(LINK_NAME) + "";
        String linkAddress = dyo.getString(LINK_ADDRESS) + "";
        boolean enableLinkCard = false;
        // The link card is enabled only for a non-blank address, but the title and address are
        // passed to the service either way.
        if (StringUtils.isNotBlank(dyo.getString(LINK_ADDRESS))) {
            enableLinkCard = true;
        }
        // 获取附件列表：附件id -> [名称, PC端查看地址, 移动端查看地址]
        Map<Long, List<String>> attachments = getAttachmentList(dyo);

        // Without a stored AI question id there is no remote question to update, so the record
        // fails and stays unsynchronized.
        if (questionId <= 0) {
            ErrorCode code = new ErrorCode(ExcpStateEnum.DataOutOfSync.getValue(), ResManager.loadKDString("更新问答时，无法获得AI问答id", "InfoSavePlugin_0", "ssc-task-opplugin"));
            throw new KDException(code);
        }
        QuestionResult result = AIMetaDataSynchrnizedUtil.updateQuestion(questionId, areaId, subjectId
                , qaId, keyword, answer, questions, enableLinkCard, linkTitle, linkAddress, attachments);
        // The id returned by the service is written back to the record, and only after the call
        // succeeds; on failure the object is left unchanged.
        dyo.set(AI_QUESTION_ID, result.getId());
        dyo.set(SYNATTACHMENT, true);
    }

    /**
     * 从问答对象中获得维护的ai问答id
     *
     * @param dyo 问答对象
     * @return 维护的ai问答id
     */
    private Long getAIQuestionId(DynamicObject dyo) {
        return getBaseId(dyo, AI_QUESTION_ID);
    }

    /**
     * 获取同步的附件列表
     *
     * @param dyo 问答对象
     * @return 附件id与[名称, PC端查看地址, 移动端查看地址]的映射
     */
    private Map<Long, List<String>> getAttachmentList(DynamicObject dyo) {
        DynamicObjectCollection attachments = dyo.getDynamicObjectCollection(ATTACHMENT);
        // A missing or empty attachment entry yields an empty map, so the service receives no
        // attachments.
        if (attachments == null || attachments.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<Long, List<String>> attachmentMap = new HashMap<>(attachments.size());
        for (DynamicObject each : attachments) {
            DynamicObject attachment = each.getDynamicObject("fbasedataid");
            // The map is keyed by attachment id, so a repeated attachment keeps only the URLs from
            // its last entry.
            Long id = (Long) attachment.getPkValue();
            String name = attachment.get("name") + "";
            // 获取附件查看地址
            String attachPageUrl = String.format(domainContextURL + URLSUFFIX, accountId, id);
            String attachMobilePageUrl = String.format(domainContextURL + URLSUFFIX_MOBILE, accountId, id);
            log.info("附件地址：attachPageUrl = {}, attachMobilePageUrl = {}", attachPageUrl, attachMobilePageUrl);
            attachmentMap.put(id, Arrays.asList(name, attachPageUrl, attachMobilePageUrl));
        }
        return attachmentMap;
    }

    /**
     * 获取标准问及相似问列表
     *
     * @param dyo 问答对象
     * @return 问题列表
     */
    private List<String> getQuestions(DynamicObject dyo) {
        List<String> similarQuestions = getSimQuestion(dyo);
        // The standard question is always first and is followed by the similar questions; the
        // capacity has room for the extra element.
        List<String> questions = new ArrayList<>(similarQuestions.size() + 1);
        questions.add(dyo.getString(QUESTION) + "");
        questions.addAll(similarQuestions);
        return questions;
    }

    private List<String> getSimQuestion(DynamicObject dyo) {
        DynamicObjectCollection simQuestions = dyo.getDynamicObjectCollection(ENTRY);
        // A missing similar-question entry gives an empty list, so only the standard question is
        // sent.
        if (simQuestions == null || simQuestions.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<String> simQuestionList = new ArrayList<>(simQuestions.size());
        for (DynamicObject each : simQuestions) {
            simQuestionList.add(each.getString(SIM_QUESTION) + "");
        }
        return simQuestionList;
    }

    private Long getAIAreaId(Long areaId) {
        QFilter qFilter = new QFilter("id", "=", areaId);
        DynamicObject area = QueryServiceHelper.queryOne("som_knowledge_area", "aiareaid", new QFilter[]{qFilter});
        // A stored AI area id of 0 counts as not synchronized and raises DataOutOfSync with the
        // local area id.
        if (area != null && area.getLong("aiareaid") != 0) {
            return area.getLong("aiareaid");
        } else {
            ErrorCode code = new ErrorCode(ExcpStateEnum.DataOutOfSync.getValue(), String.format(ResManager.loadKDString("保存问答未获得所属领域id（AI），所属苍穹领域id为：%s", "AttachmentSynSchedule_0", "ssc-task-formplugin"), areaId));
            throw new KDException(code);
        }
    }

    private Long getQAId(Long areaId) {
        QFilter qFilter = new QFilter("id", "=", areaId);
        DynamicObject qa = QueryServiceHelper.queryOne("som_knowledge_area", "aiqaid", new QFilter[]{qFilter});
        // Reads the same area record as getAIAreaId, but reads the aiqaid column; a value of 0
        // likewise raises DataOutOfSync.
        if (qa != null && qa.getLong("aiqaid") != 0) {
            return qa.getLong("aiqaid");
        } else {
            ErrorCode code = new ErrorCode(ExcpStateEnum.DataOutOfSync.getValue(), String.format(ResManager.loadKDString("保存问答未获得所属QAId（AI），所属苍穹领域id为：%s", "AttachmentSynSchedule_1", "ssc-task-formplugin"), areaId));
            throw new KDException(code);
        }
    }

    /**
     * 获取ai类目id
     *
     * @param dyo 问答对象
     * @return id
     */
    private Long getAISubjectId(DynamicObject dyo) {
        long subjectId = getSubjectId(dyo);
        // The lookup uses the id taken from the "group" field and reads aisubjectid from the row
        // it finds; a missing row or 0 raises DataOutOfSync.
        DynamicObject subject = QueryServiceHelper.queryOne("som_knowledge_info", AI_SUBJECT_ID, new QFilter[]{new QFilter("id", "=", subjectId)});
        if (subject != null && subject.getLong(AI_SUBJECT_ID) != 0) {
            return subject.getLong(AI_SUBJECT_ID);
        } else {
            ErrorCode code = new ErrorCode(ExcpStateEnum.DataOutOfSync.getValue(), String.format(ResManager.loadKDString("保存问答未获得所属类目id（AI），所属苍穹类目id为：%s", "AttachmentSynSchedule_2", "ssc-task-formplugin"), subjectId));
            throw new KDException(code);
        }
    }

    /**
     * 获取苍穹类目id
     *
     * @param dyo 问答对象
     * @return id
     */
    private Long getSubjectId(DynamicObject dyo) {
        return getBaseId(dyo, SUBJECT);
    }

    /**
     * 获取苍穹领域id
     *
     * @param dyo 问答对象
     * @return id
     */
    private Long getAreaId(DynamicObject dyo) {
        return getBaseId(dyo, AREA);
    }

    /**
     * 获取给定基础资料字段的id
     *
     * @param dyo   问答对象
     * @param field 字段英文名
     * @return id
     */
    private Long getBaseId(DynamicObject dyo, String field) {
        Object value = dyo.get(field);
        // The field may hold a loaded base-data object, whose primary key is returned, or a raw
        // id; any other type fails on the cast.
        if (value instanceof DynamicObject) {
            return (Long) ((DynamicObject) value).getPkValue();
        } else {
            return (Long) value;
        }
    }
}
