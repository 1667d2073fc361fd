/*
 * Controls the work bill form's toolbars, its displayed status and its link to the bill's source.
 * After data binding, a preview flag in the show parameters swaps tbmain for tbmain1, and bills in
 * status D or F are displayed as audited. Clicking viewsource on tbmain reads the link
 * configuration and builds positional parameters from the bill's fields. It then runs that
 * configured service flow through the isc business service and opens the URL found under
 * output.url in the result.
 */
package kd.ssc.task.formplugin.workbill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 共享工单
 *
 */
public class WorkBillTemplateFormPlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener  {

    private static final String VIEW_SOURCE = "viewsource";

    private static final String IS_PREVIEW = "isPreview";
    private static final Log log= LogFactory.getLog(WorkBillTemplateFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[] { "tbmain" });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        // isPreview is an optional Boolean custom parameter. When it is absent or false, only
        // tbmain1 is hidden and tbmain keeps its default visibility.
        Object isPreview = showParam.getCustomParam(IS_PREVIEW);
        if(Objects.nonNull(isPreview) && (boolean)isPreview){
            this.getView().setVisible(Boolean.FALSE,new String[] { "tbmain" });
            this.getView().setVisible(Boolean.TRUE,new String[] { "tbmain1" });
        }else{
            this.getView().setVisible(Boolean.FALSE,new String[] { "tbmain1" });
        }
        setBillStatus();
    }

    private void setBillStatus() {
        String status  = (String) this.getModel().getValue("billstatus");
        // Example: billstatus D shows the bill as audited. Any other status, including null,
        // leaves the view's status as it was opened.
        if("D".equals(status) || "F".equals(status)){
            BillView billView = (BillView)this.getView();
            // 以审核状态显示单据
            billView.setBillStatus(BillOperationStatus.AUDIT);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if(VIEW_SOURCE.equals(evt.getItemKey())){
            viewSource();
        }
    }

    private void viewSource() {
        // The steps run in order and stop at the first failure. An empty link configuration or a
        // failed service call throws, while an unusable URL only shows a tip.
        String linkconfig = getLinkConfig();
        List<Object> params = buildParams();
        Object url = getUrl(linkconfig, params);
        openUrl(url);
    }

    private String getLinkConfig() {
        String linkconfig = (String) this.getModel().getValue("linkconfig");
        if(StringUtils.isEmpty(linkconfig)){
            throw new KDBizException(ResManager.loadKDString("未设置服务流程。", "WorkBillTemplateFormPlugin_0", "ssc-task-formplugin", new Object[0]));
        }
        return linkconfig;
    }

    private Object getUrl(String linkconfig, List<Object> params) {
        Map<String, Object> result;
        try {
            // Calls execute on IscFlowService of the isc app with the link configuration and the
            // parameter list. Any exception is logged and rethrown as a business exception whose
            // message includes the cause.
            result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc","iscb","IscFlowService","execute",new Object[] {linkconfig,params});

        } catch (Exception e) {
            log.error("dispatch isc error:" + e.getMessage(), e);
            throw new KDBizException(String.format(ResManager.loadKDString("服务流程调用异常：%s。", "WorkBillTemplateFormPlugin_3", "ssc-task-formplugin", new Object[0]), e));
        }
        // The URL is read from the output map inside the result and returned as an Object, so
        // openUrl can check its type.
        return ((Map)result.get("output")).get("url");
    }

    private void openUrl(Object url) {
        if(Objects.isNull(url)){
            this.getView().showTipNotification(
                    ResManager.loadKDString("服务流程返回的url不能为空。", "WorkBillTemplateFormPlugin_1", "ssc-task-formplugin", new Object[0]));
            return;
        }
        // A value that is not a string is reported with its text in the tip instead of being
        // opened.
        if (!(url instanceof String)){
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("服务流程返回的url不是字符串类型,url:%s。", "WorkBillTemplateFormPlugin_2", "ssc-task-formplugin", new Object[0]),url));
            return;
        }
        this.getView().openUrl((String) url);
    }

    /**
     * The list is positional: bill number, source bill id, source bill type, then the extparam_tag
     * value. Each is read as a string and may be null.
     */
    private List<Object> buildParams() {
        String billNo = (String) this.getModel().getValue("billno");
        String sourcebillid = (String)  this.getModel().getValue("sourcebillid");
        String extparam = (String)  this.getModel().getValue("extparam_tag");
        String sourcebilltype = (String) this.getModel().getValue("sourcebilltype");
        List<Object> paramList = new ArrayList<>();
        paramList.add(billNo);
        paramList.add(sourcebillid);
        paramList.add(sourcebilltype);
        paramList.add(extparam);
        return paramList;
    }

}
