/*
 * Loads a fixed static HTML page into the form's iframeap frame during initialization, after the
 * base class initializes.
 */
package kd.ssc.task.eas.board;

import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ExpenseBoardExtFormPlugin extends AbstractFormPlugin {

	// 业务进度首页
	private static final String URL_INCOMERECEIPT = "kingdee\\fi\\ssc\\ext\\expense\\index.html";

	@Override
	public void initialize() {
		super.initialize();
		showForm();
	}

	private void showForm() {
		IFrame frame = (IFrame) getControl("iframeap");
		frame.setSrc(ExpenseBoardExtFormPlugin.URL_INCOMERECEIPT);
	}

}
