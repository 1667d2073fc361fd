/*
 * String keys for home-page indicators and charts: counts for today and the current month, pending
 * states, ranges of elapsed days and of overdue days, after-sales operating states, rankings and
 * quality-check states. Each value is the lower-case form of its constant name, so the keys stay
 * unique across groups; for example, the overdue ranges add the suffix _ood to the elapsed-day
 * names.
 */
package kd.ssc.task.common;

/**
 * The class holds only constants, so adding a key needs nothing else here, but any new value must
 * not clash with an existing one, since the groups share one namespace.
 */
public class TaskIndexDataEnum {
    /**
     * 今日指标项key
     */
    // 今日分配量
    public static final String TODAY_DISTRIBUTED = "today_distributed";

    // 今日收单完成量
    public static final String TODAY_RECEIVECOMPLETE = "today_receivecomplete";

    // 今日完成量
    public static final String TODAY_COMPLETE = "today_complete";

    // 本月分配量
    public static final String CURMONTH_DISTRIBUTED = "curmonth_distributed";

    // 本月收单完成量
    public static final String CURMONTH_RECEIVECOMPLETE = "curmonth_receivecomplete";

    // 本月完成量
    public static final String CURMONTH_COMPLETE = "curmonth_complete";

    /**
     * 其他指标项key
     */
    // 待完工
    public static final String PROCESSING = "processing";

    // 已超时
    public static final String EXPIRE = "expire";

    // 待分配
    public static final String TOBEASSIGNED = "tobeassigned";

    // 待上传影像
    public static final String TOUPLOADIMAGE = "touploadimage";

    /**
     * 财务共享服务平台首页图表key
     */
    // 3天
    public static final String CHART_THREEDAYS = "chart_threedays";
    // 7天
    public static final String CHART_SEVENDAYS = "chart_sevendays";
    // 10天
    public static final String CHART_TENTHDAYS = "chart_tenthdays";
    // 15天
    public static final String CHART_FIFTHDAYS = "chart_fifthdays";
    // 20天
    public static final String CHART_TWENTYDAYS = "chart_twentydays";
    // 30天
    public static final String CHART_MONTHDAYS = "chart_monthdays";
    // 大于一个月
    public static final String CHART_MONTHDAYSUP = "chart_monthdaysup";

    /**
     * 逾期任务超时天数图表
     */
    // 1-3天（含）
    public static final String CHART_THREEDAYS_OOD = "chart_threedays_ood";
    // 3-7天（含）
    public static final String CHART_SEVENDAYS_OOD = "chart_sevendays_ood";
    // 7-10天（含）
    public static final String CHART_TENTHDAYS_OOD = "chart_tenthdays_ood";
    // 10-15天（含）
    public static final String CHART_FIFTHDAYS_OOD = "chart_fifthdays_ood";
    // 15-20天（含）
    public static final String CHART_TWENTYDAYS_OOD = "chart_twentydays_ood";
    // 20-30天（含）
    public static final String CHART_MONTHDAYS_OOD = "chart_monthdays_ood";
    // 大于一个月
    public static final String CHART_MONTHDAYSUP_OOD = "chart_monthdaysup_ood";

    /**
     * 售后首页运营状态key
     * */
    // 我的在办
    public static final String SALE_MYPROCESS = "sale_myprocess";
    // 运行正常
    public static final String SALE_NORMAL = "sale_normal";
    // 已暂停
    public static final String SALE_PAUSE = "sale_pause";
    // 重办中
    public static final String SALE_RESCAN = "sale_rescan";
    // 超时
    public static final String SALE_EXPIRESTATE = "sale_expirestate";
    // 已完成
    public static final String SALE_COMPLET = "sale_complet";

    /**
     * 售后首页排名key
     * */
    public static final String SALE_RANKING = "sale_ranking";

    /**
     * 售后首页质检排名
     * */
    public static final String SALE_RANKING_QUALITY = "sale_ranking_quality";

    /**
     * 售后首页质检状态
     * */
    public static final String SALE_QUAMYPROCESS = "sale_quamyprocess";
    /**
     * These six quality-check keys belong to the after-sales quality-check status group, together
     * with SALE_QUAMYPROCESS above.
     */
    public static final String SALE_PENDINGHANDLE = "sale_pendinghandle";
    public static final String SALE_PENDINGREFORM = "sale_pendingreform";
    public static final String SALE_PENDINGRECHECK = "sale_pendingrecheck";
    public static final String SALE_OVERDUEQUALITY = "sale_overduequality";
    public static final String SALE_COMPLETEDQUALITY = "sale_completedquality";
    /**
     * SALE_PENDING keeps the same sale_ prefix as the rest of this group.
     */
    public static final String SALE_PENDING = "sale_pending";


}
