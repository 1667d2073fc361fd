/*
 * Shows an attachment on a mobile form after checking access: the id comes from the "attachId"
 * custom parameter and is set on the "attachment" field only when the attachment table has a
 * matching row; otherwise a no-permission tip appears.
 */
package kd.ssc.task.formplugin.smartcs.mobile;

import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.util.StringUtils;

public class SmartcsAttachmentMobFormPlugin extends AbstractMobFormPlugin {
    private static final String QUERY_SQL =
            "select fpkid from t_tk_scs_attach where fbasedataid = ?";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //附件内容id，检测是否有当前内容的权限
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String attachIdStr = (String)showParam.getCustomParam("attachId");

        if (StringUtils.isNotEmpty(attachIdStr)){
            // Non-numeric text throws NumberFormatException, which is not caught here.
            long attachId = Long.parseLong(attachIdStr);
            //校验权限
            if (validate(attachId)){
                this.getModel().setValue("attachment", new Object[]{attachId});
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("您没有权限访问该附件。","SmartcsAttachmentMobFormPlugin_0",
                        "ssc-task-formplugin",new Object[0]));
            }
        }

    }

    private boolean validate(long attachId) {
        // Class toString yields "class kd.ssc...SmartcsAttachmentMobFormPlugin.validate()" as the
        // query key.
        String algoKey = SmartcsAttachmentMobFormPlugin.class + ".validate()";

        // Try-with-resources closes the DataSet whether or not the query succeeds.
        try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.of("ssc"), QUERY_SQL, new Object[]{attachId})) {
            // True when at least one row has fbasedataid equal to the id.
            return ds.hasNext();
        }

    }
}
