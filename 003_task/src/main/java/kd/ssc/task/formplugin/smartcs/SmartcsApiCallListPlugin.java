/*
 * Switches this call-chain log list to the older filter panel; preOpenForm only delegates to the
 * base class.
 */
package kd.ssc.task.formplugin.smartcs;

import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 调用链日志
 */
public class SmartcsApiCallListPlugin extends AbstractListPlugin {


	public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
		//不使用新版过滤面板
		args.setNewFilter(false);
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
	}

}
