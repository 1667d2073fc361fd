/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.dto;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperationResult;

/** What an import permission check is about. */
public class ImportPermissionParam {
    private String bizAppId;
    private List<Long> mainOrgIds = new ArrayList<>();
    private String realEntityId;
    private String currentEntityId;
    private String operateName;
    private String permissionItemId;
    private OperationResult result;

    public String getBizAppId() {
        return bizAppId;
    }

    public List<Long> getMainOrgIds() {
        return mainOrgIds;
    }

    public String getRealEntityId() {
        return realEntityId;
    }

    public String getCurrentEntityId() {
        return currentEntityId;
    }

    public String getOperateName() {
        return operateName;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public OperationResult getResult() {
        return result;
    }

    public static class Buidler {
        private final ImportPermissionParam p = new ImportPermissionParam();

        public Buidler setBizAppId(String v) {
            p.bizAppId = v;
            return this;
        }

        public Buidler setMainOrgIds(List<Long> v) {
            p.mainOrgIds = v == null ? new ArrayList<Long>() : v;
            return this;
        }

        public Buidler setRealEntityId(String v) {
            p.realEntityId = v;
            return this;
        }

        public Buidler setCurrentEntityId(String v) {
            p.currentEntityId = v;
            return this;
        }

        public Buidler setOperateName(String v) {
            p.operateName = v;
            return this;
        }

        public Buidler setPermissionItemId(String v) {
            p.permissionItemId = v;
            return this;
        }

        public Buidler setResult(OperationResult v) {
            p.result = v;
            return this;
        }

        public ImportPermissionParam build() {
            return p;
        }
    }
}
