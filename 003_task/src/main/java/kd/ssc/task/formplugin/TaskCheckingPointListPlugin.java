/*
 * List plugin for the checking point list. It keeps the old-style filter panel. Before the list
 * form opens, it runs a group license check against the business object the list shows, passing
 * the open event along.
 */
package kd.ssc.task.formplugin;

import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.ssc.task.util.SscLicenseUtil;

/**
 * 检查点清单列表插件<br>
 */
public class TaskCheckingPointListPlugin extends AbstractListPlugin {

    /**
     * 不使用新版过滤面板
     * @param args
     */
	@Override
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        args.setNewFilter(false);
    }

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		//校验许可，参数2：业务对象标识
		SscLicenseUtil.checkGroupLicense5_0(e,((ListShowParameter) e.getFormShowParameter()).getBillFormId());
	}
}
