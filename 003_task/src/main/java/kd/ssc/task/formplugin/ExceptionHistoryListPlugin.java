/*
 * Narrows the exception history list to the "billid" and "exceptiontype" custom parameters the
 * caller passes. Each parameter adds an equality filter only when it is present, and both are
 * combined when both are given.
 */
package kd.ssc.task.formplugin;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * description: 异常历史列表插件
 */
public class ExceptionHistoryListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object billId = showParameter.getCustomParams().get("billid");
        if (billId != null) {
            QFilter qFilter = new QFilter("billid", "=", billId);
            e.getQFilters().add(qFilter);
        }
        String exceptionType = (String) showParameter.getCustomParams().get("exceptiontype");
        // A blank type adds no filter, so every exception type is listed.
        if (StringUtils.isNotBlank(exceptionType)) {
            QFilter qFilter = new QFilter("exceptiontype", "=", exceptionType);
            e.getQFilters().add(qFilter);
        }
    }
}
