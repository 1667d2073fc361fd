/*
 * Hosts a filter panel and toolbar for picking a shared service center, and embeds the
 * task_creditappwaittime_l form in the "content" container for that center. The chosen center id
 * is kept in the page cache under "createorg". It is seeded from the filter panel's default at
 * init and replaced by each search, and every reload of the embedded form reads it, so
 * showRuleForm throws until it is set. The embedded form's page id is cached as "pageId". Toolbar
 * operations that pass a per-operation permission check against the cached center are replayed on
 * that child view, and closing asks for confirmation when the child has unsaved changes.
 */
package kd.ssc.task.formplugin.credit;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.enums.PermissionItemEnum;
import kd.ssc.task.formplugin.util.SscUtil;

public class CreditApplicationFormPlugin extends AbstractFormPlugin implements FilterContainerInitListener, SearchClickListener, RowClickEventListener {

    @Override
    public void initialize() {
        super.initialize();
        // The bill form id ties the panel's columns to task_creditappwaittime's fields;
        // registering this plugin as both listeners routes panel init and search clicks back to
        // filterContainerInit and click.
        FilterContainer fc = this.getControl("filtercontainerap");//获取内置的过滤条件面板对象
        fc.setBillFormId("task_creditappwaittime");
        fc.addFilterContainerInitListener(this);//注册查询面板初始化事件
        fc.addSearchClickListener(this);//注册查询事件
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Relies on a center id already being in the page cache under createorg, otherwise
        // getSscidFilter throws and the embedded form is not shown.
        this.showRuleForm(0);


    }

    @Override
    public void click(SearchClickEvent e) {
        Map<String, List<Map<String, List<Object>>>> filterValues = e.getFilterValues();//获取查询条件对象
        List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");//根据字段名称获取指定查询条件对象
        // Only the createorg.id condition matters; each match overwrites the cached center and
        // re-embeds the list form, which also replaces the cached child page id.
        for (Map<String, List<Object>> map : customfilter) {
            // FieldName and Value are lists whose first element holds the field key and the
            // selected value, e.g. selecting center 1001 caches the string "1001".
            if ("createorg.id".equals(map.get("FieldName").get(0))) {
                this.getPageCache().put("createorg", String.valueOf(map.get("Value").get(0)));
                this.showRuleForm(0);
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent e) {
        List<FilterColumn> commonFilter = e.getCommonFilterColumns();//获取通用查询列
        for (FilterColumn column : commonFilter) {
            CommonFilterColumn commColumn = (CommonFilterColumn) column;
            if ("createorg.name".equals(commColumn.getFieldName())) {
                // 如果没有默认值，则会取值第一个
                List<Object> defaultValues = commColumn.getDefaultValues();
                List<ComboItem> comboItems = commColumn.getComboItems();
                // With no configured default, the first combo item becomes the default, so the
                // later get(0) has a value whenever the column offers at least one item.
                if (defaultValues == null || defaultValues.size() == 0) {
                    if (comboItems != null && comboItems.size() > 0) {
                        commColumn.setDefaultValue(comboItems.get(0).getValue());
                    }
                }

                // A center already in the cache, for example from a search, wins over the column
                // default; otherwise the default is written to the cache, which is what lets the
                // first showRuleForm call succeed.
                String sscid = this.getPageCache().get("createorg");
                if (StringUtils.isNotEmpty(sscid)) {
                    commColumn.setDefaultValue(sscid);
                } else {
                    this.getPageCache().put("createorg", String.valueOf(commColumn.getDefaultValues().get(0)));

                }
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();
        if ("refresh".equals(key)) {
            getView().updateView();
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // Only successful save, disable, enable, add-row and delete-row operations are forwarded:
        // the same key is invoked on the embedded child, and sendFormAction pushes the child's
        // resulting changes to the client.
        if ((e.getOperationResult() != null) && (e.getOperationResult().isSuccess()) &&
                (("donothing_save".equals(key)) || ("donothing_disable".equals(key)) || ("donothing_enable".equals(key))
                        || ("newentry".equals(key)) || ("deleteentry".equals(key)))) {
            // showRuleForm is the only writer of pageId, so operations always target the most
            // recently embedded list.
            String pageId = this.getPageCache().get("pageId");
            IFormView childView = this.getView().getView(pageId);
            childView.invokeOperation(key);

            this.getView().sendFormAction(childView);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        RowClickEventListener.super.entryRowClick(e);
        // Each entry row click re-embeds the list form for the cached center, replacing the cached
        // child page id.
        this.showRuleForm(0);

    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String pageId = this.getPageCache().get("pageId");
        IFormView childView = this.getView().getView(pageId);
        // Unsaved changes in the embedded child, not in this form, decide whether closing needs
        // confirmation; the "mark" flag lets the close that follows a Yes answer pass through.
        if (childView.getModel().getDataChanged()) {
            String mark = this.getPageCache().get("mark");
            if (mark == null || !"1".equals(mark)) {
                ConfirmCallBackListener close = new ConfirmCallBackListener("close");
                this.getView().showConfirm(ResManager.loadKDString("数据已改变，是否继续退出？",
                        "CreditChangeRuleFormPlugin_0", "ssc-task-formplugin"), MessageBoxOptions.YesNo, close);
                // Cancelling keeps the window open while the Yes/No dialog shows; the answer
                // arrives in confirmCallBack under the id "close".
                e.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if ("close".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {

                // The flag is set before close so that beforeClosed, reached again through
                // close(), skips the dialog instead of asking again.
                this.getPageCache().put("mark", "1");
                this.getView().close();
            }
        }
    }

    /**
     * 加载表单,自定义加载
     */
    private void showRuleForm(int selectRow) {

        // The cached center is passed as custom parameter sscid, and the page id is cached before
        // showing so later operations and the close check can find the child view.
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("task_creditappwaittime_l");
        showParam.getOpenStyle().setShowType(ShowType.InContainer);
        showParam.getOpenStyle().setTargetKey("content");
        showParam.setCustomParam("sscid", getSscidFilter());
        this.getPageCache().put("pageId", showParam.getPageId());
        this.getView().showForm(showParam);
    }

    /**
     * 获取当前共享中心
     */
    private String getSscidFilter() {
        // A missing center raises a business exception, which aborts whichever event called
        // showRuleForm.
        String sscid = this.getPageCache().get("createorg");
        if (StringUtils.isEmpty(sscid)) {
            throw new KDBizException(new ErrorCode("ssc-creditapp",
                    ResManager.loadKDString("获取共享中心异常，请联系管理员", "CreditLevelListPlugin_24", "ssc-task-formplugin")));
        }
        return sscid;
    }


    /**
     * 预加载列表参数界面
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Opening is refused with a localized message when this lookup for the current user, this
        // form and the som app returns an empty list.
        List<Long> allPermSSC = SscUtil.getAllPermSSC(
                RequestContext.get().getCurrUserId(),
                "task_creditappwaittime",
                "som");
        if (allPermSSC.size() == 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。",
                    "CreditApplicationFormPlugin_1", "ssc-task-formplugin"));
        }
    }


    /**
     * 权限校验
     */
    private void checkUserRight(PermissionItemEnum itemEnum, BeforeDoOperationEventArgs args) {
        // Rights are checked against the currently cached center, so a search that changes the
        // center also changes which rights apply; parseLong throws if no center is cached.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        Long sscId = Long.parseLong(this.getPageCache().get("createorg"));
        int hasPerm = PermissionServiceHelper.checkPermission(userId, sscId,
                "12","ssc","task_creditappwaittime",itemEnum.getId());
        // Only a result of 1 grants access; any other value shows the message filled with the
        // permission item's name and cancels the operation, so it is not forwarded to the child.
        if (hasPerm == 1) {
            return;
        }
        String errStr = ResManager.loadKDString("您没有“%s”的权限。",
                "CreditApplicationFormPlugin_2", "ssc-task-formplugin");
        this.getView().showErrorNotification(String.format(errStr, itemEnum.getName()));
        args.setCancel(true);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        // Each forwarded operation key maps to its own permission item; any other key runs without
        // a check here.
        switch (opKey) {
            case "newentry": { // 添加行
                checkUserRight(PermissionItemEnum.ADDROW, args);
                break;
            }
            case "deleteentry": { // 删除行
                checkUserRight(PermissionItemEnum.DELETEROW, args);
                break;
            }
            case "donothing_save": { // 保存
                checkUserRight(PermissionItemEnum.SAVE, args);
                break;
            }
            case "donothing_disable": { // 停用
                checkUserRight(PermissionItemEnum.DISABLE, args);
                break;
            }
            case "donothing_enable": { // 启用
                checkUserRight(PermissionItemEnum.ENABLE, args);
                break;
            }
            default: {
            }
        }
    }
}
