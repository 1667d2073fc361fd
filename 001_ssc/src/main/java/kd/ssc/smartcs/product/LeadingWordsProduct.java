/*
 * Adds, deletes and lists an entity's guide phrases on the AI service through ADD_SKILLGUIDE,
 * DEL_SKILLGUIDE and GET_SKILLGUIDE_LIST. Each method reads a LeadingWordsParameter, builds the
 * JSON request, invokes the service, parses the reply into a new LeadingWordsResult and logs the
 * call. The log step reads the trace id from that result, so each parse must finish before its log
 * call. Listing returns only ids; add and delete return nothing and leave their outcome on
 * getResult().
 */
package kd.ssc.smartcs.product;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.ssc.smartcs.enums.OperationEnum;
import kd.ssc.smartcs.parameter.AbstractAIMetaParameter;
import kd.ssc.smartcs.parameter.LeadingWordsParameter;
import kd.ssc.smartcs.result.LeadingWordsResult;

public class LeadingWordsProduct extends AbstractAIMetaProduct {
    public LeadingWordsProduct() {
    }

    public LeadingWordsProduct(AbstractAIMetaParameter inputParameter) {
        super(inputParameter);
    }

    @Override
    public void add() {
        String input = this.getAddInput();
        String output = this.invoke(OperationEnum.ADD_SKILLGUIDE, input);
        boolean callSuccess = this.parseAddResult(output);
        // The trace id is read from the result that parseAddResult just created.
        this.saveCallInfo2DB(this.getMethodName(), input, output, callSuccess, this.getResult().getTraceId(), OperationEnum.ADD_SKILLGUIDE.getOperate(), this.getInputParameterJson());
    }

    @Override
    public void bdelete() {
        String input = this.getDeleteInput();
        String output = this.invoke(OperationEnum.DEL_SKILLGUIDE, input);
        boolean callSuccess = this.parseDeleteResult(output);
        this.saveCallInfo2DB(this.getMethodName(), input, output, callSuccess, this.getResult().getTraceId(), OperationEnum.DEL_SKILLGUIDE.getOperate(), this.getInputParameterJson());
    }

    /**
     * Returns the guide ids found on the first result page, or an empty list when the call fails.
     * The log call takes its success flag from the result, because the parser returns ids rather
     * than a status.
     */
    public List<Long> getAllLeadingWords() {
        String input = this.getAllLeadingWordsInput();
        String output = this.invoke(OperationEnum.GET_SKILLGUIDE_LIST, input);
        List<Long> ids = this.parseGetAllLeadingWordsResult(output);
        this.saveCallInfo2DB(this.getMethodName(), input, output, this.getResult().isCallSuccess(), this.getResult().getTraceId(), OperationEnum.GET_SKILLGUIDE_LIST.getOperate(), this.getInputParameterJson());
        return ids;
    }

    @Override
    protected boolean parseResult(String outputJson) {
        // A new LeadingWordsResult on every parse, so each operation reports only its own reply.
        this.setResult(new LeadingWordsResult());
        return super.parseResult(outputJson);
    }

    private String getAddInput() {
        // Produces {"obj": {"skillId": ..., "guide": name}}; the parameter's name is sent as the
        // guide text.
        Map<String, Object> input = new HashMap<>(1);
        input.put("obj", this.getAddInputParamMap());
        return SerializationUtils.toJsonString(input);
    }

    private Map<String, Object> getAddInputParamMap() {
        Map<String, Object> input = new HashMap<>(2);
        LeadingWordsParameter parameter = (LeadingWordsParameter) this.getInputParameter();
        input.put("skillId", parameter.getSkillId());
        input.put("guide", parameter.getName());
        return input;
    }

    /**
     * Only the status, message and trace id are kept; no id of the new guide is read from the
     * reply.
     */
    private boolean parseAddResult(String output) {
        return this.parseResult(output);
    }

    private String getAllLeadingWordsInput() {
        return SerializationUtils.toJsonString(this.getAllLeadingWordsInputMap());
    }

    private Map<String, Object> getAllLeadingWordsInputMap() {
        Map<String, Object> input = new HashMap<>(2);
        LeadingWordsParameter parameter = (LeadingWordsParameter) this.getInputParameter();
        input.put("skillId", parameter.getSkillId());
        // Only page 1 with a page size of 6 is requested, and no later pages are fetched.
        Map<String, Integer> pageInfo = new HashMap<>(2);
        pageInfo.put("current", 1);
        pageInfo.put("pageSize", 6);
        input.put("pagination", pageInfo);
        return input;
    }

    private List<Long> parseGetAllLeadingWordsResult(String output) {
        boolean callSucess = this.parseResult(output);
        // Starts empty, so a failed call, a missing data object or a missing list all give an
        // empty list rather than null.
        List<Long> ids = new ArrayList<>(0);
        if (callSucess) {
            JSONObject result = JSON.parseObject(output);
            JSONObject data = result.getJSONObject("data");
            if (data != null) {
                JSONArray list = data.getJSONArray("list");
                if (list != null) {
                    for (Object obj : list) {
                        // Each list element must be a JSON object carrying an id; the variable
                        // result is reused for each one in turn.
                        result = (JSONObject) obj;
                        ids.add(result.getLong("id"));
                    }
                }
            }
        }

        return ids;
    }

    private String getDeleteInput() {
        return SerializationUtils.toJsonString(this.getDeleteInputParamMap());
    }

    private Map<String, Object> getDeleteInputParamMap() {
        // Produces {"skillId": ..., "ids": ...}, with the ids taken unchanged from the parameter.
        Map<String, Object> input = new HashMap<>(2);
        LeadingWordsParameter parameter = (LeadingWordsParameter) this.getInputParameter();
        input.put("skillId", parameter.getSkillId());
        input.put("ids", parameter.getDeleteIds());
        return input;
    }

    private boolean parseDeleteResult(String output) {
        return this.parseResult(output);
    }
}
