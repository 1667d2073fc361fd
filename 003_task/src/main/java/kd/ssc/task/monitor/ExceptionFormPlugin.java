/*
 * Backs a detail form for one exception-monitoring record, which has a handling entry and a
 * monitor entry. After data is bound, an existing record has both entries reordered by
 * EntityQuickSort on their time field. The log of the first monitor row is then copied into the
 * read-only show_log_detail field, and the retry bar appears only for unprocessed records.
 * Clicking a monitor row swaps in that row's log. The download operation turns the shown log into
 * a temporary text file and opens its URL, and show_solution opens the solution form for the
 * record's scenario.
 */
package kd.ssc.task.monitor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.ssc.monitor.ExceptionStatusEnum;
import kd.ssc.monitor.SolutionHelper;
import kd.ssc.monitor.sort.EntityQuickSort;

import org.apache.commons.lang3.StringUtils;

/**
 * 异常监控历史记录详情
 *
 */
public class ExceptionFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final String HANDLE_ENTRY = "handle_entry";
    private static final String MONITOR_ENTRY = "monitor_entry";
    private static final String LOG_DETAIL = "log_detail";
    private static final String SHOW_LOG_DETAIL = "show_log_detail";
    private static final String CONTAINER_LOG = "fs_logdetail";

    /**
     * Registers the row-click listener on the monitor grid during initialize, before any user
     * interaction, so that entryRowClick receives every click on that grid.
     */
    @Override
    public void initialize() {
        ((AbstractGrid) this.getControl(MONITOR_ENTRY)).addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject event) {

        IDataModel model = this.getModel();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();

        // Sorting runs only for records already saved; in ADDNEW status both entries are left in
        // their loaded order.
        if (!OperationStatus.ADDNEW.equals(status)) {
            entitySortByTimeDesc(HANDLE_ENTRY, "handling_time");
            entitySortByTimeDesc(MONITOR_ENTRY, "monitor_time");
        }
        // Row 0 is whichever row the sort placed first; a null or empty entry leaves the log field
        // and its panel untouched.
        DynamicObjectCollection objectCollection = model.getEntryEntity(MONITOR_ENTRY);
        if (objectCollection != null && !objectCollection.isEmpty()) {
            DynamicObject object = objectCollection.get(0);
            String logDetail = object.getString(LOG_DETAIL);
            loadLogDetail(logDetail);
        }
        // Retry is visible only when status equals the UN_PROCESSED code; any other value, null
        // included, hides it.
        String status1 = (String) model.getValue("status");
        if (ExceptionStatusEnum.UN_PROCESSED.getValue().equals(status1)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_retry"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_retry"});
        }
        // The log field is filled only by code through loadLogDetail, so it is disabled for
        // typing.
        this.getView().setEnable(Boolean.FALSE, new String[]{SHOW_LOG_DETAIL});
    }

    /**
     * EntityQuickSort.handle reorders the collection in place, and updateView then redraws that
     * grid so it shows the new order.
     */
    private void entitySortByTimeDesc(String entryId, String timeField) {
        DynamicObjectCollection entry = this.getModel().getEntryEntity(entryId);
        EntityQuickSort entitySort = new EntityQuickSort(entry, timeField);
        entitySort.handle();
        this.getView().updateView(entryId);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        int row = evt.getRow();
        // A negative row index is ignored, so no entry is read with an invalid index.
        if (row >= 0) {
            // Only clicks on the monitor grid change the shown log, even though the handler is
            // written generically.
            if (MONITOR_ENTRY.equals(entryGrid.getEntryKey())) {
                DynamicObject object = (DynamicObject) this.getModel().getEntryEntity(MONITOR_ENTRY).get(row);
                String logDetail = object.getString(LOG_DETAIL);
                loadLogDetail(logDetail);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "show_solution": {
                // 打开关联解决方案
                DynamicObject scenarioDo = (DynamicObject) this.getModel().getValue("scenario");
                // This expects the scenario field to be filled and its primary key to be a Long.
                Long defId = (Long) scenarioDo.getPkValue();
                SolutionHelper.openSolutionForm(this.getView(), defId);
                break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String key = afterDoOperationEventArgs.getOperateKey();
        if ("download".equals(key)) {
            String detail = (String) this.getModel().getValue(SHOW_LOG_DETAIL);
            if (StringUtils.isBlank(detail)) {
                this.getView().showTipNotification(ResManager.loadKDString("日志详情为空。", "ExceptionFormPlugin_0", "ssc-task-formplugin", new Object[0]));
                return;
            }

            // The second-level timestamp keeps file names apart between downloads made in
            // different seconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String nowTime = sdf.format(new Date());
            String fileTitle = String.format(ResManager.loadKDString("异常信息_%s.txt", "ExceptionFormPlugin_1", "ssc-task-formplugin", new Object[0]), nowTime);
            try {
                // A header line is prefixed and the text is encoded as UTF-8; try-with-resources
                // closes the stream after the cache has read it.
                try (InputStream input = new ByteArrayInputStream(("=================日志详情=================\r\n" + detail).getBytes(StandardCharsets.UTF_8))) {
                    // The temp-file cache keeps the file for 10 * 60 = 600 seconds and returns a
                    // URL, which the view then opens.
                    String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileTitle, input, 10 * 60);
                    this.getView().openUrl(urls);
                }
            } catch (Exception e) {
                // Any failure from the cache or the stream is rethrown unchecked, so the operation
                // stops with an error.
                throw new RuntimeException(e);
            }
        } else if ("retry".equals(key)) {
            // After a retry, refresh reloads the record so the new status and the new entries are
            // shown.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Collapses the log panel when the text is null, empty or only whitespace; clearing the
     * changed flag afterwards keeps this display-only setValue from counting as a user edit.
     */
    private void loadLogDetail(String logDetail) {
        this.getModel().setValue(SHOW_LOG_DETAIL, logDetail);
        Container flexPanel = (Container) this.getView().getControl(CONTAINER_LOG);
        flexPanel.setCollapse(StringUtils.isBlank(logDetail));
        this.getModel().setDataChanged(false);
    }

}
