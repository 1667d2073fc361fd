/*
 * Adds, edits and deletes an area on the AI service through the ADD_DOMAIN, EDIT_DOMAIN and
 * DEL_DOMAIN operations. Each operation reads an AreaParameter, which must be the input parameter
 * or the casts throw ClassCastException. It turns that parameter into JSON, invokes the service,
 * parses the reply into a fresh AreaResult and logs the call. The add and edit requests share one
 * body map with name, number, description and permission organizations. Edit adds the id and
 * skillId at the top level, while add nests the body under obj beside skillId.
 */
package kd.ssc.smartcs.product;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.ssc.smartcs.enums.OperationEnum;
import kd.ssc.smartcs.parameter.AbstractAIMetaParameter;
import kd.ssc.smartcs.parameter.AreaParameter;
import kd.ssc.smartcs.result.AreaResult;

public class AreaProduct extends AbstractAIMetaProduct {
    public AreaProduct() {
    }

    public AreaProduct(AbstractAIMetaParameter inputParameter) {
        super(inputParameter);
    }

    @Override
    public void add() {
        // Parsing must come before saveCallInfo2DB, because getResult() is only set inside
        // parseResult and the trace id is read from it.
        String input = this.getAddInput();
        String output = this.invoke(OperationEnum.ADD_DOMAIN, input);
        boolean callSuccess = this.parseAddResult(output);
        this.saveCallInfo2DB(this.getMethodName(), input, output, callSuccess, this.getResult().getTraceId(), OperationEnum.ADD_DOMAIN.getOperate(), this.getInputParameterJson());
    }

    @Override
    public void update() {
        String input = this.getUpdateInput();
        String output = this.invoke(OperationEnum.EDIT_DOMAIN, input);
        boolean callSuccess = this.parseUpdateResult(output);
        this.saveCallInfo2DB(this.getMethodName(), input, output, callSuccess, this.getResult().getTraceId(), OperationEnum.EDIT_DOMAIN.getOperate(), this.getInputParameterJson());
    }

    @Override
    public void bdelete() {
        String input = this.getDeleteInput();
        String output = this.invoke(OperationEnum.DEL_DOMAIN, input);
        boolean callSuccess = this.parseDeleteResult(output);
        this.saveCallInfo2DB(this.getMethodName(), input, output, callSuccess, this.getResult().getTraceId(), OperationEnum.DEL_DOMAIN.getOperate(), this.getInputParameterJson());
    }

    @Override
    protected boolean parseResult(String outputJson) {
        // A new AreaResult on every parse, so fields from an earlier call never leak into this
        // one.
        this.setResult(new AreaResult());
        return super.parseResult(outputJson);
    }

    private String getAddInput() {
        // Produces {"skillId": ..., "obj": {name, number, desc, permissionOrgans}}.
        Map<String, Object> input = new HashMap<>(2);
        input.put("skillId", ((AreaParameter) this.getInputParameter()).getSkillId());
        input.put("obj", this.getAddInputParamMap());
        return SerializationUtils.toJsonString(input);
    }

    private Map<String, Object> getAddInputParamMap() {
        // Also reused by the update request, which then adds id and skillId to the same map.
        Map<String, Object> input = new HashMap<>(5);
        AreaParameter parameter = (AreaParameter) this.getInputParameter();
        input.put("name", parameter.getName());
        input.put("number", parameter.getNumber());
        input.put("desc", parameter.getDescription());
        // 获取权限中心。
        List<Map<String, Object>> permissionOrgns = getPermissionOrgns(parameter.getUseScc(), parameter.getUseRole());
        input.put("permissionOrgans", permissionOrgns);
        return input;
    }

    /**
     * 获取前台用户选择的权限组织
     */
    private List<Map<String, Object>> getPermissionOrgns(Map<Long, String> useScc, Map<String, String> roles) {
        // Both maps must be non-null. Share centers are listed first and roles after them, each as
        // {orgId, orgName, rangeKind}. For example, useScc {100: "Center A"} and roles {"r1":
        // "Role X"} give [{orgId:"100", orgName:"Center A", rangeKind:"share_center"},
        // {orgId:"r1", orgName:"Role X", rangeKind:"role"}].
        List<Map<String, Object>> useOrgList = new ArrayList<>(useScc.size());
        for (Map.Entry<Long, String> entry : useScc.entrySet()) {
            // The Long key becomes a string, so share-center and role ids share the same orgId
            // string field.
            String orgId = String.valueOf(entry.getKey());
            String orgName = entry.getValue();
            // 封装参数。
            Map<String, Object> orgInfo = new HashMap<>(3);
            orgInfo.put("orgId", orgId);
            orgInfo.put("orgName", orgName);
            orgInfo.put("rangeKind", "share_center");
            useOrgList.add(orgInfo);
        }

        for(Map.Entry<String, String> rentry: roles.entrySet()){
            Map<String, Object> roleInfo = new HashMap<>(3);
            String roleId = rentry.getKey();
            String roleName = rentry.getValue();
            // Role ids go into the orgId field too; only rangeKind tells roles apart from share
            // centers.
            roleInfo.put("orgId", roleId);
            roleInfo.put("orgName", roleName);
            roleInfo.put("rangeKind", "role");
            useOrgList.add(roleInfo);
        }
        return useOrgList;
    }

    /**
     * Reads data.id, data.qaId, data.name and data.number only after a successful call. If the
     * data object is absent it still returns true and leaves those result fields unset.
     */
    private boolean parseAddResult(String output) throws KDException {
        boolean callSuccess = this.parseResult(output);
        if (callSuccess) {
            JSONObject resultJson = JSON.parseObject(output);
            AreaResult result = (AreaResult) this.getResult();
            JSONObject data = resultJson.getJSONObject("data");
            if (data != null) {
                Long areaId = data.getLong("id");
                Long qaId = data.getLong("qaId");
                result.setId(areaId);
                result.setQaId(qaId);
                result.setName(data.getString("name"));
                result.setNumber(data.getString("number"));
            }
        }

        return callSuccess;
    }

    private String getUpdateInput() {
        // Gives a flat map such as {name, number, desc, permissionOrgans, id, skillId}, with no
        // obj wrapper, unlike the add request.
        Map<String, Object> input = this.getUpdateInputParamMap();
        input.put("skillId", ((AreaParameter) this.getInputParameter()).getSkillId());
        return SerializationUtils.toJsonString(input);
    }

    private Map<String, Object> getUpdateInputParamMap() {
        Map<String, Object> input = this.getAddInputParamMap();
        input.put("id", ((AreaParameter) this.getInputParameter()).getId());
        return input;
    }

    /**
     * Edit and delete replies only set the status, message and trace id; no data is read.
     */
    private boolean parseUpdateResult(String output) {
        return this.parseResult(output);
    }

    private String getDeleteInput() {
        return SerializationUtils.toJsonString(this.getDeleteInputParamMap());
    }

    private Map<String, Object> getDeleteInputParamMap() {
        // Produces {"skillId": ..., "ids": ...}, with the ids taken unchanged from the parameter.
        Map<String, Object> input = new HashMap<>(2);
        AreaParameter inputParam = (AreaParameter) this.getInputParameter();
        input.put("skillId", inputParam.getSkillId());
        input.put("ids", inputParam.getDeleteIds());
        return input;
    }

    private boolean parseDeleteResult(String output) {
        return this.parseResult(output);
    }
}
