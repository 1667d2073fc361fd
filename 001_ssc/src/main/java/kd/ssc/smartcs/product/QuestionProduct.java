/*
 * Builds requests that add or delete a question group through the operations named by
 * OperationEnum, sends them with the inherited invoke, parses the reply and records the call
 * through saveCallInfo2DB. Adding first resolves the optional keyword: it looks the keyword up
 * under the parameter's qaId with a KeywordsProduct and creates it when absent, so a keyword
 * failure throws before the question group request is sent. Each parse replaces the held result
 * with a new QuestionResult, and the recording step then reads that result's trace id, so parsing
 * must come before recording.
 */
package kd.ssc.smartcs.product;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.ssc.smartcs.enums.ExcpStateEnum;
import kd.ssc.smartcs.enums.OperationEnum;
import kd.ssc.smartcs.factory.AbstractAIMetaFactory;
import kd.ssc.smartcs.factory.KeywordsFactory;
import kd.ssc.smartcs.parameter.AbstractAIMetaParameter;
import kd.ssc.smartcs.parameter.KeywordsParameter;
import kd.ssc.smartcs.parameter.QuestionParameter;
import kd.ssc.smartcs.result.KeywordResult;
import kd.ssc.smartcs.result.QuestionResult;

/**
 * <p>
 * 问题
 * </p >
 */
public class QuestionProduct extends AbstractAIMetaProduct {

    public QuestionProduct() {
        super();
    }

    public QuestionProduct(AbstractAIMetaParameter inputParameter) {
        super(inputParameter);
    }


    /**
     * The request body is built first, including any keyword lookup or creation, and only then is
     * the add call made; the parse step sets the result that supplies the trace id to the record
     * call after it.
     */
    @Override
    public void add() {
        String input = getAddInput();
        String output = invoke(OperationEnum.ADD_QUESTIONGROUP, input);
        boolean callSuccess = parseAddResult(output);
        saveCallInfo2DB(getMethodName(), input , output, callSuccess, getResult().getTraceId(), OperationEnum.ADD_QUESTIONGROUP.getOperate(), getInputParameterJson());
    }

    @Override
    public void bdelete() {
        String input = getDeleteInput();
        String output = invoke(OperationEnum.DEL_QUESTIONGROUP, input);
        boolean callSuccess = parseDeleteResult(output);
        saveCallInfo2DB(getMethodName(), input, output, callSuccess, getResult().getTraceId(), OperationEnum.DEL_QUESTIONGROUP.getOperate(),  getInputParameterJson());
    }

    /**
     * Installs a fresh QuestionResult before the shared parsing so each add or delete reports on
     * its own reply rather than on an earlier one.
     */
    @Override
    protected boolean parseResult(String outputJson) {
        setResult(new QuestionResult());
        return super.parseResult(outputJson);
    }

    /**
     * 查询当前问题组的关键词，如果关键词在问题组已经存在就不再新增，直接返回关键词id
     * @param qaId
     * @param keyword
     * @return 关键词ID
     */
    private Long queryAndAddKeyword(Long qaId, String keyword){
        Long keywordId = queryKeyword(qaId, keyword);
        // A lookup result of zero or less is taken to mean the keyword is absent from this
        // question group, so a new one is created; for example, a lookup returning 0 leads to
        // addKeyword, while 57 is returned as is.
        if(keywordId <= 0){
            keywordId = addKeyword(qaId, keyword);
        }
        return keywordId;
    }

    /**
     * 查询关键词在当前问题组中是否存在
     * @param qaId
     * @param keyword
     * @return
     */
    private Long queryKeyword(Long qaId, String keyword){
        // Each lookup builds its own factory and KeywordsProduct from a fresh parameter that holds
        // only qaId and the keyword.
        AbstractAIMetaFactory factory = new KeywordsFactory();
        KeywordsParameter input = constructKeywordInput(qaId, keyword);
        KeywordsProduct product = (KeywordsProduct) factory.makeMeta(input);
        return product.queryKeyword();
    }

    /**
     * 关键词新增
     * @param qaId
     * @param keyword
     * @return  返回关键词的ID
     */
    private Long addKeyword(Long qaId, String keyword) throws KDException{
        AbstractAIMetaFactory factory = new KeywordsFactory();
        KeywordsParameter input = constructKeywordInput(qaId, keyword);
        KeywordsProduct product = (KeywordsProduct) factory.makeMeta(input);
        product.add();
        KeywordResult result = (KeywordResult) product.getResult();
        // On a failed call, the keyword product's message goes into a localized error with the
        // CallTPAPIErr code and is thrown, which aborts the enclosing add before the question
        // group request goes out.
        if(result.isCallSuccess()){
            return result.getId();
        }else {
            ErrorCode code = new ErrorCode(ExcpStateEnum.CallTPAPIErr.getValue(), String.format(ResManager.loadKDString("新增关键词失败%s","QuestionProduct_0", "ssc-task-common"), result.getMessage()));
            throw new KDException(code, new Object[0]);
        }
    }

    private KeywordsParameter constructKeywordInput(Long qaId, String keyword){
        KeywordsParameter input = new KeywordsParameter();
        input.setQaId(qaId);
        input.setKeyword(keyword);
        return input;
    }

    /**
     * 获取新增接口的输入参数
     * @return
     */
    private String getAddInput() {
        Map<String, Object> inputParamterMap = getAddInputParamMap();
        // Concatenation turns a missing keyword into the text "null", which is why the check below
        // compares against that string as well as testing for blank.
        String keyword = inputParamterMap.get("keywordString") + "";
        Long qaId = (Long) inputParamterMap.get("qaId");

        // Only a real keyword triggers the lookup or creation, and its id is stored as keywordId
        // in the request body.
        if(StringUtils.isNotBlank(keyword) && !"null".equals(keyword)){
            Long keywordId = queryAndAddKeyword(qaId, keyword);
            inputParamterMap.put("keywordId", keywordId);
        }

        // keywordString and qaId are carried in the map only to drive the keyword step; they are
        // removed so they are not sent inside obj.
        inputParamterMap.remove("keywordString");
        inputParamterMap.remove("qaId");

        // The add operation takes its fields wrapped under an obj key, while the delete body below
        // is sent flat.
        Map<String, Map<String, Object>> input = new HashMap<>(1);
        input.put("obj", inputParamterMap);
        return SerializationUtils.toJsonString(input);
    }

    /**
     * 组装请求参数中obj中的参数
     * @return
     */
    private Map<String, Object> getAddInputParamMap(){
        Map<String, Object> input = new HashMap<>(8);
        QuestionParameter parameter = (QuestionParameter) getInputParameter();
        // Field names follow the remote interface: the area id goes out as domainId and the
        // subject id as cateId.
        input.put("id", parameter.getId());
        input.put("domainId", parameter.getAreaId());
        input.put("cateId", parameter.getSubjectId());

        //问题组
        input.put("questions", constructQuestionList(parameter));

        //回答
        input.put("answer", getAnswerMap(parameter));

        //关键词
        input.put("keywordString", parameter.getKeyword());
        input.put("qaId", parameter.getQaId());

        //链接
        if(StringUtils.isNotBlank(parameter.getLinkAddress())){
            input.put("enableLinkCard", true);
            input.put("linkCardTitle", parameter.getLinkName());
            input.put("linkCardLink", parameter.getLinkAddress());
        }else {
            input.put("enableLinkCard", false);
            input.put("linkCardTitle", "");
            input.put("linkCardLink", "");
        }

        //附件
        input.put("attachments", getAttachmentList(parameter));
        return input;
    }

    private boolean parseAddResult(String output) {
        boolean callSuccess = parseResult(output);
        if (callSuccess) {
            QuestionResult result = (QuestionResult) getResult();
            // The reply is parsed a second time here to read data.id as the new question group id;
            // this is reached only after the shared parse reported success.
            JSONObject obj = JSON.parseObject(output);
            JSONObject data = obj.getJSONObject("data");
            Long questionId = data.getLong("id");
            result.setId(questionId);
        }
        return callSuccess;
    }

    private String getDeleteInput(){
        return SerializationUtils.toJsonString(getDeleteInputParamMap());
    }

    private Map<String, Object> getDeleteInputParamMap(){
        Map<String, Object> input = new HashMap<>(3);
        QuestionParameter inputParameter = (QuestionParameter) getInputParameter();
        input.put("faqDomainId", inputParameter.getAreaId());
        input.put("faqCategoryId", inputParameter.getSubjectId());
        // Unlike add, the delete body is not wrapped under obj; it carries the area, the subject
        // and the ids to remove at the top level.
        input.put("ids", inputParameter.getDeleteIds());
        return input;
    }

    private boolean parseDeleteResult(String output){
        return parseResult(output);
    }

    /**
     * 获取回答
     * @param parameter
     * @return
     */
    private Map<String, String> getAnswerMap(QuestionParameter parameter){
        Map<String, String> answerMap = new HashMap<>(1);
        answerMap.put("content", parameter.getAnswer());
        return answerMap;
    }

    /**
     * 组装问题组
     * @param parameter
     * @return
     */
    private List<Map<String, String>> constructQuestionList(QuestionParameter parameter){
        // Each question string becomes a one-entry map, so ["a", "b"] becomes [{title: a}, {title:
        // b}].
        List<Map<String, String>> questionList = new ArrayList<>(5);
        List<String> questions = parameter.getQuestions();
        for(String eachQus : questions){
            Map<String, String> qusMap = new HashMap<>(1);
            qusMap.put("title", eachQus);
            questionList.add(qusMap);
        }
        return questionList;
    }

    /**
     * 组装问题中的附件信息
     * @param parameter
     * @return
     */
    private List<Map<String, Object>> getAttachmentList(QuestionParameter parameter){
        Map<Long, List<String>> attachments = parameter.getAttachments();
        List<Map<String, Object>> rtn = new ArrayList<>(attachments.size());
        for(Map.Entry<Long, List<String>> entry: attachments.entrySet()){
            Long id = entry.getKey();
            List<String> value = entry.getValue();
            // Each attachment value must hold exactly three strings, read in order as title,
            // desktop file id and mobile file id; a null or differently sized list is skipped
            // silently, so a two-item entry never reaches the request.
            if(null == value || value.size() != 3){
                continue;
            }
            Map<String, Object> map = new HashMap<>(4);
            map.put("id", id);
            map.put("title", value.get(0));
            map.put("fileId", value.get(1));
            map.put("fileId_mobile", value.get(2));
            rtn.add(map);
        }
        return rtn;
    }

}
