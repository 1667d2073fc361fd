package kd.ssc.task.formplugin;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 影像单据映射
 */
public class ImageBilliMageMapListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {

}
