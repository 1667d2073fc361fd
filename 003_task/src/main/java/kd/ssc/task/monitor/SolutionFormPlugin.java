/*
 * Edits a solution record and keeps its rich text and its link to a scenario definition in step.
 * When data is bound, it sets the create org for new records and shows the hyperlink panel only
 * for preset scenarios that have a URL. It also loads the stored solution_tag text into the rich
 * text editor. Before a save, it copies the editor text back into solution_tag. After a successful
 * save, it links the saved id to the scenario definition passed as defId, but only if that
 * definition has no solution yet. The caller passes isPreset, createOrg and defId as custom
 * parameters.
 */
package kd.ssc.task.monitor;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * @Classname SolutionFormPlugin
 * @Description 解决方案插件
 */
public class SolutionFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        IFormView formView = this.getView();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        // isPreset must be passed as a Boolean custom parameter, because unboxing a missing value
        // throws NullPointerException.
        boolean isPreset = (boolean) formShowParameter.getCustomParam("isPreset");
        OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            // createOrg is read only for new records and must be a numeric string, e.g. "100"
            // becomes 100L.
            Long createOrg = Long.valueOf((String) formShowParameter.getCustomParam("createOrg"));
            model.setValue("createorg", createOrg);
        }
        initHyperlinkAp(model, formView, isPreset);
        //将解决方案文本设置到富文本控件
        String solutionText = (String) model.getValue("solution_tag");
        RichTextEditor richTextEditor = this.getControl("richtexteditorap");
        richTextEditor.setText(solutionText);
    }

    /**
     * @param model
     * @param formView
     * @param isPreset 只有预置场景，才会存在超链接
     */
    private void initHyperlinkAp(IDataModel model, IFormView formView, boolean isPreset) {

        // The panel is hidden first, so it stays hidden for non-preset scenarios and for preset
        // ones whose URL is empty.
        formView.setVisible(Boolean.FALSE, "flexpanelap");

        if (isPreset) {

            String hyperlinkUrl = (String) model.getValue("hyperlinkurl");
            if (StringUtils.isNotEmpty(hyperlinkUrl)) {

                formView.setVisible(Boolean.TRUE, "flexpanelap");
                Hyperlink hyperLinkAp = formView.getControl("hyperlinkap");
                hyperLinkAp.setUrl(hyperlinkUrl);
                // The label is set through control metadata to the URL itself, so the shown text
                // and the link target are the same.
                Map<String, Object> map1 = new HashMap<>(1);
                map1.put("text", new LocaleString(hyperlinkUrl));
                formView.updateControlMetadata("hyperlinkap", map1);
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("save".equals(operateKey)) {

            // The editor content is not bound to the model, so without this copy the save would
            // persist the old solution_tag value.
            RichTextEditor richTextEditor = this.getControl("richtexteditorap");
            String text = richTextEditor.getText();
            this.getModel().setValue("solution_tag", text);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            // Only the first successful id is used, which matches a save of the single record this
            // form edits.
            List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
            if (CollectionUtils.isNotEmpty(successPkIds)) {
                Long pkId = (Long) successPkIds.get(0);
                saveSolutionId(pkId);
            }
        }
    }


    private void saveSolutionId(Long pkId) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A defId of "0" means there is no scenario definition to link, so nothing is loaded or
        // saved.
        Long defId = Long.valueOf((String) formShowParameter.getCustomParam("defId"));
        if (defId == 0) {
            return;
        }
        QFilter filter1 = new QFilter("id", "=", defId);
        QFilter[] qFilters = {filter1};
        DynamicObject scenarioDefDo = BusinessDataServiceHelper.loadSingle("ssc_scenario_def", "id,createorg,preset,solution", qFilters);
        Long solutionId = scenarioDefDo.getLong("solution.id");
        // An existing link is kept: a new solution id is written only when solution.id is 0,
        // meaning none is linked.
        if (solutionId == 0) {
            scenarioDefDo.set("solution", pkId);
            SaveServiceHelper.save(new DynamicObject[]{scenarioDefDo});
        }
    }
}
