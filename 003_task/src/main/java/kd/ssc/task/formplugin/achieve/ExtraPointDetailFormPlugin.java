/*
 * Restricts the bonus-point bill list to the records described by the form's custom parameters:
 * user, organisation, bill status and a date range. setFilter builds the filter each time the list
 * asks for one.
 */
package kd.ssc.task.formplugin.achieve;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

/**
 * 加分详情
 *
 */
public class ExtraPointDetailFormPlugin  extends AbstractFormPlugin implements SetFilterListener {

    @Override
    public void initialize() {
        super.initialize();
        // The listener makes the list call setFilter whenever it builds its query.
        BillList billList = this.getView().getControl("billlistap");
        billList.addSetFilterListener(this);
    }

    /**
     * 加分详情过滤
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Dates must come as "yyyy-MM-dd HH:mm:ss"; a missing or badly formatted value is ignored
        // and leaves the date null.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = simpleDateFormat.parse((String)customParams.get("periodstart"));
            endDate = simpleDateFormat.parse((String)customParams.get("periodend"));
        }catch (Exception e1){}
        //人员过滤
        QFilter userFilter = new QFilter("userid", "=", customParams.get("userid"));
        //组织过滤
        QFilter orgFilter = new QFilter("org", "=", customParams.get("org"));
        //有效日期-起始
        QFilter timeStartFilter = new QFilter("date", ">=", startDate);
        //有效日期-结束
        QFilter timeEndFilter = new QFilter("date", "<=", endDate);
        //单据状态
        QFilter statusFilter = new QFilter("billstatus", "=", customParams.get("billstatus"));

        // The user, organisation and status conditions always apply.
        userFilter.and(orgFilter).and(statusFilter);
        //日期解析失败时不按日期过滤
        if (startDate != null && endDate != null) {
            // The date range applies only when both dates parsed.
            userFilter.and(timeStartFilter).and(timeEndFilter);
        }
        e.addCustomQFilter(userFilter);
    }

}
