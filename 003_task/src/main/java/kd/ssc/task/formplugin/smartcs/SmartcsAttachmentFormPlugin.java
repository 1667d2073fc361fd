/*
 * Loads one attachment into the form's attachment field using the attachId custom parameter
 * supplied when the form is opened. When new data is created, an empty id shows an error
 * notification and leaves the field unset. Any other id is logged, parsed as a long and set as a
 * one-element array. preOpenForm only delegates to the base class.
 */
package kd.ssc.task.formplugin.smartcs;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class SmartcsAttachmentFormPlugin extends  AbstractFormPlugin{
    private static final Log log = LogFactory.getLog(SmartcsAttachmentFormPlugin.class);

    private static final String URLSUFFIX = "/mobile.html?form=som_smartcs_attach_mb&attachId=";
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }
    // 校验参数是否合法
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String attachId = (String)showParam.getCustomParam("attachId" );
        // Null and empty both count as missing here.
        if ( StringUtils.isEmpty(attachId)){
            this.getView().showErrorNotification(ResManager.loadKDString("附件访问出错，附件id不能为空" ,"SmartcsAttachmentFormPlugin_0" ,"ssc-task-formplugin" ,new Object[0]));
        }else{
            log.info("attachId = " + attachId);
            // The id must be a decimal long; any other text makes parseLong throw
            // NumberFormatException.
            getModel().setValue("attachment", new Object[] { Long.parseLong(attachId) });
        }
    }
}
