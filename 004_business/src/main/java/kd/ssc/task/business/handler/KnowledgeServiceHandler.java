/*
 * Deletes a knowledge question record and keeps an AI question store in step when the record is
 * marked for robot use. deleteById loads the record and refuses category records. For robot-use
 * records it resolves the AI area, category and question ids before anything is deleted, so a
 * missing id aborts with nothing removed. It then removes the question on the AI side first and
 * deletes the local row with direct SQL. A KDException from either step is logged and replaced by
 * one generic failure.
 */
package kd.ssc.task.business.handler;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.bd.mircoservice.result.BaseErrorCode;
import kd.ssc.smartcs.util.AIMetaDataSynchrnizedUtil;

public class KnowledgeServiceHandler {

    private static Log logger = LogFactory.getLog(KnowledgeServiceHandler.class);

    /**
     * 删除
     */
    public static void deleteById(Long knowledgeId) {
        // This throws if the record is absent, so the code below can rely on a non-null result.
        DynamicObject knowledge = queryKnowledgeById(knowledgeId);

        canNotBeSubjectValidation(knowledge);

        Long aiAreaId = 0L;
        Long aiSubjectId = 0L;
        Long aiQuestionId = 0L;
        // 是否用于机器人
        Boolean isRebortUse = knowledge.getBoolean("rebortuse");

        // The three id lookups run outside the try block, so their specific error messages reach
        // the caller unwrapped.
        if (isRebortUse) {
            aiAreaId = getAIAreaId(knowledge);
            aiSubjectId = getAISubjectId(knowledge.getLong("group"));
            aiQuestionId = getAIQuestionId(knowledge);
        }

        try {
            // 用于机器人时才请求AI接口删除知识
            if(isRebortUse){
                // The AI deletion runs before the local delete; if it throws, the local row stays
                // in place.
                AIMetaDataSynchrnizedUtil.deleteQuestionForBatching(aiAreaId, aiSubjectId, Collections.singletonList(aiQuestionId));
            }
            //删除SS中本条记录
            deleteKnowledgeBySql(knowledgeId);
        } catch (KDException e){
            logError("deleteById occur exception, knowledgeId:" + knowledgeId + ",exception:" + ExceptionUtils.getExceptionStackTraceMessage(e));
            // The caller sees only this generic message, and the original cause survives only in
            // the log.
            ErrorCode code = new ErrorCode(BaseErrorCode.FAILURE.getCode(), ResManager.loadKDString("知识问答删除失败，请联系管理员。","KnowledgeServiceHandler_1","ssc-task-business", new Object [0]));
            throw new KDException(code, new Object[0]);
        }
    }

    /**
     * The AI id is read through the record's area reference; null or 0 counts as missing and
     * aborts the deletion.
     */
    private static Long getAIAreaId(DynamicObject knowledge) {
        Long aiAreaId = knowledge.getLong("area.aiareaid");
        if(isNullOrZero(aiAreaId)){
            ErrorCode code = new ErrorCode(
                    BaseErrorCode.FAILURE.getCode(),
                    ResManager.loadKDString("知识领域id(AI)不存在，请联系管理员。","KnowledgeServiceHandler_2","ssc-task-business", new Object [0]));
            throw new KDException(code, new Object[0]);
        }
        return aiAreaId;
    }

    private static Long getAIQuestionId(DynamicObject knowledge) {
        Long aiQuestionId = knowledge.getLong("aiquestionid");
        if(isNullOrZero(aiQuestionId)){
            ErrorCode code = new ErrorCode(
                    BaseErrorCode.FAILURE.getCode(),
                    ResManager.loadKDString("知识问答id(AI)不存在，请联系管理员。","KnowledgeServiceHandler_4","ssc-task-business", new Object [0]));
            throw new KDException(code, new Object[0]);
        }
        return aiQuestionId;
    }

    /**
     * Records flagged as subject are categories and cannot be deleted through this path.
     */
    private static void canNotBeSubjectValidation(DynamicObject knowledge) {
        //是否类目
        Boolean isSubject = knowledge.getBoolean("subject");
        if(isSubject){
            ErrorCode code = new ErrorCode(
                    BaseErrorCode.FAILURE.getCode(),
                    ResManager.loadKDString("不能删除知识类目。","KnowledgeServiceHandler_5","ssc-task-business", new Object [0]));
            throw new KDException(code, new Object[0]);
        }
    }

    private static DynamicObject queryKnowledgeById(Long knowledgeId) {
        // Only the fields that deleteById and its helpers read are loaded.
        String queryFields = "area.aiareaid, rebortuse, group, subject, aisubjectid, aiquestionid";
        QFilter qFilter = new QFilter("id", "=", knowledgeId);
        DynamicObject knowledge = QueryServiceHelper.queryOne("som_knowledge_info", queryFields, new QFilter[]{qFilter});
        if(knowledge == null){
            ErrorCode code = new ErrorCode(
                    BaseErrorCode.FAILURE.getCode(),
                    ResManager.loadKDString("知识问答不存在或者被删除，请联系管理员。","KnowledgeServiceHandler_0","ssc-task-business", new Object [0]));
            throw new KDException(code, new Object[0]);
        }
        return knowledge;
    }

    /**
     * subjectId is the record's group value, used as the id of another som_knowledge_info row
     * whose aisubjectid is returned. A missing row or an aisubjectid of 0 throws.
     */
    private static Long getAISubjectId(Long subjectId) {
        DynamicObject subject = QueryServiceHelper.queryOne("som_knowledge_info", "aisubjectid", new QFilter[]{new QFilter("id", "=", subjectId)});
        if(subject != null && subject.getLong("aisubjectid") != 0L){
            return subject.getLong("aisubjectid");
        }
        ErrorCode code = new ErrorCode(BaseErrorCode.FAILURE.getCode(), ResManager.loadKDString("知识类目id(AI)不存在，请联系管理员。","KnowledgeServiceHandler_3","ssc-task-business", new Object [0]));
        throw new KDException(code, new Object[0]);
    }

    /**
     * The row is deleted from t_tk_scs_detail on the fi route through DB.execute. A null or 0 id
     * does nothing.
     */
    private static void deleteKnowledgeBySql(Long knowledgeId) {
        if(knowledgeId == null || knowledgeId == 0){
            return;
        }

        String sql = "DELETE FROM t_tk_scs_detail WHERE fid = ?";
        Object[] params = {knowledgeId };
        DB.execute(DBRoute.of("fi"), sql, params);
    }

    /**
     * Ids read from records treat both null and 0 as no id.
     */
    public static boolean isNullOrZero(Long longValue){
        return longValue == null || longValue == 0L;
    }

    private static void logError(String errorLog){
        if (logger.isErrorEnabled()) {
            logger.error(errorLog);
        }
    }

}
