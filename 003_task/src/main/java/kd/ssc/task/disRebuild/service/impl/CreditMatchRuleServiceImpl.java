/*
 * Checks whether the current rule's credit-level condition holds for the task in the request
 * context, and records the outcome in the result detail. match walks the rule's bill-type filters
 * and succeeds on the first one that meets two tests: its bill type equals the task's, and the
 * ApplyCreditLevel matcher accepts its credit-level JSON. buildDetailResult then writes a credit
 * entry under the rule.
 */
package kd.ssc.task.disRebuild.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ssc.task.dis.ApplyCreditLevel;
import kd.ssc.task.dis.BillTypeCusFilterPojo;
import kd.ssc.task.dis.CusDisrulePojo;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.service.MatchRuleResult;
import kd.ssc.task.disRebuild.service.MatchRuleService;
import kd.ssc.task.disRebuild.util.ResultBuildUtil;

public class CreditMatchRuleServiceImpl
        implements MatchRuleService
{
    private DisRequestCtx ctx;

    @Override
    public MatchRuleResult match(long taskId, MatchRuleResult result) {
        result.setSuccess(false);

        long ruleId = getRequestCtx().getCurrentRuleId();
        assert ruleId != 0L;

        // The rule must be present in the context's rule map. An empty filter list leaves the
        // result failed.
        CusDisrulePojo ruleInfo = getRequestCtx().getRuleInfos().get(Long.valueOf(ruleId));
        List<BillTypeCusFilterPojo> billTypeCusFilterPojoList = ruleInfo.getBillTypeCusFilterList();
        DynamicObject task = getRequestCtx().getDisTask();

        ApplyCreditLevel applyCreditLevel = getRequestCtx().getApplyCreditLevel();

        for (BillTypeCusFilterPojo billTypeCusFilterPojo : billTypeCusFilterPojoList) {
            if (task.getLong("billtype.id") == billTypeCusFilterPojo.getBillType() && applyCreditLevel.match(task, billTypeCusFilterPojo.getApplycreditleveljoson())) {

                result.setSuccess(true);
                break;
            }
        }

        buildDetailResult(result);
        return result;
    }

    @Override
    public DisRequestCtx getRequestCtx() {
        return this.ctx;
    }

    @Override
    public void setRequestCtx(DisRequestCtx ctx) {
        this.ctx = ctx;
    }

    private void buildDetailResult(MatchRuleResult result) {
        long ruleId = getRequestCtx().getCurrentRuleId();
        JSONObject r_detail = ResultBuildUtil.getOrDefault_r_detail(result.getDetail(), ruleId);
        JSONObject credit = new JSONObject();
        // On failure the whole rule is marked unmatched. On success the rule-level flag is left
        // untouched and only the credit entry says matched.
        if (!result.isSuccess()) {
            r_detail.put("matched", Boolean.FALSE);
            credit.put("matched", Boolean.FALSE);
        } else {
            credit.put("matched", Boolean.TRUE);
        }
        r_detail.put("credit", credit);
    }
}
