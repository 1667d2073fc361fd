/*
 * Adds, edits and deletes a subject through the ADD_CATEGORY, EDIT_CATEGORY and DEL_CATEGORY
 * operations. Each operation builds its JSON body from the SubjectParameter, invokes the
 * operation, parses the reply into a new SubjectResult and then records the call together with
 * that result's trace id. Add and update wrap their fields under obj, while delete sends them
 * flat. Only add reads anything from the reply beyond the shared parse.
 */
package kd.ssc.smartcs.product;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.ssc.smartcs.enums.OperationEnum;
import kd.ssc.smartcs.parameter.AbstractAIMetaParameter;
import kd.ssc.smartcs.parameter.SubjectParameter;
import kd.ssc.smartcs.result.SubjectResult;

/**
 * <p>
 * 主题
 * </p >
 */
public class SubjectProduct extends AbstractAIMetaProduct{

    public SubjectProduct() {
        super();
    }

    public SubjectProduct(AbstractAIMetaParameter inputParameter) {
        super(inputParameter);
    }

    @Override
    public void add()  {
        // Parsing has to come before saveCallInfo2DB because parsing creates the result whose
        // trace id is recorded.
        String input = getAddInput();
        String output = invoke(OperationEnum.ADD_CATEGORY, input);
        boolean callSuccess = parseAddResult(output);
        saveCallInfo2DB(getMethodName(), input, output, callSuccess, getResult().getTraceId(), OperationEnum.ADD_CATEGORY.getOperate(), getInputParameterJson());
    }

    @Override
    public void update(){
        String input = getUpdateInput();
        String output = invoke(OperationEnum.EDIT_CATEGORY, input);
        boolean callSuccess = parseUpdateResult(output);
        saveCallInfo2DB(getMethodName(), input, output, callSuccess, getResult().getTraceId(), OperationEnum.EDIT_CATEGORY.getOperate(), getInputParameterJson());
    }

    @Override
    public void bdelete() {
        String input = getDeleteInput();
        String output = invoke(OperationEnum.DEL_CATEGORY, input);
        boolean callSuccess = parseDeleteResult(output);
        saveCallInfo2DB(getMethodName(), input, output, callSuccess, getResult().getTraceId(), OperationEnum.DEL_CATEGORY.getOperate(), getInputParameterJson());
    }

    @Override
    protected boolean parseResult(String outputJson) {
        setResult(new SubjectResult());
        return super.parseResult(outputJson);
    }

    /**
     * 获取新增接口的输入参数
     * @return
     */
    private String getAddInput(){
        Map<String, Object> input = new HashMap<>(1);
        input.put("obj", getAddInputParamMap());
        return SerializationUtils.toJsonString(input);
    }

    /**
     * 组装请求参数中obj中的参数
     * @return
     */
    private Map<String, Object> getAddInputParamMap(){
        Map<String, Object> input = new HashMap<>(3);
        SubjectParameter parameter = (SubjectParameter) getInputParameter();
        input.put("name", parameter.getName());
        input.put("number", parameter.getNumber());
        // The area id is sent as domainId. Add sends no id; the id, name and number of the new
        // subject are read back from the reply in parseAddResult.
        input.put("domainId", parameter.getAreaId());
        return input;
    }

    /**
     * 解析新增返回结果
     * @param output
     * @return
     */
    private boolean parseAddResult(String output) {
        boolean callSuccess = parseResult(output);
        // data is read only on success, once the shared parse has accepted the reply.
        if(callSuccess){
            SubjectResult result = (SubjectResult) getResult();
            JSONObject obj = JSON.parseObject(output);
            JSONObject data = obj.getJSONObject("data");
            Long subjectId = data.getLong("id");
            String name = data.getString("name");
            String number = data.getString("number");
            result.setId(subjectId);
            result.setName(name);
            result.setNumber(number);
        }
        return callSuccess;
    }

    /**
     * 获取更新接口的输入参数
     * @return
     */
    private String getUpdateInput(){
        Map<String, Object> input = new HashMap<>(1);
        input.put("obj", getUpdateInputParamMap());
        return SerializationUtils.toJsonString(input);
    }

    /**
     * 组装请求参数中obj中的参数
     * @return
     */
    private Map<String, Object> getUpdateInputParamMap(){
        // Update sends the same fields as add plus the subject id.
        Map<String, Object> input = new HashMap<>(4);
        SubjectParameter inputParamter = (SubjectParameter) getInputParameter();
        input.put("id", inputParamter.getId());
        input.put("name", inputParamter.getName());
        input.put("number", inputParamter.getNumber());
        input.put("domainId", inputParamter.getAreaId());
        return input;
    }

    private boolean parseUpdateResult(String output){
        return parseResult(output);
    }

    private String getDeleteInput(){
        return SerializationUtils.toJsonString(getDeleteInputParamMap());
    }

    private Map<String, Object> getDeleteInputParamMap(){
        // Delete sends the area id and the list of ids at the top level, without the obj wrapper
        // used by add and update.
        Map<String, Object> input = new HashMap<>(2);
        SubjectParameter parameter = (SubjectParameter) getInputParameter();
        input.put("domainId", parameter.getAreaId());
        input.put("ids", parameter.getDeleteIds());
        return input;
    }

    /**
     * Delete reports only success or failure; nothing beyond the shared parse is read from the
     * reply.
     */
    private boolean parseDeleteResult(String output){
        return parseResult(output);
    }
}
