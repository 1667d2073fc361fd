/*
 * Keeps the knowledge areas, subjects, questions and skill leading words of the current tenant and
 * account in step with a remote AI service. Each change becomes a parameter object, which the
 * matching factory turns into a product; the code then runs add, update or bdelete on that product
 * and turns a failed call result into a KDException. Area and leading-word calls first resolve a
 * skill id through getSkillId, which reads the som_knowledge_global row for the current tenant and
 * account. When that row holds no non-zero skill id, getSkillId creates a skill, links it to the
 * robot, and saves and caches the id. Creating a skill needs the AI tenant id, which comes from
 * the distributed cache, then from the same row, and otherwise from creating a robot whose ids are
 * also saved and cached. All methods are static and share only that stored row and the cache
 * entries.
 */
package kd.ssc.smartcs.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.smartcs.enums.ExcpStateEnum;
import kd.ssc.smartcs.factory.AbstractAIMetaFactory;
import kd.ssc.smartcs.factory.AreaFactory;
import kd.ssc.smartcs.factory.LeadingWordsFactory;
import kd.ssc.smartcs.factory.QuestionFactory;
import kd.ssc.smartcs.factory.RobotFactory;
import kd.ssc.smartcs.factory.SkillFactory;
import kd.ssc.smartcs.factory.SubjectFactory;
import kd.ssc.smartcs.parameter.AbstractAIMetaParameter;
import kd.ssc.smartcs.parameter.AreaParameter;
import kd.ssc.smartcs.parameter.LeadingWordsParameter;
import kd.ssc.smartcs.parameter.QuestionParameter;
import kd.ssc.smartcs.parameter.SkillParamter;
import kd.ssc.smartcs.parameter.SubjectParameter;
import kd.ssc.smartcs.product.AbstractAIMetaProduct;
import kd.ssc.smartcs.product.LeadingWordsProduct;
import kd.ssc.smartcs.product.SkillProduct;
import kd.ssc.smartcs.result.AbstractAIMetaResult;
import kd.ssc.smartcs.result.AreaResult;
import kd.ssc.smartcs.result.QuestionResult;
import kd.ssc.smartcs.result.RobotResult;
import kd.ssc.smartcs.result.SkillResult;
import kd.ssc.smartcs.result.SubjectResult;

/**
 * AI 元数据（知识领域/主题/问题/技能引导语）同步工具
 * 新增方法返回调用结果（含主键id），修改和删除方法调用失败时抛出异常
 */
public class AIMetaDataSynchrnizedUtil {

    /**
     * Logger used only to record that a new skill is about to be created for a tenant.
     */
    private static final Log log = LogFactory.getLog(AIMetaDataSynchrnizedUtil.class);



    /**
     * ============新增区域====================
     */
    public static AreaResult addArea(String name, String number, String description, Map<Long, String> useSsc, Map<String, String> useRole) throws KDException {
        // Resolving the skill id may create a skill, link it to a robot and even create a robot
        // first, so the first area call for a tenant and account can make several remote calls and
        // database writes before the area itself is sent.
        Long skillId = getSkillId();
        // A null or non-positive id stops the call with a CallTPAPIErr error whose message comes
        // from the resource bundle, so no area request is sent without a skill.
        if (skillId == null || skillId <= 0L) {
            ErrorCode code = new ErrorCode(ExcpStateEnum.CallTPAPIErr.getValue(), ResManager.loadKDString("新增知识领域，获取FAQ技能失败", "AIMetaDataSynchrnizedUtil_2", "ssc-task-common", new Object[0]));
            throw new KDException(code);
        }

        AbstractAIMetaFactory factory = new AreaFactory();
        // The parameter carries the skill id with the name, number, description and both maps as
        // given; no id is set, which is what separates it from the update input.
        AreaParameter input = constructAddAreaInput(skillId, name, number, description, useSsc, useRole);
        AbstractAIMetaProduct product = factory.makeMeta(input);
        // add runs the remote call and leaves its outcome in the product, so getResult is read
        // only after it; on failure the remote message becomes the exception text.
        product.add();
        AreaResult result = (AreaResult) product.getResult();
        if (!result.isCallSuccess()) {
            ErrorCode code = new ErrorCode(ExcpStateEnum.CallTPAPIErr.getValue(), result.getMessage());
            throw new KDException(code);
        }

        return result;
    }


    /**
     * ============修改区域====================
     */
    public static void updateArea(Long id, String name, String number, String description, Map<Long, String> useSsc, Map<String, String> useRole) throws KDException {
        // Same skill lookup as addArea, so an update may also create the skill first when none is
        // stored.
        Long skillId = getSkillId();
        if (skillId == null || skillId <= 0L) {
            ErrorCode code = new ErrorCode(ExcpStateEnum.CallTPAPIErr.getValue(), ResManager.loadKDString("修改知识领域，获取FAQ技能失败", "AIMetaDataSynchrnizedUtil_0", "ssc-task-common", new Object[0]));
            throw new KDException(code);
        }
        AbstractAIMetaFactory factory = new AreaFactory();
        // The update input is the add input plus the id of the area to change.
        AreaParameter input = constructUpdateAreaInput(id, skillId, name, number, description, useSsc, useRole);

        // updateItem runs the update and throws on a failed result; nothing is returned on
        // success.
        updateItem(factory, input);
    }


    /**
     * ============删除区域====================
     */
    public static void deleteAreaForBatching(List<Long> ids) throws KDException {
        // Even a delete needs the skill id, so deleting areas for a tenant and account without a
        // stored skill creates one first.
        Long skillId = getSkillId();
        if (skillId == null || skillId <= 0L) {
            ErrorCode code = new ErrorCode(ExcpStateEnum.CallTPAPIErr.getValue(),
                    ResManager.loadKDString("删除知识领域，获取FAQ技能失败", "AIMetaDataSynchrnizedUtil_1", "ssc-task-common", new Object[0]));
            throw new KDException(code);
        }

        AbstractAIMetaFactory factory = new AreaFactory();
        // The whole id list goes out in one request and is passed on exactly as received.
        AreaParameter input = constructDeleteAreaInput(skillId, ids);

        deleteItem(factory, input);
    }


    /**
     * ============新增主题====================
     */
    public static SubjectResult addSubject(Long areaId, String name, String number) throws KDException {
        // Subjects are tied to their area through areaId alone; no skill lookup is made for
        // subject calls.
        AbstractAIMetaFactory factory = new SubjectFactory();
        SubjectParameter input = constructAddSubjectInput(areaId, name, number);
        AbstractAIMetaProduct product = factory.makeMeta(input);
        product.add();
        // Same check-and-throw pattern as addArea: a failed call raises a KDException carrying the
        // remote message, otherwise the SubjectResult is returned.
        SubjectResult result = (SubjectResult) product.getResult();
        if (!result.isCallSuccess()) {
            ErrorCode code = new ErrorCode(ExcpStateEnum.CallTPAPIErr.getValue(), result.getMessage());
            throw new KDException(code);
        }
        return result;
    }


    /**
     * ============修改主题====================
     */
    public static void updateSubject(Long id, Long areaId, String name, String number) throws KDException {
        AbstractAIMetaFactory factory = new SubjectFactory();
        // The update input is the add input plus the subject id.
        SubjectParameter input = constructUpdateSubjectInput(id, areaId, name, number);
        updateItem(factory, input);
    }


    /**
     * Deletes several subjects of one area in a single request through deleteItem, which throws if
     * the call reports failure.
     */
    public static void deleteSubjectForBatching(Long areaId, List<Long> ids) throws KDException {
        AbstractAIMetaFactory factory = new SubjectFactory();
        SubjectParameter input = constructDeleteSubjectInput(areaId, ids);

        deleteItem(factory, input);
    }


    /**
     * ============新增问题====================
     */
    public static QuestionResult addQuestion(Long areaId, Long subjectId, Long qaId, String keyword,
                                             String answer, List<String> questions, boolean enableLinkCard,
                                             String linkTitle, String linkAdress, Map<Long, List<String>> attachments) throws KDException {
        // All question fields are copied unchanged into the parameter, with linkTitle stored as
        // the link name.
        AbstractAIMetaFactory factory = new QuestionFactory();
        QuestionParameter input = constructAddQuestionInput(areaId, subjectId, qaId, keyword, answer, questions, enableLinkCard, linkTitle,linkAdress, attachments);
        AbstractAIMetaProduct product = factory.makeMeta(input);
        product.add();
        QuestionResult result = (QuestionResult) product.getResult();
        if (!result.isCallSuccess()) {
            ErrorCode code = new ErrorCode(ExcpStateEnum.CallTPAPIErr.getValue(), result.getMessage());
            throw new KDException(code);
        }
        return result;
    }


    /**
     * ============修改问题====================
     */
    public static QuestionResult updateQuestion(Long id, Long areaId, Long subjectId, Long qaId, String keyword,
                                                String answer, List<String> questions, boolean enableLinkCard,
                                                String linkTitle,String linkAdress,Map<Long, List<String>> attachments) throws KDException {
        // An update is done as delete then add: the old question is removed by id through the
        // batch delete, and a new one is created from the given fields, so the returned result is
        // that of the add call.
        List<Long> ids = new ArrayList<>(1);
        ids.add(id);
        deleteQuestionForBatching(areaId, subjectId, ids);

        // Reached only when the delete succeeded, since deleteItem throws otherwise; if this add
        // then fails, the earlier delete is not undone within this method.
        return addQuestion(areaId, subjectId, qaId, keyword, answer, questions, enableLinkCard, linkTitle,linkAdress, attachments);
    }


    /**
     *============删除问题====================
     */
    public static void deleteQuestionForBatching(Long areaId, Long subjectId, List<Long> ids) throws KDException {
        // Questions are deleted within one area and subject by their ids in a single request.
        AbstractAIMetaFactory factory = new QuestionFactory();
        QuestionParameter input = constructDeleteQuestionInput(areaId, subjectId, ids);

        deleteItem(factory, input);
    }

    /**
     * =============================全部保存技能引导语================================
     */
    public static void saveAllLeadingWords(List<String> leadingWords) throws KDException {
        // Leading words are replaced as a whole for the skill: the existing ones are listed, then
        // deleted in one request, then each new phrase is added, in that order.
        Long skillId = getSkillId();
        if (skillId == null || skillId <= 0L) {
            ErrorCode code = new ErrorCode(ExcpStateEnum.CallTPAPIErr.getValue(), ResManager.loadKDString("保存技能引导语，获取FAQ技能失败", "AIMetaDataSynchrnizedUtil_3", "ssc-task-common", new Object[0]));
            throw new KDException(code);
        }

        AbstractAIMetaFactory factory = new LeadingWordsFactory();
        // The same factory serves all three steps, and each makeMeta call builds a fresh product
        // from its own parameter.
        List<Long> leadIds = getAllLeadingWords(factory, skillId);

        // Deletion has to follow the listing, because the ids to delete are exactly those just
        // read.
        deleteAllLeadingWords(factory, skillId, leadIds);

        // Adding runs last so that the new phrases are not among the ids being deleted.
        synAllLeadingWords(factory, skillId, leadingWords);
    }

    private static void synAllLeadingWords(AbstractAIMetaFactory factory, Long skillId, List<String> leadingWords) {
        // Makes one remote add per phrase, in list order; an empty list adds nothing after the
        // delete.
        for (String guide : leadingWords) {
            LeadingWordsParameter input = new LeadingWordsParameter();
            input.setSkillId(skillId);
            input.setName(guide);
            // Each add gets a parameter holding only the skill id and the phrase as its name.
            AbstractAIMetaProduct product = factory.makeMeta(input);
            product.add();
        }
    }

    private static void deleteAllLeadingWords(AbstractAIMetaFactory factory, Long skillId, List<Long> leadIds) throws KDException {
        LeadingWordsParameter input = new LeadingWordsParameter();
        input.setSkillId(skillId);
        input.setDeleteIds(leadIds);
        // Sends every listed id in one batch delete for the skill.
        LeadingWordsProduct product = (LeadingWordsProduct) factory.makeMeta(input);
        product.bdelete();
    }

    private static List<Long> getAllLeadingWords(AbstractAIMetaFactory factory, Long skillId) throws KDException {
        LeadingWordsParameter input = new LeadingWordsParameter();
        input.setSkillId(skillId);
        // The product is treated as a LeadingWordsProduct so that getAllLeadingWords can be called
        // on it.
        LeadingWordsProduct product = (LeadingWordsProduct) factory.makeMeta(input);
        List<Long> leadingWords = product.getAllLeadingWords();
        // The outcome is checked after the list is fetched: on failure the list is dropped and a
        // KDException with the remote message is thrown, so saveAllLeadingWords never reaches the
        // delete step after a failed listing.
        AbstractAIMetaResult result = product.getResult();
        if (!result.isCallSuccess()) {
            ErrorCode code = new ErrorCode(ExcpStateEnum.CallTPAPIErr.getValue(), result.getMessage());
            throw new KDException(code);
        }

        return leadingWords;
    }


    /**
     * 从连接云获得技能id，
     *
     * @return 如果获得为空，则新建，获得robot和skill, 并调用接口进行关联；否则，直接返回技能id
     */
    private static Long getSkillId() {
        // The tenant id and account id of the current request together select the
        // som_knowledge_global row that holds the robot, AI tenant and skill ids.
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();

        QFilter tenantFilter = new QFilter("qxtenantid", "=", tenantId);
        QFilter accountFilter = new QFilter("accountid", "=", accountId);
        // Only the skillid column is queried; when queryOne finds no row, dyo is null and control
        // goes to the create branch below.
        DynamicObject dyo = QueryServiceHelper.queryOne("som_knowledge_global", "skillid", new QFilter[]{tenantFilter,
                accountFilter});
        if (dyo != null) {
            Long skillId = dyo.getLong("skillid");
            // A stored zero is treated like a missing row and also leads to addSkill.
            if (skillId != 0L) {
                return skillId;
            }
        }
        // 新建数据
        log.info("新增技能, 苍穹租户Id: " + tenantId);
        // addSkill throws a KDException on any failed remote step, so this path either returns the
        // id of the new skill or ends in an exception.
        return addSkill();
    }

    /**
     * 新建技能，将其关联到机器人，并保存和缓存技能id
     */
    private static Long addSkill() throws KDException {
        // 获得技能信息
        AbstractAIMetaFactory factory = new SkillFactory();

        // The skill parameter needs the AI tenant id, so that lookup happens before the skill is
        // created, and it may first create a robot.
        AbstractAIMetaParameter skillInput = new SkillParamter(getAiTenantId());

        SkillProduct product = (SkillProduct) factory.makeMeta(skillInput);
        product.add();
        SkillResult result = (SkillResult) product.getResult();
        if (!result.isCallSuccess()) {
            ErrorCode code = new ErrorCode(ExcpStateEnum.CallTPAPIErr.getValue(), result.getMessage());
            throw new KDException(code);
        }

        // The new id is linked to the robot before it is stored, so a failed link throws before
        // anything is saved, and the next call tries to create a skill again.
        Long skillId = result.getId();
        // 关联技能
        associateSkill2Robot(product, skillId);

        // 存入并缓存
        saveSkillId(skillId);
        // The cache entry is keyed by tenant id alone through getSkillKey, while the saved row is
        // matched by tenant and account.
        putSkillId2Cache(skillId);

        return skillId;
    }

    /**
     * 获取 aiTenantId：先查缓存，再查数据库，都没有则初始化机器人
     */
    private static Long getAiTenantId() {
        String tenantId = RequestContext.get().getTenantId();
        // The cache key joins tenant and account, e.g. tenant "100" and account "7" give
        // "100_7tenantId", the same key putTenantId2Cache writes.
        String key = getTenantKey(tenantId + "_" + RequestContext.get().getAccountId());

        // A cache hit returns at once without touching the database.
        Long aiTenantId = SscDistributeCache.get(key, Long.class);
        if (aiTenantId != null) {
            return aiTenantId;
        }

        QFilter tenantFilter = new QFilter("qxtenantid", "=", tenantId);
        QFilter accountFilter = new QFilter("accountid", "=", RequestContext.get().getAccountId());
        // Here the row is loaded through BusinessDataServiceHelper and its tenantid column is
        // read; a non-zero value is cached so the next call is answered from the cache.
        DynamicObject[] dyos = BusinessDataServiceHelper.load("som_knowledge_global", "tenantid", new QFilter[]{tenantFilter,
                accountFilter});
        if (dyos != null && dyos.length > 0) {
            aiTenantId = dyos[0].getLong("tenantid");
            // A zero value, like a missing row, falls through to robot creation.
            if (aiTenantId != 0L) {
                putTenantId2Cache(aiTenantId);
                return aiTenantId;
            }
        }

        // iniRobot creates a robot, saves and caches its ids and returns its AI tenant id, or
        // throws on failure.
        return iniRobot();
    }

    /**
     * 获得机器人信息，并将其存到连接云
     */
    private static Long iniRobot() {
        // 获得机器人信息
        AbstractAIMetaFactory factory = new RobotFactory();
        // Unlike the other factories, the robot factory is called here with no parameter.
        AbstractAIMetaProduct product = factory.makeMeta();
        product.add();
        RobotResult result = (RobotResult) product.getResult();
        if (!result.isCallSuccess()) {
            ErrorCode code = new ErrorCode(ExcpStateEnum.CallTPAPIErr.getValue(), String.format(ResManager.loadKDString("获取机器人失败%s", "AIMetaDataSynchrnizedUtil_5", "ssc-task-common", new Object[0]), result.getMessage()));
            throw new KDException(code);
        }

        // Both ids come from the same successful result; they are saved to the row first and then
        // cached, the robot id under the tenant key and the AI tenant id under the
        // tenant-and-account key.
        Long robotId = result.getId();
        Long tenantId = result.getTenantId();

        // 存入并缓存
        saveRobotIdAndTenantId(robotId, tenantId);
        putRobotId2Cache(robotId);
        putTenantId2Cache(tenantId);

        return tenantId;
    }

    private static void saveRobotIdAndTenantId(Long robotId, Long aiTenantId) {
        // These are the columns getSaveDyo loads; qxtenantid and accountid are included because
        // getSaveDyo sets them on the loaded or new object.
        String selectJoin = String.join(",",
                "qxtenantid", "robotid", "tenantid", "accountid");
        DynamicObject saveDyo = getSaveDyo(selectJoin);

        // Only robotid and tenantid are written here, besides the key fields that getSaveDyo has
        // already set.
        saveDyo.set("robotid", robotId);
        saveDyo.set("tenantid", aiTenantId);

        SaveServiceHelper.save(new DynamicObject[]{saveDyo});
    }

    /**
     * Same load-or-create-and-save flow as saveRobotIdAndTenantId, but only skillid is written
     * besides the key fields.
     */
    private static void saveSkillId(Long skillId) {
        String selectJoin = String.join(",",
                "qxtenantid", "skillid", "accountid");
        DynamicObject saveDyo = getSaveDyo(selectJoin);

        saveDyo.set("skillid", skillId);

        SaveServiceHelper.save(new DynamicObject[]{saveDyo});
    }

    /**
     * Returns the existing som_knowledge_global row for the current tenant and account, with the
     * given columns loaded, or a new object when none exists, so each save method can either
     * insert or update.
     */
    private static DynamicObject getSaveDyo(String selectProperties) {
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();

        QFilter tenantFilter = new QFilter("qxtenantid", "=", tenantId);
        QFilter accountFilter = new QFilter("accountid", "=", accountId);
        DynamicObject[] dyos = BusinessDataServiceHelper.load("som_knowledge_global", selectProperties, new QFilter[]{tenantFilter,
                accountFilter});

        DynamicObject saveDyo;

        // A null or empty load result means this tenant and account have no row yet; otherwise the
        // first match is used.
        if (dyos == null || dyos.length == 0) {
            saveDyo = BusinessDataServiceHelper.newDynamicObject("som_knowledge_global");
        } else {
            saveDyo = dyos[0];
        }

        // Both branches set the key fields, so a new object gets its lookup values and later
        // queries by qxtenantid and accountid find it.
        saveDyo.set("qxtenantid", tenantId);
        saveDyo.set("accountid", accountId);

        return saveDyo;
    }

    private static void putRobotId2Cache(Long robotId) {
        String tenantId = RequestContext.get().getTenantId();

        SscDistributeCache.put(getRobotKey(tenantId), robotId);
    }

    /**
     * The key passed on joins tenant and account with an underscore, so this entry is per account,
     * while the robot and skill entries are per tenant.
     */
    private static void putTenantId2Cache(Long aiTenantId) {
        String tenantId = RequestContext.get().getTenantId();

        SscDistributeCache.put(getTenantKey(tenantId + "_" + RequestContext.get().getAccountId()), aiTenantId);
    }

    private static void putSkillId2Cache(Long skillId) {
        String tenantId = RequestContext.get().getTenantId();

        SscDistributeCache.put(getSkillKey(tenantId), skillId);
    }

    private static String getTenantKey(String tenantId) {

        // Keys are the given id followed by a fixed suffix, so the three cached values of one
        // tenant never collide, e.g. "100" gives "100tenantId", "100robotId" and "100skillId".
        return tenantId + "tenantId";
    }

    private static String getRobotKey(String tenantId) {

        return tenantId + "robotId";
    }

    private static String getSkillKey(String tenantId) {

        return tenantId + "skillId";
    }

    /**
     * 关联技能
     *
     * @exception KDException 关联失败
     */
    private static void associateSkill2Robot(SkillProduct product, Long skillId) throws KDException {
        // associate2Robot takes a list, so the single new skill id is wrapped in a one-element
        // list.
        List<Long> skillIds = new ArrayList<>(1);
        skillIds.add(skillId);
        boolean success = product.associate2Robot(skillIds);
        if (!success) {
            // 输出失败原因
            AbstractAIMetaResult result = product.getResult();
            ErrorCode code = new ErrorCode(ExcpStateEnum.CallTPAPIErr.getValue(), result.getMessage());
            throw new KDException(code);
        }
    }

    /**
     * Builds the area parameter shared by add and update; update reuses it and adds the id, while
     * delete builds its own holding only the skill id and the ids.
     */
    private static AreaParameter constructAddAreaInput(Long skillId, String name, String number, String description, Map<Long, String> useSsc, Map<String, String> useRole) {
        AreaParameter input = new AreaParameter();
        input.setSkillId(skillId);
        input.setName(name);
        input.setNumber(number);
        input.setDescription(description);
        input.setUseScc(useSsc);
        input.setUseRole(useRole);
        return input;
    }

    private static AreaParameter constructUpdateAreaInput(Long id, Long skillId, String name, String number, String description, Map<Long, String> useSsc, Map<String, String> useRole) {
        AreaParameter input = constructAddAreaInput(skillId, name, number, description, useSsc, useRole);
        input.setId(id);
        return input;
    }

    private static AreaParameter constructDeleteAreaInput(Long skillId, List<Long> ids) {
        AreaParameter input = new AreaParameter();
        input.setSkillId(skillId);
        input.setDeleteIds(ids);
        return input;
    }

    /**
     * Subject parameters carry no skill id; the update builder reuses this one and adds the
     * subject id.
     */
    private static SubjectParameter constructAddSubjectInput(Long areaId, String name, String number) {
        SubjectParameter input = new SubjectParameter();
        input.setAreaId(areaId);
        input.setName(name);
        input.setNumber(number);

        return input;
    }

    private static SubjectParameter constructUpdateSubjectInput(Long id, Long areaId, String name, String number) {
        SubjectParameter input = constructAddSubjectInput(areaId, name, number);
        input.setId(id);
        return input;
    }

    private static SubjectParameter constructDeleteSubjectInput(Long areaId, List<Long> ids) {
        SubjectParameter input = new SubjectParameter();
        input.setAreaId(areaId);
        input.setDeleteIds(ids);
        return input;
    }

    /**
     * Builds the question parameter for adds, which updateQuestion also relies on, because an
     * update is a fresh add after a delete.
     */
    private static QuestionParameter constructAddQuestionInput(Long areaId, Long subjectId, Long qaId, String keyword,
                                                               String answer, List<String> questions, boolean enableLinkCard,
                                                               String linkTitle,String linkAdress, Map<Long, List<String>> attachments) {
        QuestionParameter input = new QuestionParameter();
        input.setAreaId(areaId);
        input.setSubjectId(subjectId);
        input.setQaId(qaId);
        input.setKeyword(keyword);
        input.setAnswer(answer);
        input.setQuestions(questions);
        input.setEnableLinkCard(enableLinkCard);
        input.setLinkName(linkTitle);
        input.setLinkAddress(linkAdress);
        input.setAttachments(attachments);
        return input;
    }

    /**
     * The delete parameter sets only the area, the subject and the ids to remove.
     */
    private static QuestionParameter constructDeleteQuestionInput(Long areaId, Long subjectId, List<Long> ids) {
        QuestionParameter input = new QuestionParameter();
        input.setAreaId(areaId);
        input.setSubjectId(subjectId);
        input.setDeleteIds(ids);
        return input;
    }

    /**
     * Shared by the area, subject and question deletes: the caller's factory builds the product
     * from the parameter, bdelete runs the batch request, and a failed result becomes a
     * KDException with CallTPAPIErr and the remote message.
     */
    private static void deleteItem(AbstractAIMetaFactory factory, AbstractAIMetaParameter input) {
        AbstractAIMetaProduct product = factory.makeMeta(input);
        product.bdelete();
        AbstractAIMetaResult result = product.getResult();
        if (!result.isCallSuccess()) {
            ErrorCode code = new ErrorCode(ExcpStateEnum.CallTPAPIErr.getValue(), result.getMessage());
            throw new KDException(code);
        }
    }

    /**
     * Same flow as deleteItem but calling update; the area and subject updates use it, while
     * questions are updated by a delete followed by an add.
     */
    private static void updateItem(AbstractAIMetaFactory factory, AbstractAIMetaParameter input) {
        AbstractAIMetaProduct product = factory.makeMeta(input);
        product.update();
        AbstractAIMetaResult result = product.getResult();
        if (!result.isCallSuccess()) {
            ErrorCode code = new ErrorCode(ExcpStateEnum.CallTPAPIErr.getValue(), result.getMessage());
            throw new KDException(code);
        }
    }
}
