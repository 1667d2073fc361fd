/*
 * Builds the leading dimension columns of a task report and picks a default id from a list of
 * combo items. createDimensionColumns reads the "dimension" filter item through RptDimensionParam
 * and prepends one column for each chosen dimension. It then reads a bill number from a shared
 * distributed cache, may add one more column at index 3, and removes the cache entry. getDefSscId
 * returns the given id when a combo value matches it, and otherwise falls back to getMiniId, the
 * smallest numeric value.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.Iterator;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.ComboItem;

public class TaskRptHelper {
    /**
     * Each dimension block inserts at index 0, so later blocks land in front of earlier ones. With
     * every dimension chosen, the order is org, task type, bill type, person name, person number,
     * then the incoming columns.
     */
    public static List<AbstractReportColumn> createDimensionColumns(List<AbstractReportColumn> columnList, ReportQueryParam queryParam, List<AbstractReportColumn> columns) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();
        FilterItemInfo itemInfo = filterInfo.getFilterItem("dimension");
        RptDimensionParam dimensionParam = new RptDimensionParam(itemInfo);
        dimensionParam.setDimension();
        ReportColumn column;
        LocaleString perName;
        LocaleString perNumber;
        if(dimensionParam.getIshandlepersondim()) {
            perName= new LocaleString(ResManager.loadKDString("处理人姓名", "RptConstant_8", "ssc-task-formplugin", new Object[0]));
            perNumber= new LocaleString(ResManager.loadKDString("工号", "RptConstant_9", "ssc-task-formplugin", new Object[0]));
            column = createAmountReportColumn(perName, "personid");
            column.setFieldType("basedata");
            column.setEntityId("bos_user");
            LocaleString personWidth = new LocaleString("158px");
            column.setWidth(personWidth);
            columnList.add(0, column);
            // Index 1 places the number directly after the name column inserted just above.
            column = createAmountReportColumn(perNumber, "personnumber");
            column.setWidth(personWidth);
            columnList.add(1, column);
        }

        if(dimensionParam.getIsbussinessbilldim()) {
            column = createAmountReportColumn(RptConstant.getBillName(), "billtypename");
            LocaleString billWidth = new LocaleString("158px");
            column.setWidth(billWidth);
            columnList.add(0, column);
        }

        if(dimensionParam.getIstasktypedim()) {
            column = createAmountReportColumn(RptConstant.getTasktypeName(), "tasktypename");
            LocaleString taskTypeWidth = new LocaleString("134px");
            column.setWidth(taskTypeWidth);
            columnList.add(0, column);
        }

        if(dimensionParam.getIsorgdim()) {
            column = createAmountReportColumn(RptConstant.getOrgName(), "orgname");
            LocaleString orgWidth = new LocaleString("302px");
            column.setWidth(orgWidth);
            columnList.add(0, column);
        }

        // The bound bill number left in the cache decides an extra column; it is consumed here
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ssc-task");
        // A null or empty value adds no extra column.
        String bindbillNumber = (String)cache.get("cacheBindbillNumber");
        if(bindbillNumber != null && !bindbillNumber.equals("")) {
            if(bindbillNumber.equals("er_tripreimbursebill")) {
                column = createAmountReportColumn(RptConstant.getTriptypeName(), "triptypename");
                // Index 3 counts after the dimension columns are inserted, so with org, task type
                // and bill chosen this column follows those three. List.add throws
                // IndexOutOfBoundsException if the list then holds fewer than three entries.
                columnList.add(3, column);
            } else if(bindbillNumber.equals("er_dailyreimbursebill")) {
                column = createAmountReportColumn(RptConstant.getExpenseitemName(), "expenseitemname");
                columnList.add(3, column);
            }
        }

        // Removal runs whether or not a column was added, so a cached value is used by one call at
        // most.
        cache.remove("cacheBindbillNumber");
        return columnList;
    }

    /**
     * Builds a plain text column; callers override the field type where needed, as the person
     * column does with basedata.
     */
    private static ReportColumn createAmountReportColumn(LocaleString caption, String fieldKey) {
        ReportColumn column = new ReportColumn();
        column.setCaption(caption);
        column.setFieldType("text");
        column.setFieldKey(fieldKey);
        return column;
    }

    /**
     * Parses each value as a Long, so a non-numeric value throws NumberFormatException. For
     * example, values "12", "5" and "9" give "5". A null or empty list gives "-1".
     */
    public static String getMiniId(List<ComboItem> sscItems) {
        Long minId = null;
        if(sscItems != null && sscItems.size() != 0) {
            for(int i=0;i<sscItems.size();i++) {
                Long nextId = Long.valueOf(sscItems.get(i).getValue());
                if(minId == null) {
                    minId = nextId;
                } else if(nextId < minId) {
                    minId = nextId;
                }
            }

            return minId != null?minId.toString():"-1";
        } else {
            return "-1";
        }
    }

    /**
     * Long.equals never matches a null defId, so a null default falls through to the minimum. For
     * example, with items 12, 5 and 9, a defId of 9 gives "9" and a defId of 7 gives "5".
     */
    public static String getDefSscId(List<ComboItem> sscItems, Long defId) {
        if(sscItems != null && !sscItems.isEmpty()) {
            Iterator iterator = sscItems.iterator();

            ComboItem item;
            Long sscId;
            do {
                // The list is exhausted without a match, so the smallest value is used instead.
                if(!iterator.hasNext()) {
                    return getMiniId(sscItems);
                }

                item = (ComboItem)iterator.next();
                sscId = Long.valueOf(item.getValue());
            } while(!sscId.equals(defId));

            return defId.toString();
        } else {
            return "-1";
        }
    }
}
