/*
 * Switches the list's filter container back to the older filter panel; preOpenForm only delegates
 * to the base class.
 */
package kd.ssc.task.formplugin.smartcs;

import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @Description: 知识学习-异常学习-应答、动电话问题，客服系统异常操作日志
 */
public class KnowledgeExcpListPlugin extends AbstractListPlugin {


	public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
		//不使用新版过滤面板
		args.setNewFilter(false);
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
	}
}
