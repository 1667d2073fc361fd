/*
 * Fills the entry grid of the circulation-record view from workflow operation logs when the form
 * is created. It reads the task id passed by the opener and loads that task's circulation entries
 * visible to the current user, in creation order. Each entry is copied into a grid row, with
 * readable defaults for a blank owner or opinion.
 */
package kd.ssc.task.formplugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.archive.ArchiveFormService;

/**
 * <p>
 * 查看传阅操作记录插件
 */
public class CirculationLogPlugin extends AbstractFormPlugin {
    private static final String WF_OPERATIONLOG = "wf_operationlog";
    private static final String SELECTPROPERTIES = "owner,createdate,opinion,assignee,nopinion";
    private static final String REMINDERENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long taskId=(Long) parameter.getCustomParam("taskid");
        ArchiveFormService.create().injectArchiveRouteInfo(this.getView());
        // 查询条件
        QFilter f1 = new QFilter("taskid", "=", taskId);
        // A record matches when the current user is the owner, the owner id is 0, or the assignee
        // id equals the current user id compared as a string.
        QFilter f2 = new QFilter("ownerid", "=", RequestContext.get().getCurrUserId()).or(new QFilter("ownerid", "=", 0L).or(new QFilter("assigneeid", "=", String.valueOf(RequestContext.get().getCurrUserId()))));
        QFilter f3 = new QFilter("type", "=", "circulation");

        // 根据条件查询出传阅记录
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(WF_OPERATIONLOG,
                SELECTPROPERTIES,new QFilter[]{f1,f2,f3}, "createdate asc");
        // With no matching records, no rows are created and the grid stays empty.
        if(dynamicObjects!=null && dynamicObjects.length > 0){
            // All rows are created up front, so grid row i holds record i, in ascending createdate
            // order.
            getModel().batchCreateNewEntryRow(REMINDERENTITY, dynamicObjects.length);
            for (int i = 0; i < dynamicObjects.length; i++) {
                String owner = dynamicObjects[i].getString("owner");
                Date createdate = dynamicObjects[i].getDate("createdate");
                String opinion = dynamicObjects[i].getString("opinion");
                String nOpinion= dynamicObjects[i].getString("nopinion");
                String assignee = dynamicObjects[i].getString("assignee");
                // A blank owner is shown as the localized system label.
                if(WfUtils.isEmpty(owner))
                    getModel().setValue("owner", ResManager.loadKDString("系统","CirculationLogPlugin_0","bos-wf-formplugin"), i);
                else
                    getModel().setValue("owner", owner, i);
                getModel().setValue("createdate", createdate, i);
                // The nopinion text is shown whenever it is non-empty; otherwise the plain opinion
                // is used.
                getModel().setValue("opinion", WfUtils.isEmpty(nOpinion) ? opinion : nOpinion, i);
                getModel().setValue("assignee", assignee, i);

            }
        }
    }
}
