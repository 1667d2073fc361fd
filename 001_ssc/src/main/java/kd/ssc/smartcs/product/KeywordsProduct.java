/*
 * Adds a keyword and looks up a keyword's id on the AI service through ADD_KEYWORD and
 * GET_KEYWORD. Both requests send the same {"obj": {qaId, keyword}} body built from a
 * KeywordsParameter. Each reply is parsed into a new KeywordResult before the call is logged.
 */
package kd.ssc.smartcs.product;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.ssc.smartcs.enums.OperationEnum;
import kd.ssc.smartcs.parameter.AbstractAIMetaParameter;
import kd.ssc.smartcs.parameter.KeywordsParameter;
import kd.ssc.smartcs.result.KeywordResult;

public class KeywordsProduct extends AbstractAIMetaProduct {
    public KeywordsProduct() {
    }

    public KeywordsProduct(AbstractAIMetaParameter inputParameter) {
        super(inputParameter);
    }

    @Override
    public void add() {
        String input = this.getAddInput();
        String output = this.invoke(OperationEnum.ADD_KEYWORD, input);
        boolean callSuccess = this.parseAddResult(output);
        // This runs after parseAddResult, because the result, and with it the trace id, exists
        // only once the reply has been parsed.
        this.saveCallInfo2DB(this.getMethodName(), input, output, callSuccess, this.getResult().getTraceId(), OperationEnum.ADD_KEYWORD.getOperate(), this.getInputParameterJson());
    }

    /**
     * Returns the id of the first match, or -1 when the call fails or finds nothing. The success
     * flag for the log is read from the result because the parser returns the id, not the status.
     */
    public Long queryKeyword() {
        String input = this.getQueryInput();
        String output = this.invoke(OperationEnum.GET_KEYWORD, input);
        Long keywordId = this.parseQueryResult(output);
        this.saveCallInfo2DB(this.getMethodName(), input, output, this.getResult().isCallSuccess(), this.getResult().getTraceId(), OperationEnum.GET_KEYWORD.getOperate(), this.getInputParameterJson());
        return keywordId;
    }

    @Override
    protected boolean parseResult(String outputJson) {
        // A new KeywordResult on every parse, so an add and a later query on the same product each
        // get their own status.
        this.setResult(new KeywordResult());
        return super.parseResult(outputJson);
    }

    private String getAddInput() {
        Map<String, Object> input = new HashMap<>(1);
        input.put("obj", this.getAddInputParamMap());
        return SerializationUtils.toJsonString(input);
    }

    private Map<String, Object> getAddInputParamMap() {
        Map<String, Object> input = new HashMap<>(2);
        KeywordsParameter parameter = (KeywordsParameter) this.getInputParameter();
        input.put("qaId", parameter.getQaId());
        input.put("keyword", parameter.getKeyword());
        return input;
    }

    private boolean parseAddResult(String output) {
        boolean callSuccess = this.parseResult(output);
        if (callSuccess) {
            KeywordResult result = (KeywordResult) this.getResult();
            JSONObject resultJson = JSON.parseObject(output);
            JSONObject data = resultJson.getJSONObject("data");
            // Reads data.id into the result only when the code is 0.
            Long id = data.getLong("id");
            result.setId(id);
        }

        return callSuccess;
    }

    private String getQueryInput() {
        Map<String, Object> input = new HashMap<>(1);
        input.put("obj", this.getQueryInputParamMap());
        return SerializationUtils.toJsonString(input);
    }

    private Map<String, Object> getQueryInputParamMap() {
        // The lookup uses the same qaId and keyword pair that an add would send.
        return this.getAddInputParamMap();
    }

    private Long parseQueryResult(String output) {
        // -1 is the fallback when the call fails, data or list is missing, or the list is empty.
        // Otherwise the id of element 0 is used and any further matches are ignored.
        Long keywordId = -1L;
        boolean callSuccess = this.parseResult(output);
        if (callSuccess) {
            JSONObject result = JSON.parseObject(output);
            JSONObject data = result.getJSONObject("data");
            if (data != null) {
                JSONArray list = data.getJSONArray("list");
                if (list != null && list.size() > 0) {
                    keywordId = list.getJSONObject(0).getLong("id");
                }
            }
        }

        return keywordId;
    }
}
