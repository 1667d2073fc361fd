/*
 * List plugin that shows or hides the voucher columns per shared service center and fills voucher
 * numbers and status for each loaded page. beforeCreateListColumns reads the SSC id from the page
 * cache and sets the visibility of three voucher-related columns. beforeCreateListDataProvider
 * installs MyListDataProvider, whose getData loads a page normally and then passes its primary
 * keys to setVoucherFields. setVoucherFields maps each task to its linked bill and groups bill ids
 * by bill type. For each type it queries the voucher tracking and voucher tables, aggregates
 * numbers and status per source bill, and writes them back into the page rows.
 */
package kd.ssc.task.formplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.Voucher.algo.BillStatusAggFunction;
import kd.ssc.Voucher.algo.JoinIdAggFunction;
import kd.ssc.task.common.ListColumnDisplay;
import kd.ssc.task.formplugin.util.VoucherUtil;

public class TaskAdministrateVoucherListPlugin extends AbstractListPlugin {

    private static final String LISTNUM = "voucherno";

    private static final String LISTSTA = "voucherstat";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // The "sscid.id" cache entry is preferred; "sscid" is only the fallback.
        String sscId = (String)getPageCache().get("sscid.id");
        if (sscId == null) {
            sscId = (String)getPageCache().get("sscid");
        }
        // The isgenvoucher column follows the same visibility rule as the two voucher columns.
        List<String> voucherFields = Arrays.asList(LISTNUM, LISTSTA, "isgenvoucher");
        List<IListColumn> columns = args.getListColumns();
        for (IListColumn col : columns) {
            String key = col.getListFieldKey();
            if (voucherFields.contains(key)) {
                // 业务类型校验通过则隐藏凭证相关列
                if (StringUtils.isNotBlank(sscId) && VoucherUtil.businessType(Long.parseLong(sscId))) {
                    col.setVisible(ListColumnDisplay.hide.getValue());
                } else {
                    col.setVisible(ListColumnDisplay.show.getValue());
                }
            }
        }

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replacing the provider routes every page fetch through the voucher filling step.
        args.setListDataProvider(new MyListDataProvider());
    }

    private void setVoucherFields(String entityName, DynamicObjectCollection rows, List<Long> ids) {
        if (rows.isEmpty()) {
            return;
        }
        // The two string properties are added to the collection's type only when neither exists
        // yet, so the later row.set calls have a target.
        if (!rows.get(0).getDataEntityType().getProperties().containsKey(LISTNUM)
                && !rows.get(0).getDataEntityType().getProperties().containsKey(LISTSTA)) {
            rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(LISTNUM, String.class, null));
            rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(LISTSTA, String.class, null));
        }
        Map<Long, String> taskIdBillIdMap = new HashMap<>();
        Map<String, Map<String, String>> resultsMap = new HashMap<>();
        String algoKey = this.getPluginName() + ".setVoucherFields()";
        QFilter idsFilter = new QFilter("id", "in", ids);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entityName,  "id,billid,billtype.bindbill.number billtypenumber",
                new QFilter[] {idsFilter}, null)) {
            if (!dataSet.hasNext()) {
                return;
            }
            // The copy lets the grouping and the id loop below each read their own pass over the
            // query result.
            DataSet copyDataSet = dataSet.copy();
            // 获取任务维度去重后的链接单据id分组数据集
            DataSet groupBillTypeDataSet = copyDataSet.select("billid,billtypenumber").groupBy(new String[] {"billtypenumber"})
                    .agg(new JoinIdAggFunction(), "billid", "joinids").finish();
            for (Row r : dataSet) {
                // Task ids are primary keys, so each maps to exactly one linked bill id.
                taskIdBillIdMap.put(r.getLong("id"), r.getString("billid"));
            }
            for (Row item : groupBillTypeDataSet) {
                String joinIds = item.getString("joinids");
                // A bill type with no linked bill ids is skipped, so no query is sent for it.
                if (joinIds.equals("")) {
                    continue;
                }
                // 获取链接单据id对应的生成到的凭证编号集合和最后的凭证状态
                String sql = "select A.fsourcebillid ,B.fnumber ,B.fbillstatus from t_ai_daptracker A inner join t_gl_voucher B on B.fid = A.fvoucherid where A.fsourcebillid in("
                        + joinIds + ") and A.fbilltype = ?";
                DataSet itemGVoucherDataSet = DB.queryDataSet(algoKey + "_2", DBRoute.of("ssc"), sql,
                        new Object[] {item.getString("billtypenumber")});
                // 获取每一条链接单据去重后的凭证编号集合和最后的凭证状态
                if (!itemGVoucherDataSet.hasNext()) {
                    continue;
                }
                // Groups voucher rows by source bill and joins their numbers with ";". For
                // example, bill 100 with vouchers V1 and V2 gives "V1;V2", and
                // BillStatusAggFunction reduces fbillstatus to one status.
                DataSet resDataSet = itemGVoucherDataSet.groupBy(new String[] {"fsourcebillid"})
                        .groupConcat("fnumber", "numbers", ";").agg(new BillStatusAggFunction(';'), "fbillstatus", "status").finish();
                for (Row re : resDataSet) {
                    Map<String, String> reMap = new HashMap<>();
                    reMap.put("numbers", re.getString("numbers"));
                    reMap.put("status", re.getString("status"));
                    // Keyed by the source bill id as a string, which is matched against the billid
                    // strings stored from the first query.
                    resultsMap.put(re.getString("fsourcebillid"), reMap);
                }
            }
        }
        for (DynamicObject row : rows) {
            Long taskId = Long.valueOf(row.getPkValue().toString());
            // Rows whose bill has no voucher result keep their existing values in the two voucher
            // columns.
            if (resultsMap.get(taskIdBillIdMap.get(taskId)) != null) {
                String numbers = (String)resultsMap.get(taskIdBillIdMap.get(taskId)).get("numbers");
                String status = (String)resultsMap.get(taskIdBillIdMap.get(taskId)).get("status");
                row.set(LISTNUM, numbers);
                row.set(LISTSTA, status);
            }
        }
    }

    class MyListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The list's entity name is passed on so the task query reads the same entity the page
            // came from.
            String entityName = getEntityType().getName();
            DynamicObjectCollection rows = super.getData(start, limit);
            List<Long> ids = new ArrayList<>();
            rows.forEach((v) -> {
                ids.add(Long.valueOf(v.getPkValue().toString()));
            });
            // An empty page skips voucher filling entirely.
            if (ids.size() > 0) {
                TaskAdministrateVoucherListPlugin.this.setVoucherFields(entityName, rows, ids);
            }

            return rows;
        }
    }
}
