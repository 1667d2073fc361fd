/*
 * Form plugin that implements the row-click listener interface but declares no members.
 */
package kd.ssc.task.formplugin;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TaskApprevalPlugin extends AbstractFormPlugin implements RowClickEventListener {

}
