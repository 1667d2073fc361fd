/*
 * Form plugin that fills defaults for a new record and limits the shared service center lookup by
 * permission. When a record is created, afterCreateNewData picks a creating organization, copies
 * it into the "usessc" field and sets a fixed default role. registerListener hooks beforeF7Select
 * on "usessc", so each lookup on that field only lists organizations the current user holds the
 * permission for. After a successful save the form closes itself.
 */
package kd.ssc.task.formplugin.smartcs;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AreaFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit baseData = this.getControl("usessc");
        baseData.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // Stays 0 when createorg is empty and the parent form is not "dhc_knowledge_add"; that 0
        // is then written to "usessc".
        Long createOrgId = 0L;

        IDataModel model = this.getModel();

        Object createOrg = model.getValue("createorg");

        if (createOrg == null) {

            IFormView parentView = this.getView().getParentView();

            if (parentView != null) {

                String pageId = parentView.getFormShowParameter().getFormId();

                if ("dhc_knowledge_add".equals(pageId)) {
                    // The parent form must have put "sscId" into its page cache first; a null or
                    // non-numeric entry makes parseLong throw.
                    String sscId = parentView.getPageCache().get("sscId");
                    createOrgId = Long.parseLong(sscId);
                    model.setValue("createorg", createOrgId);
                }
            } else {

                // Only reached when the form has no parent view, so it falls back to the
                // organization of the current request.
                createOrgId = RequestContext.getOrCreate().getOrgId();
                model.setValue("createorg", createOrgId);

            }

        } else {

            createOrgId = ((DynamicObject) createOrg).getLong("id");

        }

        // The multi-value field takes an array, here holding just the creating organization.
        model.setValue("usessc", new Object[]{createOrgId});

        //设置默认角色
        Object defaultRole = getDefaultRole();
        model.setValue("roles", new Object[]{defaultRole});


    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Object source = e.getSource();
        if (source instanceof MulBasedataEdit) {
            BasedataEdit edit = (MulBasedataEdit) e.getSource();
            String fieldName = edit.getKey();
            if (StringUtils.equals("usessc", fieldName)) {
                addSscOrgPermFilter(e);
            }
        }
    }

    /**
     * 根据权限控制共享服务中心下拉框
     */
    private void addSscOrgPermFilter(BeforeF7SelectEvent e) {
        RequestContext requestContext = RequestContext.get();
        Long currentUserId = Long.valueOf(requestContext.getUserId());
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(currentUserId, "ssc", "som_knowledge_area", "47150e89000000ac");
        // The list is changed in place, so any filter added below applies to the lookup that is
        // about to open.
        List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
        boolean isAllPerssion = allPermOrgs.hasAllOrgPerm();
        // Users with all-organization permission get no filter; others see only organizations
        // whose id is in their permitted list.
        if (!isAllPerssion) {
            List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
            QFilter qFilter = new QFilter("id", "in", hasPermOrgs);
            qFilters.add(qFilter);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object operation = args.getSource();
        // Only a successful Save closes the form; failed saves and other operations leave it open.
        if (operation instanceof Save) {
            if (args.getOperationResult().isSuccess()) {
                this.getView().close();
            }
        }
    }

    /**
     * Returns a fixed role id, used by afterCreateNewData as the only entry in "roles".
     */
    private Object getDefaultRole() {

        return "1MDO9B9H4ED+";

    }
}
