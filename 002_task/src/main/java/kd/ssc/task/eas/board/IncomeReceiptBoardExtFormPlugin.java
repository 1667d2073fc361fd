/*
 * Loads a fixed static HTML page with a route fragment into the form's iframeap frame during
 * initialization, after the base initialization.
 */
package kd.ssc.task.eas.board;

import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;

public class IncomeReceiptBoardExtFormPlugin extends AbstractFormPlugin {
	
	//进项发票首页
	private static final String URL_INCOMERECEIPT = "kingdee\\fi\\ssc\\ext\\incomereceipt\\index.html#/moneyin";

	@Override
	public void initialize() {
		super.initialize();
		showForm();
	}

	private void showForm() {
		IFrame frame = this.getControl("iframeap");
		frame.setSrc(URL_INCOMERECEIPT);
	}
}
