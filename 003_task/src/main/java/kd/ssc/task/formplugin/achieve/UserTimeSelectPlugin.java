/*
 * A date-range dialog whose confirm button checks the chosen start and end days against the work
 * calendar and a maximum span. It then either returns to its parent page or recalculates user time
 * for each calendar day in the range. The span limit and the outcome depend on the custom
 * parameter parentPage: ssc_taskeffectquality allows up to 125 days and only returns "true" to the
 * parent. Any other caller allows 31 days and deletes and re-saves the user time of the range
 * before the dialog closes. When the form opens, the picker is also limited to dates up to today.
 */
package kd.ssc.task.formplugin.achieve;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.ssc.achieve.AchieveDateUtil;
import kd.ssc.task.formplugin.util.AchieveUtil;
import kd.ssc.task.formplugin.util.SscWorkCalendarUtil;

public class UserTimeSelectPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(UserTimeSelectPlugin.class);

    private static final String DATERANGEFIELD = "daterangefield";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering btnok is what makes click fire for that button; click ignores every other
        // key.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The cast assumes the control under this key is a DateRangeEdit.
        DateRangeEdit headFieldEdit = (DateRangeEdit)this.getView().getControl(DATERANGEFIELD);
        headFieldEdit.setMaxDate(new Date());//将日期区间组件最大可选日期改为今天
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        Control control = (Control)evt.getSource();
        String key = control.getKey();

        // Stays false when there are no custom params or parentPage differs, which selects the
        // 31-day limit and recalculation below.
        boolean result = false;
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(customParams!=null){
            String parentPage = (String)customParams.get("parentPage");
            if("ssc_taskeffectquality".equals(parentPage)){
                result = true;
            }
        }

        if("btnok".equals(key)){
            Date startday = (Date)model.getValue("startday");
            Date endday = (Date)model.getValue("endday");
            // A missing start or end day is ignored silently, and the dialog stays open.
            if(startday==null || endday==null)
                return;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdfShort = new SimpleDateFormat("yyyy-MM-dd");
            // The span is computed from the dates as entered; both limits below compare against
            // this value.
            long between = AchieveDateUtil.between(startday, endday);// 获得时间差天数

            //判断开始时间是否在统计的时间段内
            List<Date> dates = SscWorkCalendarUtil.findDates(startday, endday);
            // The calendar days are taken before endday is moved to the end of its day, so the
            // list comes from the original value.
            if(dates.isEmpty()) return;//开始日期到结束日期 时间差内一天都不在班次之内

            try {
                // Formatting the date only and reparsing it with 23:59:59 moves a time such as
                // 10:15 to the last second of the same day. On a parse failure endday keeps its
                // old value and the error is only logged.
                endday = sdf.parse(sdfShort.format(endday)+" 23:59:59");
            } catch (ParseException e) {
                log.error(e);
            }
            if(result){//申请处理质量  结束时间支持到现在
                // For example, a span of 126 is rejected with the four-month message, while 125
                // passes.
                if(between>125){
                    this.getView().showErrorNotification(ResManager.loadKDString("选择的日期范围不能超过4个月","UserTimeSelectPlugin_1","ssc-task-formplugin"));
                    return;
                }
                this.getView().returnDataToParent("true");
            }else{
                if(endday!=null){
                    // For example, a span of 32 is rejected, and 31 proceeds to recalculation.
                    if(between>31){
                        this.getView().showErrorNotification(ResManager.loadKDString("选择的日期范围不能超过31天","UserTimeSelectPlugin_0","ssc-task-formplugin"));
                        return;
                    }
                    // Old data for the dates is deleted before each day is saved again. An
                    // exception stops the loop at the failing day, is logged and shown to the
                    // user, and the form stays open.
                    try {
                        //删除区间时间
                        AchieveUtil.deleteDate(dates, null);
                        //重新计算区间时间工时
                        for (Date date : dates) {
                            AchieveUtil.saveUserTime(date, null);
                        }
                    } catch (Exception e) {
                        log.error("重算失败："+e);
                        this.getView().showErrorNotification(ResManager.loadKDString("重算失败，请重新选择日期范围重算","UserTimeSelectPlugin_2","ssc-task-formplugin"));
                        return;
                    }
                }
            }
            // Reached only after a successful return to the parent or a completed recalculation;
            // every rejection returns earlier and keeps the dialog open.
            this.getView().close();
        }
    }

}
