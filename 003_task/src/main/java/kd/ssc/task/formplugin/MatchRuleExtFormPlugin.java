/*
 * Locks fields of a plugin definition form after data binding. A new record locks only preplugin.
 * An existing record with preplugin set locks all seven listed fields. Other existing records keep
 * name, attribute, pluginpath and mark editable.
 */
package kd.ssc.task.formplugin;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MatchRuleExtFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		OperationStatus status = formShowParameter.getStatus();
			if(OperationStatus.ADDNEW.equals(status)) {
				this.getView().setEnable(false, "preplugin");
			}else {
				Boolean prePlugin = (Boolean)this.getModel().getValue("preplugin");
				if(prePlugin) {
					this.getView().setEnable(false, "number","name","plugintype","preplugin","attribute","pluginpath","mark");
				}else {
					this.getView().setEnable(false, "number","plugintype","preplugin");
				}
			}			
		}
}
