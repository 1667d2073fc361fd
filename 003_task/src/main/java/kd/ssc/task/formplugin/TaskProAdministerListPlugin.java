/*
 * Checks the group license before the list opens, using the bill form id from the list show
 * parameter.
 */
package kd.ssc.task.formplugin;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.ssc.task.util.SscLicenseUtil;

/**
 * 进入列表页面前的许可校验
 */
public class TaskProAdministerListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 校验特性标识, 校验版本
        SscLicenseUtil.checkGroupLicense5_0(e, ((ListShowParameter) e.getFormShowParameter()).getBillFormId());
    }
}
