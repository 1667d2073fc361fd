/*
 * Opens the credit board in a new browser page with a freshly generated page id, and shows it
 * through an embedded frame whose source is a relative page path. A lang query parameter is added
 * to that path for any language other than zh_CN.
 */
package kd.ssc.task.formplugin.board;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.ssc.task.util.UUIDUtil;

public class CreditBoardShowFormPlugin extends AbstractFormPlugin {


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter showParameter = e.getFormShowParameter().getShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.NewBrowserPage);
        //生成并设置uuid
        showParameter.setPageId(UUIDUtil.generateUuid());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String url = getPageUrl();
        IFrame frame = getControl("iframeap");
        frame.setSrc(url);
    }

    private String getPageUrl(){
        String url = "kingdee\\fi\\ssc\\credit_index\\default.html";
        // For example, with language en_US the frame source ends with "?lang=en_US", and with
        // zh_CN no parameter is added.
        if (!"zh_CN".equals(ResManager.getLanguage())) {
            url += "?lang=" + ResManager.getLanguage();
        }
        return url;
    }
}
