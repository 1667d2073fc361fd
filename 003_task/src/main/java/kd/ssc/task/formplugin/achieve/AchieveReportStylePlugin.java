/*
 * Styles the approval columns of numbered dynamic entry grids after data binding, with the grid
 * count read from the page cache. When the form carries a processDefinitionId, workflow page
 * settings are fetched first and applied to the poapproved and podescription columns: unlock and
 * enable, hide, show or make mandatory. A per-row pass then sets whether those two columns can be
 * edited. It also locks poactual on rows whose target type is "0". Because this pass runs after
 * the workflow settings, it decides the final enabled state of the two approval columns.
 */
package kd.ssc.task.formplugin.achieve;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.field.FieldEdit;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.bpmn.model.BillPageAttributeConfigModel;
import kd.bos.workflow.bpmn.model.BillPageAttributeConfigModelDetail;
import kd.bos.workflow.bpmn.model.BillPageAttributeConfigModelDetailFieldInfo;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * @Description 绩效提交单-样式设置
 */
public class AchieveReportStylePlugin extends AbstractBillPlugIn {

    private static final String DYNAMIC_ENTRY_COUNT_KEY="dynamicEntryCount";
    /**
     * Only these two base keys may be driven by the workflow configuration; the grid index suffix,
     * such as "_2", is appended when they are applied.
     */
    private static final List<String> NEED_CONFIG_BY_WF_FIELDS = new ArrayList<>(2);
    static {
        NEED_CONFIG_BY_WF_FIELDS.add("poapproved");
        NEED_CONFIG_BY_WF_FIELDS.add("podescription");
    }



    @Override
    public void afterBindData(EventObject e) {
        // With no cached count the method returns before touching any field; a non-numeric value
        // would make parseInt throw NumberFormatException.
        String dynamicEntryCount = (String)this.getPageCache().get(DYNAMIC_ENTRY_COUNT_KEY);
        if (StringUtils.isEmpty(dynamicEntryCount)) {
            return ;
        }
        int dynEntryCount = Integer.parseInt(dynamicEntryCount);
        // A non-null processDefinitionId is what marks the form as opened from the workflow, both
        // here and in the row loop below.
        Object processDefinitionId = getView().getFormShowParameter().getCustomParam("processDefinitionId");
        if (processDefinitionId != null) {
            setStyleByWfPageSetting(dynEntryCount);
        }
        boolean billInWorkflow = inWorkflow();
        // Grids are numbered from 1 to the count inclusive: a count of 3 visits entryentity_po_1
        // to entryentity_po_3, with columns such as poapproved_3.
        for(int i=1;i<dynEntryCount+1;i++){
            int entryRowCount = this.getModel().getEntryRowCount("entryentity_po_"+i);
            // 单据在流程中但当前不是从流程打开时,审批字段不可编辑,否则可以编辑
            for(int j=0;j<entryRowCount;j++){
                // Locking happens only when the bill is in a running process and the form was not
                // opened from the workflow. Every other case enables both columns on each row.
                if(billInWorkflow && processDefinitionId == null){
                    this.getView().setEnable(Boolean.FALSE, j, new String[]{"poapproved_"+i});
                    this.getView().setEnable(Boolean.FALSE, j, new String[]{"podescription_"+i});

                }else {
                    this.getView().setEnable(Boolean.TRUE, j, new String[]{"poapproved_"+i});
                    this.getView().setEnable(Boolean.TRUE, j, new String[]{"podescription_"+i});
                }
                // The row's referenced achievement target supplies the target type.
                DynamicObject achieveTarget = (DynamicObject)this.getModel().getValue("poachieveid_"+i,j);
                if("0".equals(achieveTarget.getString("targettype"))) {
                    // 目标类型为0时实际完成值不可编辑
                    this.getView().setEnable(Boolean.FALSE, j, new String[]{"poactual_"+i});
                }
            }
        }
    }

    /**
     * Returns false for any status other than "B" without calling the workflow service; otherwise
     * the bill id is checked for a running process.
     */
    private Boolean inWorkflow() {
        String status = (String) this.getModel().getValue("status");
        boolean inSubmitStatus = "B".equals(status);
        if (!inSubmitStatus) {
            return false;
        }
        return WorkflowServiceHelper.inProcess(String.valueOf(this.getModel().getValue("id")));
    }

    /**
     * For each configuration category, keeps only field numbers that name one of the two allowed
     * base keys under entryentity_po. It then applies that category to the matching column of
     * every numbered grid.
     */
    private void setStyleByWfPageSetting(int dynamicEntryCount) {
        Map<String, String> wfPageSetting = this.wfPageSetting();
        if (!wfPageSetting.isEmpty()) {
            for(Map.Entry<String, String> entry :wfPageSetting.entrySet()){
                String key = entry.getKey();
                // The value is a comma-separated list, e.g. "entryentity_po.poapproved,billno"
                // yields only poapproved after the filtering below.
                String[] fieldNumbers = entry.getValue().split(",");
                List<String> needAdjustKey = new ArrayList<>(fieldNumbers.length);
                for(String field : fieldNumbers) {
                    if (field.contains("entryentity_po.")){
                        // Stripping the prefix leaves the base key, which is then matched against
                        // the allowed list.
                        String detailKey = field.replace("entryentity_po.", "");
                        if (NEED_CONFIG_BY_WF_FIELDS.contains(detailKey)) {
                            needAdjustKey.add(detailKey);
                        }
                    }

                }
                if (needAdjustKey.size() > 0) {
                    for(int i=1;i<dynamicEntryCount+1;i++) {
                        int entryRow = this.getModel().getEntryRowCount("entryentity_po_"+i);
                        for(String adjustkey: needAdjustKey) {
                            String realKey = adjustkey+"_"+i;
                            if("modify".equals(key)){
                                // Making a column editable takes two steps: a client-side column
                                // property change on the grid, then enabling each existing row.
                                this.unlockField(realKey,i);
                                for(int j=0;j<entryRow;j++){
                                    this.getView().setEnable(Boolean.TRUE, j, new String[]{realKey});
                                }
                            }else if("hide".equals(key)){
                                this.getView().setVisible(Boolean.FALSE,new String[]{realKey});
                            }else if("display".equals(key)){
                                this.getView().setVisible(Boolean.TRUE, new String[]{realKey});
                            }else if ("mustInput".equals(key)){
                                // The control is cast to FieldEdit before it is made mandatory.
                                FieldEdit fieldEdit = (FieldEdit) this.getControl(realKey);
                                fieldEdit.setMustInput(Boolean.TRUE);
                            }
                        }

                    }
                }

            }
        }

    }

    /**
     * 获取流程中配置的单据界面字段显示样式
     */
    private Map<String, String> wfPageSetting() {
        // Maps the keys modify, hide, display and mustInput to comma-separated field numbers; a
        // category that is absent or has empty field numbers gets no entry, so the map can be
        // empty.
        Map<String, String> fieldControl = new HashMap<>();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 流程中展示,获取配置
        //获取流程引擎服务;
        WorkflowService wfService = ServiceFactory.getService(WorkflowService.class);
        // Every lookup argument comes from the form's custom parameters, cast to String, Long or
        // Boolean as the repository call expects.
        Object attributeConfigsObj = wfService.getRepositoryService().getPageAttrCfg((String) formShowParameter.getCustomParam("businessKey"), (Long) formShowParameter.getCustomParam("processDefinitionId"), (Long) formShowParameter.getCustomParam("processInstanceId"), (String) formShowParameter.getCustomParam("taskDefinitionKey"), (String) formShowParameter.getCustomParam("formkey"), (Boolean) formShowParameter.getCustomParam("pcShow"));
        if (attributeConfigsObj != null) {
            if (attributeConfigsObj instanceof BillPageAttributeConfigModel) {
                BillPageAttributeConfigModel attributeConfigsModel = (BillPageAttributeConfigModel)attributeConfigsObj;
                BillPageAttributeConfigModelDetail configModelDetail = attributeConfigsModel.getField();
                if (configModelDetail != null) {
                    // 可修改
                    BillPageAttributeConfigModelDetailFieldInfo modify = configModelDetail.getModify();
                    if (modify != null && StringUtils.isNotEmpty(modify.getFieldnumber())) {
                        fieldControl.put("modify", modify.getFieldnumber());
                    }

                    // 可隐藏
                    BillPageAttributeConfigModelDetailFieldInfo hide = configModelDetail.getHide();
                    if (hide != null && StringUtils.isNotEmpty(hide.getFieldnumber())) {
                        fieldControl.put("hide", hide.getFieldnumber());
                    }

                    // 可展示
                    BillPageAttributeConfigModelDetailFieldInfo display = configModelDetail.getDisplay();
                    if (display != null && StringUtils.isNotEmpty(display.getFieldnumber())) {
                        fieldControl.put("display", display.getFieldnumber());
                    }

                    // 可必填
                    BillPageAttributeConfigModelDetailFieldInfo mustInput = configModelDetail.getMustinput();
                    if (mustInput != null && StringUtils.isNotEmpty(mustInput.getFieldnumber())) {
                        fieldControl.put("mustInput", mustInput.getFieldnumber());
                    }
                }
            } else {
                // A result that is not a BillPageAttributeConfigModel yields the empty map, so no
                // workflow styling is applied.
                return fieldControl;
            }

        }
        return fieldControl;
    }

    private void unlockField(String fieldNumber, int entryIndex) {
        IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
        // Sets property "l" of the named column to 0 on the grid entryentity_po_<entryIndex>
        // through the client view proxy.
        service.invokeControlMethod("entryentity_po_"+entryIndex, "setColProp", new Object[]{fieldNumber, "l", 0});
    }
}
