/*
 * Creates a skill library through ADD_FAQSKILL and links skills to a robot through
 * ADD_SKILL2ROBOT; each path serializes a request, invokes it, parses the reply and records the
 * call with the result's trace id. Every parse installs a new SkillResult, so calling
 * associate2Robot after add replaces the id, number and name that add stored.
 */
package kd.ssc.smartcs.product;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.ssc.smartcs.enums.OperationEnum;
import kd.ssc.smartcs.parameter.AbstractAIMetaParameter;
import kd.ssc.smartcs.parameter.SkillParamter;
import kd.ssc.smartcs.result.SkillResult;

/**
 * <p>
 * 调用TP接口新增技能库
 * </>
 */
public class SkillProduct extends AbstractAIMetaProduct{

    public SkillProduct() {
        super();
    }

    public SkillProduct(AbstractAIMetaParameter inputParameter) {
        super(inputParameter);
    }

    @Override
    public void add()  {
        String input = getAddInput();
        String output = invoke(OperationEnum.ADD_FAQSKILL, input);
        boolean callSuccess = parseAddResult(output);
        saveCallInfo2DB(getMethodName(), input, output, callSuccess, getResult().getTraceId(), OperationEnum.ADD_FAQSKILL.getOperate(), getInputParameterJson());
    }

    /**
     * 关联技能到机器人上
     * @param skillIds
     * @return
     */
    public boolean associate2Robot(List<Long> skillIds){
        // The skill ids come from the argument rather than the input parameter, although the
        // parameter JSON is still recorded with the call; the returned flag is the parse outcome.
        String input = getAssociateInput(skillIds);
        String output = invoke(OperationEnum.ADD_SKILL2ROBOT, input);
        boolean callSuccess = parseAssociateResult(output);
        saveCallInfo2DB(getMethodName(), input, output, callSuccess, getResult().getTraceId(), OperationEnum.ADD_SKILL2ROBOT.getOperate(), getInputParameterJson());
        return callSuccess;
    }

    @Override
    protected boolean parseResult(String outputJson) {
        setResult(new SkillResult());
        return super.parseResult(outputJson);
    }

    /**
     * 获取新增技能的请求参数
     * @return
     */
    private String getAddInput() {
        // The fields are wrapped under obj for the add operation, whereas the associate request is
        // sent flat.
        Map<String, Object> inputMap = new HashMap<>(1);
        inputMap.put("obj", getAddInputParamMap());
        return SerializationUtils.toJsonString(inputMap);
    }

    /**
     * 组装新增技能中obj字段
     * @return
     */
    private Map<String, Object> getAddInputParamMap() {
        Map<String, Object> input = new HashMap<>(8);
        SkillParamter paramter = (SkillParamter) getInputParameter();
        input.put("name", paramter.getName());
        input.put("number", paramter.getNumber());
        input.put("iconPath", paramter.getIconPath());
        input.put("tenantId", paramter.getTenantId());
        input.put("key", paramter.getKey());
        input.put("type", paramter.getType());
        input.put("libType", paramter.getLibType());
        input.put("needInit", paramter.isNeedInit());

        // The per-channel state is sent as a nested map keyed CQ_CHATBOT and WX_CHATBOT, filled
        // from the parameter's two channel values.
        Map<String, Object> deviceObjectStateMap = new HashMap<>(2);
        deviceObjectStateMap.put("CQ_CHATBOT", paramter.getCq_chabot());
        deviceObjectStateMap.put("WX_CHATBOT", paramter.getWx_chabot());
        input.put("deviceObjectStateMap", deviceObjectStateMap);
        return input;
    }

    private String getAssociateInput(List<Long> skillIds){
        Map<String, Object> input = new HashMap<>(1);
        // The list is turned into a Long array before serialization, so [3, 7] is sent as skillId:
        // [3, 7].
        input.put("skillId", skillIds.toArray(new Long[]{}));
        return SerializationUtils.toJsonString(input);
    }

    /**
     * 调用新增技能TP接口结果解析
     * @param outputJson
     * @return
     */
    private boolean parseAddResult(String outputJson) {
        boolean callSuccess =parseResult(outputJson);
        // Only a successful reply is read further; its data block supplies the id, number and name
        // returned for the new skill library.
        if(callSuccess){
            JSONObject resultJson = JSON.parseObject(outputJson);
            JSONObject data = resultJson.getJSONObject("data");
            Long id = data.getLong("id");
            String number = data.getString("number");
            String name = data.getString("name");
            ((SkillResult) getResult()).setId(id);
            ((SkillResult) getResult()).setNumber(number);
            ((SkillResult) getResult()).setName(name);
        }
        return callSuccess;
    }

    private boolean parseAssociateResult(String outputJson){
        return parseResult(outputJson);
    }

}
