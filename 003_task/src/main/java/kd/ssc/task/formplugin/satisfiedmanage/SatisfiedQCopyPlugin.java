/*
 * Dialog that copies a satisfaction survey both on the remote survey service and as a local
 * task_satisfiedquestion record. The caller passes the source's title and questionId as custom
 * parameters. afterCreateNewData proposes a title, and the OK button does the rest in order: load
 * the source row, ask the service to copy it, and map the response data into ProjectInfoDTO. It
 * then builds and saves a new local record that is not yet launched and returns "success" to the
 * parent. A failed remote copy shows an error and leaves the dialog open. A failure after the copy
 * returns "fail" and closes it.
 */
package kd.ssc.task.formplugin.satisfiedmanage;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.EnableStatusEnum;

/**
 * Description: 复制问卷
 */
public class SatisfiedQCopyPlugin  extends AbstractFormPlugin {
    /**
     * Logs the raw service response and any exceptions when copying or saving fails.
     */
    private static final Log log = LogFactory.getLog(SatisfiedQCopyPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, so click handles no other control.
        this.addClickListeners(new String[] {"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The source question's title, as passed by the opening form.
        String title = (String)showParameter.getCustomParam("title");
        // The localized pattern wraps the old title, for example "Q1" becomes "Q1-副本"; a missing
        // parameter yields "null-副本".
        this.getModel().setValue("title", String.format(ResManager.loadKDString("%s-副本","SatisfiedQuestionListPlugin_16","ssc-task-formplugin"),title));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();
        if ("btnok".equals(key)) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            // The cast expects the parameter to be a Long; any other type throws
            // ClassCastException.
            Long questionId = (Long)showParameter.getCustomParam("questionId");
            String newTitle = getModel().getValue("title")+"";
            if(StringUtils.isNotEmpty(newTitle)){
                // Reads the fields the copy needs: the remote question id, the owning org and the
                // third-party org id.
                DynamicObject question = QueryServiceHelper.queryOne("task_satisfiedquestion","id,name,createorg,bestcemqid,thirdorgid",new QFilter[]{new QFilter("id","=",questionId)});
                String bestCemQId =   question.getString("bestcemqid");
                Long sscId =  question.getLong("createorg");
                String thirdOrgId = question.getString("thirdorgid");
                JSONObject copyResult =null;
                try{
                    // The remote copy runs before anything is saved locally, so the new title goes
                    // to the service first.
                    String result =SatisfiedRequestUtil.copySatisfiedQ(sscId,bestCemQId,newTitle);
                    copyResult = JSONObject.parseObject(result);
                    // Only a code of "0" counts as success; a null parse or any other code takes
                    // the error path.
                    if(copyResult!=null && "0".equals(copyResult.getString("code"))){
                        //复制成功，后续保存到列表
                    }else{
                        // The full response is logged so the service's error code can be read
                        // later.
                        log.info("满意度管理-问卷复制1：失败"+result);
                        getView().showErrorNotification(ResManager.loadKDString("复制项目失败，请重试","SatisfiedQuestionListPlugin_18","ssc-task-formplugin"));
                        return;
                    }
                }catch (Exception ex){
                    log.error("满意度管理-问卷复制2：失败",ex);
                    getView().showErrorNotification(ResManager.loadKDString("复制项目失败，请重试","SatisfiedQuestionListPlugin_18","ssc-task-formplugin"));
                    return;
                }
                try{
                    //创建自己的问卷，关联第三方问卷id
                    ProjectInfoDTO infoDTO =copyResult.getJSONObject("data").toJavaObject(ProjectInfoDTO.class);
                    //创建自己的任务
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("task_satisfiedquestion");
                    // The new number comes from the code rule for task_satisfiedquestion, keyed by
                    // the source's org id as a string.
                    dynamicObject.set("number", CodeRuleServiceHelper.getNumber("task_satisfiedquestion",dynamicObject,sscId+""));
                    // New copies start as prelaunch, whose value is "4".
                    dynamicObject.set("questionstatus", SatisfiedQStatusEnum.prelaunch.getValue());
                    dynamicObject.set("enable", EnableStatusEnum.Enable.getValue());
                    dynamicObject.set("status", "C");
                    // The returned object is the one saved, so the fields set by createProject are
                    // persisted along with those set above.
                    dynamicObject = SatisfiedRequestUtil.createProject(dynamicObject,infoDTO,sscId,thirdOrgId);
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    //复制成功后返回成功
                    getView().returnDataToParent("success");
                    getView().close();
                }catch (Exception ex){
                    log.error("满意度管理-问卷复制：复制成功，保存失败",ex);
                    // The remote copy already exists at this point, yet no local record was saved;
                    // the parent gets "fail" and the dialog closes instead of offering a retry.
                    getView().returnDataToParent("fail");
                    getView().close();
                }
            }else{
                // An empty title stops the copy before any query or remote call.
                getView().showErrorNotification(ResManager.loadKDString("请填写项目名称","SatisfiedQuestionListPlugin_17", "ssc-task-formplugin"));
            }
        }
    }


}
