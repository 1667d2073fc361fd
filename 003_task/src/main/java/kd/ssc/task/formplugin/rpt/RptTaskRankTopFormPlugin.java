/*
 * Fills a top-three ranking form from the "userrank" custom parameter passed when the form is
 * opened, showing one panel per entry given.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class RptTaskRankTopFormPlugin extends AbstractFormPlugin implements ClickListener {

	@Override
	public void afterCreateNewData(EventObject e) {
		// Entries go to first, second and third in list order, and entries after the third are
		// ignored. Each panel without an entry is hidden, so an empty list hides all three, while
		// a null list leaves the form untouched.
		List userranks = (List)this.getView().getFormShowParameter().getCustomParams().get("userrank");
		if(userranks==null) return;
		if(userranks.size() >2) {
			this.getModel().setValue("first", userranks.get(0));
			this.getModel().setValue("second", userranks.get(1));
			this.getModel().setValue("third", userranks.get(2));
		}else if(userranks.size() >1) {
			this.getModel().setValue("first", userranks.get(0));
			this.getModel().setValue("second", userranks.get(1));
			this.getView().setVisible(false, "flexpanelthird");
		}
		else if(userranks.size() >0) {
			this.getModel().setValue("first", userranks.get(0));
			this.getView().setVisible(false, "flexpanelsecond");
			this.getView().setVisible(false, "flexpanelthird");
		}else {
			this.getView().setVisible(false, "flexpanelfirst");
			this.getView().setVisible(false, "flexpanelsecond");
			this.getView().setVisible(false, "flexpanelthird");	
		}
	}

}
