/*
 * Checks the task against the rule's bill-type filters and succeeds on the first entry that
 * accepts it. An entry applies only when its bill type equals the task's. Entries whose bill
 * system is not kdcc accept the task without further checks, while kdcc entries defer to the
 * context's BillCusFilter with the filter JSON and rule id. The outcome is then written to the
 * rule-level detail as a bill sub-object.
 */
package kd.ssc.task.disRebuild.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.ssc.task.dis.BillCusFilter;
import kd.ssc.task.dis.BillTypeCusFilterPojo;
import kd.ssc.task.dis.CusDisrulePojo;
import kd.ssc.task.disRebuild.pojo.DisRequestCtx;
import kd.ssc.task.disRebuild.service.MatchRuleResult;
import kd.ssc.task.disRebuild.service.MatchRuleService;
import kd.ssc.task.disRebuild.util.ResultBuildUtil;

/**
 * 业务规则匹配条件
 *
 */
public class SourceMatchRuleServiceImpl implements MatchRuleService {

    /**
     * Request context that must be set before match; it supplies rule info, the task and the bill
     * filter.
     */
    private DisRequestCtx ctx;

    @Override
    public MatchRuleResult match(long taskId, MatchRuleResult result) {
        result.setSuccess(false);
        long ruleId = getRequestCtx().getCurrentRuleId();
        assert (ruleId != 0);
        CusDisrulePojo ruleInfo = getRequestCtx().getRuleInfos().get(ruleId);
        List<BillTypeCusFilterPojo> billTypeCusFilterPojoList = ruleInfo.getBillTypeCusFilterList();
        DynamicObject task = getRequestCtx().getDisTask();

        BillCusFilter billCusFilter = getRequestCtx().getSourceBillMatch();

        // An empty list, or one with no entry for the task's bill type, leaves the result failed.
        // A kdcc entry whose filter rejects moves on to the next entry rather than failing at
        // once.
        for(BillTypeCusFilterPojo filterPojo : billTypeCusFilterPojoList) {
            // 条件验证
            // 单据类型验证
            if(task.getLong("billtype.id") != filterPojo.getBillType()) {
                continue;
            }

            if (!"kdcc".equalsIgnoreCase(filterPojo.getBillSys())) {
                // 第三方系统签入都认为符合, 不过滤
                result.setSuccess(true);
                break;
            }

            // 业务规则验证
            if(billCusFilter.match(task, filterPojo.getFilterrulejson(), ruleId)) {
                // 只要有一个单据类型的筛选条件符合就成功匹配
                result.setSuccess(true);
                break;
            }
        }
        // 为事后分析构造分析用结果
        buildDetailResult(result);
        return result;
    }

    @Override
    public DisRequestCtx getRequestCtx() {
        return ctx;
    }

    @Override
    public void setRequestCtx(DisRequestCtx ctx) {
        this.ctx = ctx;
    }

    /**
     * Replaces the bill entry on every call and sets the rule detail to unmatched only on failure,
     * leaving any earlier flag when successful.
     */
    private void buildDetailResult(MatchRuleResult result) {
        long ruleId = getRequestCtx().getCurrentRuleId();
        JSONObject r_detail = ResultBuildUtil.getOrDefault_r_detail(result.getDetail(), ruleId);
        JSONObject bill = new JSONObject();
        if(!result.isSuccess()) {
            r_detail.put("matched", false);
            bill.put("matched", false);
        } else {
            bill.put("matched", true);
        }
        r_detail.put("bill", bill);
    }
}
