/*
 * Base list plugin for task lists opened from an init page that passes an org id. The id from
 * "imicdimension_bos_org" is cached under two keys and copied into the "sscId" show parameter. On
 * the first open, when the page cache has no "key" marker, an org or service-center common filter
 * column is preset to that id and the cached custom filter is updated. Also on the first open,
 * afterBindData may start an export and then writes the marker, so later calls take the else
 * branch. filterContainerInit sees a first open only while the marker is still unset.
 */
package kd.ssc.task.formplugin.imports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class TaskAbstractListPlugin extends AbstractListPlugin {

    public static final String PRO_CREATEORG = "createOrg";
    public static final String VERIFYORG = "verifyOrg";
    public static final String NOT_FIRST_TIME_OPEN = "key";
    private static final String IMICDIMENSION_BOS_ORG = "imicdimension_bos_org";

    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        // Passing false keeps the filter container from switching to the new filter layout.
        args.setNewFilter(false);
    }

    @Override
    public void initialize() {
        super.initialize();
        String orgId = (String) this.getView().getFormShowParameter().getCustomParam(IMICDIMENSION_BOS_ORG);
        // With no org parameter, nothing is cached.
        if (StringUtils.isEmpty(orgId)) {
            return;
        }
        // The same org id is stored as both the creating and the verifying org.
        getPageCache().put(TaskAbstractListPlugin.PRO_CREATEORG, orgId);
        getPageCache().put(TaskAbstractListPlugin.VERIFYORG, orgId);

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        boolean isFirstTimeOpenFromInitPage = isFirstTimeOpenFromInitPage();
        if (isFirstTimeOpenFromInitPage) {
            String sscId = (String) this.getView().getFormShowParameter().getCustomParam("sscId");
            List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                String name = filterColumn.getFieldName();
                // Only the first column named "orgfield.name" or "useorg.id", or whose name
                // contains "ssccenter", gets the default; break stops the search there.
                if (name.equals("orgfield.name") || name.equals("useorg.id") || name.contains("ssccenter")) {
                    filterColumn.setDefaultValue(sscId);
                    // The cached custom filter is changed as well, so a saved useorg.id filter
                    // matches the new default.
                    changeFilterCache(sscId);
                    break;
                }
            }
            // sscid is cached even when no column matched.
            this.getPageCache().put("sscid", sscId);
        } else {
            return;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        if (isFirstTimeOpenFromInitPage()) {
            // An "invokeExport" of "1" starts an export once, on the first open. The task_taskbill
            // form uses its own taskexporttaskbill operation; other forms use exportlist.
            if ("1".equals(this.getView().getFormShowParameter().getCustomParams().get("invokeExport"))) {
                if ("task_taskbill".equals(this.getView().getFormShowParameter().getCustomParam("billFormId"))) {
                    this.getView().invokeOperation("taskexporttaskbill");
                } else {
                    this.getView().invokeOperation("exportlist");
                }
            }
            // This marker makes isFirstTimeOpenFromInitPage return false from now on.
            getPageCache().put(NOT_FIRST_TIME_OPEN, "1");

        } else {
            return;
        }
    }

    /**
     * 是否是初始化页面打开列表的第一次
     *
     * @return true-第一次，false-非第一次
     */
    private boolean isFirstTimeOpenFromInitPage() {

        String orgId = (String) this.getView().getFormShowParameter().getCustomParam(IMICDIMENSION_BOS_ORG);
        // This check also copies the org id into "sscId", so calling it changes the show
        // parameters.
        if (StringUtils.isNotEmpty(orgId)) {
            this.getView().getFormShowParameter().setCustomParam("sscId", orgId);
        }
        // A first open needs both a non-null "sscId" and no marker in the page cache.
        if (this.getView().getFormShowParameter().getCustomParam("sscId") != null && !getPageCache().getAll().containsKey(NOT_FIRST_TIME_OPEN)) {
            return true;
        }
        return false;
    }

    /**
     * 修改单据列表缓存内的过滤条件
     */
    @SuppressWarnings("unchecked")
    private void changeFilterCache(String sscId) {
        // The cached filter is a JSON list of maps whose "FieldName" and "Value" entries are
        // lists.
        String filterStr = getPageCache().get("customfilter");
        if (StringUtils.isNotEmpty(filterStr)) {
            List<Map<String, List<Object>>> customFilterArray = (List<Map<String, List<Object>>>) SerializationUtils
                    .fromJsonString(filterStr, ArrayList.class);
            for (Map<String, List<Object>> customFilter : customFilterArray) {
                List<Object> fieldNames = customFilter.get("FieldName");
                // Entries with a missing or empty field-name list are skipped.
                if (CollectionUtils.isEmpty(fieldNames)) {
                    continue;
                }
                Object fieldName = fieldNames.get(0);
                // Only entries whose first field name is "useorg.id" are changed. For example, a
                // Value of ["x"] becomes a one-element list holding sscId.
                if ("useorg.id".equals(fieldName)) {
                    customFilter.put("Value",
                            Collections.singletonList(sscId));
                }
            }
            // The edited list is written back as JSON under the same key.
            getPageCache().put("customfilter", SerializationUtils.toJsonString(customFilterArray));
        }
    }
}
