/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.ext.fircm.dto;

import java.util.ArrayList;
import java.util.List;

public class ApproveTaskResult {
    private List<Long> subScoreRuleIds = new ArrayList<>();
    private String auditType;
    private String description;

    public ApproveTaskResult() {
    }

    public ApproveTaskResult(List<Long> subScoreRuleIds, String auditType, String description) {
        this.subScoreRuleIds = subScoreRuleIds;
        this.auditType = auditType;
        this.description = description;
    }

    public List<Long> getSubScoreRuleIds() { return subScoreRuleIds; }
    public void setSubScoreRuleIds(List<Long> subScoreRuleIds) { this.subScoreRuleIds = subScoreRuleIds; }
    public String getAuditType() { return auditType; }
    public void setAuditType(String auditType) { this.auditType = auditType; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
