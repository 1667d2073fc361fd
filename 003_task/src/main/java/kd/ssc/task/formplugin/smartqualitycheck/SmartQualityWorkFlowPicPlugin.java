/*
 * Chooses the flow-chart picture by session language. After data binding, any language other than
 * Simplified Chinese switches the imageap control to the English image, and Simplified Chinese
 * keeps the form's own image.
 */
package kd.ssc.task.formplugin.smartqualitycheck;

import java.util.EventObject;

import kd.bos.form.control.Image;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;

/**
 * @Description 智能质检流程图
 */
public class SmartQualityWorkFlowPicPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean isChinese = isChinese();
        if(isChinese){
            return ;
        }else{
            Image imageap = this.getControl("imageap");
            imageap.setUrl("/kingdee/fi/images/pc/other/cwy_znzjlct_en_1280_599.png");
        }
    }

    /**
     * 判断是否为中文
     * @return
     */
    private boolean isChinese(){
        Lang lang = Lang.get();
        // zh_TW is not zh_CN, so it also gets the English image.
        if(Lang.zh_CN == lang){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
