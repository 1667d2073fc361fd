/*
 * Runs the list of add/subtract points bills. Opening is gated by a group license check for
 * ssc_extrapoints, and the filter panel uses the older style. A wrapped data provider fills the
 * nextauditor column of each loaded page from ViewFlowchartUtil.
 */
package kd.ssc.task.formplugin.achieve;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.ssc.task.formplugin.util.ViewFlowchartUtil;
import kd.ssc.task.util.SscLicenseUtil;

/**
 * @Description 加减分列表插件
 **/
public class ExtraPointsListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        SscLicenseUtil.checkGroupLicense5_0(e,"ssc_extrapoints");
    }

    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        // 不使用新版过滤面板
        args.setNewFilter(false);
    }

    /**
     * 设置下一处理人
     * @param collection
     * @param ids
     */
    private void setNextAuditor(DynamicObjectCollection collection, List<String> ids){

        // 使用ViewFlowchartUtil取得信息
        Map<String, String> nextAuditorMap = ViewFlowchartUtil.getNextAuditor(ids);

        // 赋值"下一处理人" 字段名称 nextauditor
        collection.forEach(v -> {
            // Rows are matched to the auditor map by the string form of their primary key; a row
            // with no entry gets an empty string rather than null.
            String id = String.valueOf(v.getPkValue());
            v.set("nextauditor", nextAuditorMap.get(id) == null ? "" : nextAuditorMap.get(id));
        });
    }

    /**
     * 注册自定义数据提供接口，
     * @param args
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

        // The default provider fetches each page requested through getData(start, limit), and then
        // only that page's rows are filled, so each lookup covers one page. An empty page is
        // returned at once without a lookup.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                List<String> ids = new ArrayList<>();
                rows.forEach(v -> ids.add(String.valueOf(v.getPkValue())));
                if (ids.size() > 0) {
                    setNextAuditor(rows, ids);
                }
                return rows;
            }
        });
    }

}
