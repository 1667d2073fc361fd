/*
 * Holds string keys shared across the indicator form plugins: column descriptor keys, sub-view
 * entry and metadata identifiers, a flex panel key, and page and parameter names.
 */
package kd.ssc.task.formplugin.indicators;

/**
 * 指标相关的共用常量
 */
public class IndicatorConstant {

    public static final String COLUMN_NAME = "columnName";
    public static final String COLUMN_ID = "columnId";
    public static final String COLUMN_NUMBER = "columnNumber";
    public static final String COLUMN_TYPE = "columnType";
    /**
     * 明细信息子分录标识
     */
    public static final String SUB_VIEW_ENTRYENTITY = "entryentity";
    /**
     * 监控指标设置对象标识
     */
    public static final String SUB_VIEW_META = "som_monitorindex";
    /**
     * Key of the flex panel that hosts the monitor-index sub view.
     */
    public static final String SHOW_SUB_FLEX = "monitorindexsubflex";
    public static final String SAVE_SUB_PAGE = "showPage";
    public static final String PARAM_DETAIL = "detailParams";
}
