package kd.ssc.task.formplugin.config;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 图像配置编辑界面插件
 */
public class ImageConfigEditPlugin extends AbstractFormPlugin implements ClickListener {
    
    /**
     * 影像系统
     */
    public static final String imagesystem = "IMAGESYSTEM";
}
