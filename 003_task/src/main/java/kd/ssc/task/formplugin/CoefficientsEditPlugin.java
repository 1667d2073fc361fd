/*
 * Edits task-volume coefficient documents for one shared-service center on a split form. The left
 * card entry lists task type and bill type pairs read from task_taskquantcoefficient, and the
 * right side shows the stored document for the selected pair: a head coefficient plus sub-entry
 * rows of factor and coefficient. The center picked in the filter container is cached as "sscid"
 * and reused by afterBindData, the refresh button and search to reload the left list. Clicking
 * another row after an edit opens a confirm dialog that either validates and saves the earlier row
 * or drops the edits. The page cache keeps the last shown row index and label between requests.
 */
package kd.ssc.task.formplugin;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ssc.task.cache.CacheKey;
import kd.ssc.task.util.CommonValidateUtil;
import kd.ssc.task.util.TaskRuleUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 任务量系数编辑插件
 */
public class CoefficientsEditPlugin extends AbstractBillPlugIn implements
        ClickListener,
        RowClickEventListener,
        FilterContainerInitListener,
        SearchClickListener {

    /**
     * Page-cache key for the index of the left row whose data the right side last showed.
     * entryRowClick compares it with the current row to tell a row change with unsaved edits from
     * a plain reselect.
     */
    private String cacheIndex = CacheKey.getSSCKey("cacheIndex");

    /**
     * Page-cache key for the "task type name-bill type name" label of that row, built by
     * buildCacheName and shown in the save confirmation text.
     */
    private String cacheName = CacheKey.getSSCKey("cacheName");

    /**
     * Page-cache key for the save-state flag. initRightPage returns early when it holds "false";
     * the writes in this class put "true" (after a successful Save, and on Cancel in the confirm
     * dialog).
     */
    private String isDataSave = CacheKey.getSSCKey("isDataSave");

    /**
     * Assigned by InitFilterContainerEntity during initialize; registerListener adds the search
     * listener to it, so it depends on initialize having run first.
     */
    private FilterContainer filterContainer;

    /**
     * 数据保存状态是否更新
     */
    private String dataSaveFlagTrue = "true";

    /**
     * Only compared with the cached save-state flag in initRightPage.
     */
    private String dataSaveFlagFalse = "false";

    /**
     * 如果没有保存上一条记录的设置值，会弹出是否保存的提示框，此标识符用于标识此提示框
     */
    private String entryChangeCallBack = "entryChangeCallBack";

    /**
     * Custom form parameter; when it is non-empty, filterContainerInit copies it over the "sscId"
     * parameter so it takes first place when the default center is chosen.
     */
    private static final String IMICDIMENSION_BOS_ORG = "imicdimension_bos_org";


    /**
     * 初始化过滤容器，并注册系数因子按钮点击监听
     */
    @Override
    public void initialize(){
        super.initialize();
        // Must come before the next line, because it is what assigns filterContainer.
        InitFilterContainerEntity();
        filterContainer.addFilterContainerInitListener(this);
        // The factor column of the sub-entry grid; its button click reaches click(EventObject),
        // which opens the base-data lookup.
        TextEdit souce = (TextEdit) this.getControl("taskratio");
        souce.addButtonClickListener(this);
    }

    /**
     * 初始化过滤容器
     */
    private void InitFilterContainerEntity(){
        // Binding the container to task_taskquantcoefficient is what supplies its common filter
        // columns, including the createorg column handled in filterContainerInit and
        // click(SearchClickEvent).
        filterContainer = this.getControl("filtercontainerap");
        // 设置业务实体id
        filterContainer.setBillFormId("task_taskquantcoefficient");
        // 设置过滤面板标题
        filterContainer.setTitle(new LocaleString(ResManager.loadKDString("任务量系数","CoefficientsEditPlugin_0", "ssc-task-formplugin")));
    }

    /**
     * 动态注册控件
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // 注册分录行点击事件
        CardEntry entryentity = this.getControl("entryentity");
        // Row clicks drive entryRowClick, which reloads the right side or asks to save pending
        // edits.
        entryentity.addRowClickListener(this);
        // 过滤容器查询时调用
        filterContainer.addSearchClickListener(this);
    }

    /**
     * 绑定数据后加载数据事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // filterContainerInit stores "sscid" before data binding, so the center chosen there
        // decides which rows load here.
        String sscId = this.getPageCache().get("sscid");
        QFilter filter = null;
        if(StringUtils.isNotEmpty(sscId)){
            filter = new QFilter("ssccenter", "=", Long.parseLong(sscId));
        }
        IDataModel model = this.getModel();
        // Clearing first keeps the reload from appending to rows created by an earlier load.
        model.deleteEntryData("entryentity");//清空左侧实体内数据
        // The header's center is set to the cached center, the same id used in the filter.
        model.setValue("ssccenter", Long.parseLong(sscId));
        // 加载新数据到实体中
        this.createNewEntryData(model, filter);
    }

    /**
     * For the standard Save operation, copies createorg into ssccenter so the saved header carries
     * the organization chosen on the form.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = getModel();
        Object source = args.getSource();
        if (source instanceof Save) {
            Object createOrg = model.getValue("createorg");
            model.setValue("ssccenter", createOrg);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The plain Save only records the save state here; the custom "save_do" key below does its
        // own validation and storage through saveRightPageInfo.
        super.afterDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Save) {
            OperationResult result = args.getOperationResult();
            if (result.isSuccess()) {
                // 表示保存成功，将数据保存状态设置为true
                this.getPageCache().put(isDataSave, dataSaveFlagTrue);
            }
        }

        String key = args.getOperateKey();
        // Checks run in this order: head coefficient zero, head coefficient negative, no left row
        // selected, then the selected row's sub-entry. For example, a head value of -1 skips the
        // first branch and shows the "cannot be less than 0" tip, and nothing is stored.
        if (StringUtils.equals(key,"save_do")) {
            BigDecimal coefficient = (BigDecimal) getModel().getValue("coefficientshead");
            CardEntry opinionTypeEntry = this.getControl("entryentity");
            // The selected rows of the left card entry; only the first is validated and saved.
            int[] seq = opinionTypeEntry.getEntryState().getSelectedRows();
            if (coefficient.compareTo(BigDecimal.ZERO) == 0) {
                // 0
                this.getView().showTipNotification(ResManager.loadKDString("基本信息的标准系数不能为空。","CoefficientsEditPlugin_1", "ssc-task-formplugin"));
            }else if (coefficient.compareTo(BigDecimal.ZERO) < 0) {
                // <0
                this.getView().showTipNotification(ResManager.loadKDString("基本信息的标准系数不能小于0。","CoefficientsEditPlugin_2", "ssc-task-formplugin"));
            }else if(seq.length==0) {
                this.getView().showErrorNotification(ResManager.loadKDString("未找到业务单据。","CoefficientsEditPlugin_3", "ssc-task-formplugin"));
            }else {
                // 校验选中行的系数设置分录
                String isValid = validEntry(seq[0]);
                if(StringUtils.isNotEmpty(isValid)){
                    this.getView().showTipNotification(isValid);
                }else{
                    // 保存
                    this.saveRightPageInfo(null);
                }

            }

        }
    }


    /**
     * 按钮点击事件,刷新动作
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();

        // Reloads the left list with the same center filter as afterBindData, but leaves the
        // header center unchanged.
        if ("btnrefresh".equals(key)) {
            String sscId = this.getPageCache().get("sscid");
            QFilter filter = null;
            if(StringUtils.isNotEmpty(sscId)){
                filter = new QFilter("ssccenter", "=", Long.parseLong(sscId));
            }
            IDataModel model = this.getModel();
            model.deleteEntryData("entryentity");//清空左侧实体内数据
            // 加载新数据到实体中
            this.createNewEntryData(model, filter);
        }

    }

    /**
     * 校验工作量树单据体的操作
     * @param selectRowIndex 选中行号
     * @return 错误信息
     */
    private String validEntry(Integer selectRowIndex){
        // Checks the sub-entry rows of the left row at selectRowIndex in order and stops at the
        // first failing row, so at most one row's message comes back. It returns null when the
        // collection is null and an empty string when every row passes. A row is checked for a
        // zero coefficient, then a negative one, then a factor id already seen, then an empty
        // factor name.
        IDataModel model = this.getModel();
        // 获取选中行数据
        DynamicObject opiniontype = model.getEntryRowEntity("entryentity", selectRowIndex);
        DynamicObjectCollection entryCol = opiniontype.getDynamicObjectCollection("subentryentity");

        if( entryCol == null ){
            return null;
        }

        StringBuilder error = new StringBuilder();
        Object seq;
        String taskratio;
        BigDecimal coefficientssub;

        // 校验规则 1、系数不能为0或小于0 2、不能有重复的系数因子 3、系数因子不能为空
        HashMap<String,Long> repeatedJudge=new HashMap<>(16);
        for( DynamicObject dynamicObject : entryCol ){
            // The seq is read as a Long and held as Object; it is cast back to Long when stored in
            // the map.
            seq = dynamicObject.getLong("seq");
            taskratio = dynamicObject.getString("taskratio");
            coefficientssub = dynamicObject.getBigDecimal("coefficientssub");

            if( coefficientssub.compareTo(BigDecimal.ZERO) == 0){
                error.append(String.format(ResManager.loadKDString("第%s行：任务量系数不能为空；","CoefficientsEditPlugin_19", "ssc-task-formplugin"),seq));
            }else if( coefficientssub.compareTo(BigDecimal.ZERO) < 0){
                error.append(String.format(ResManager.loadKDString("第%s行：任务量系数不能小于0；","CoefficientsEditPlugin_20", "ssc-task-formplugin"),seq));
            }else if(repeatedJudge.get(dynamicObject.getString("ratioid"))!=null){
                error.append(
                        String.format(ResManager.loadKDString(
                                "第%1$s行与第%2$s行任务量系数决定因子相同；","CoefficientsEditPlugin_21", "ssc-task-formplugin"),
                                seq,repeatedJudge.get(dynamicObject.getString("ratioid"))));
            }else if( kd.bos.util.StringUtils.isEmpty(taskratio) ){
                error.append(ResManager.loadKDString("任务量系数决定因子不能为空；","CoefficientsEditPlugin_29", "ssc-task-formplugin"));
            }

            if( error.length() > 0 ){
                return CommonValidateUtil.replaceEnding(error.toString());
            }else{
                // Rows are recorded only after they pass, so a duplicate is always reported
                // against an earlier valid row.
                repeatedJudge.put(dynamicObject.getString("ratioid"),(Long) seq);
            }
        }
        // Reached only when no row failed, so the builder is empty and "" is returned.
        return error.toString();
    }

    /**
     * 加载数据到实体分录 dataModel 单据模型 filter 过滤条件
     */
    protected void createNewEntryData(IDataModel dataModel, QFilter filter) {
        // One query row per coefficient detail, each holding a task type and a bill type.
        DynamicObjectCollection entryInfo = this.getEntryInfo(filter);

        SplitContainer splitContainer = this.getView().getControl("splitcontainerap");
        // 处理Panel
        if (entryInfo.size() > 0) {
            // 添加行
            dataModel.batchCreateNewEntryRow("entryentity", entryInfo.size());
            // 初始化分录默认数据
            this.initEntryDefaultData(dataModel, entryInfo);
            // 显示左侧树
            splitContainer.hidePanel(SplitDirection.left, false);
            // Both panels must be un-hidden, since an earlier empty load may have hidden the right
            // one.
            splitContainer.hidePanel(SplitDirection.right, false);

        } else {
            // 隐藏右侧面板
            splitContainer.hidePanel(SplitDirection.right, true);
        }
        // 加载数据不视为修改
        dataModel.setDataChanged(false);
    }

    /**
     * 获取查询工作量树数据 db中查得的工作量树数据
     */
    private DynamicObjectCollection getEntryInfo(QFilter filter) {
        // A null filter passes no conditions, so details of every center are read. Otherwise the
        // single filter is wrapped as an array.
        QFilter[] filters = null;
        if(filter == null){
            filters = null;
        }else{
            filters = filter.toArray();
        }
        // 查询出工作量树数据.
        String selectFields = ("id,entryentity.tasktype tasktype,basetype billtype, "
                + "entryentity.id entryid,"
                + "entryentity.tasktype.name tasktypeName");
        // Returns flat rows with the aliases tasktype, billtype, entryid and tasktypeName, ordered
        // by document id.
        return QueryServiceHelper.query("tk.OpinionsEditPlugin.getEntryInfo",
                "task_taskquantcoefficient",
                selectFields,
                filters,
                "id");
    }

    /**
     * 初始化分录默认数据 dataModel 单据模型 entryInfo 工作量树数据
     */
    protected void initEntryDefaultData(IDataModel dataModel, DynamicObjectCollection entryInfo) {
        // 转为map集合
        List<Map<String,Object>> list=new ArrayList<>();
        // Copies each query row into a map so the rows can be sorted by task type name before
        // being written to the left entry.
        for( DynamicObject entryDynamic : entryInfo ){
            Map<String,Object> map=new HashMap<>();
            map.put("name",entryDynamic.getString("tasktypeName"));
            map.put("tasktype",entryDynamic.getLong("tasktype"));
            map.put("billtype",entryDynamic.getLong("billtype"));
            list.add(map);
        }
        // 调用列表返回排序方法.
        listSort(list);
        // 遍历排序后的结果
        for( int i=0 ; i < list.size() ; i++ ){
            Map<String, Object> entryInfoOne = list.get(i);
            dataModel.setValue("tasktype", entryInfoOne.get("tasktype"), i);
            dataModel.setValue("billtype", entryInfoOne.get("billtype"), i);
        }

        CardEntry entryentity = this.getControl("entryentity");
        // Row 0 is selected, and the cache below records index 0 and its label, so the first
        // row-change check in entryRowClick starts from row 0.
        entryentity.selectRows(0);

        this.getPageCache().put(cacheIndex, "0");
        // buildCacheName reads the tasktype and billtype of the model's current entry row.
        this.getPageCache().put(cacheName, buildCacheName(dataModel));
    }

    /**
     * 分录行点击事件
     */
    @Override
    public void entryRowClick(RowClickEvent e) {
        // Three cases. The row changed and the model is dirty: ask to save and stop. The same row
        // is clicked while dirty: do nothing, which keeps the edits. Otherwise the right side is
        // reloaded for the clicked row. Example: cached index 2, click on row 5 after editing, and
        // the confirm dialog opens.
        String key = ((Control) e.getSource()).getKey();
        if ("entryentity".equals(key)) {
            IDataModel model = this.getModel();
            int currIndex = model.getEntryCurrentRowIndex("entryentity");
            // A missing or non-numeric cached value becomes 0 through NumberUtils.toInt.
            int index = NumberUtils.toInt(this.getPageCache().get(cacheIndex));
            if(index != currIndex && model.getDataChanged()){
                // The label of the previous row, still cached, names the data that would be saved.
                this.getView().showConfirm(String.format(ResManager.loadKDString("%s任务量系数数据已改变，是否保存？","CoefficientsEditPlugin_24", "ssc-task-formplugin"),
                                this.getPageCache().get(cacheName)), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(entryChangeCallBack, this));
                return;
            }else if(index == currIndex && model.getDataChanged()){
                return;
            }
            // The center's primary key is used by refreshRightPage only when the selection is not
            // exactly one row.
            DynamicObject objSSC = (DynamicObject) model.getValue("ssccenter");
            Object sscCenter = objSSC.getPkValue();
            // 选中左侧树节点，刷新右侧单据体
            this.refreshRightPage(sscCenter);
            // Recorded after the refresh, so the next click compares against the row now shown.
            this.getPageCache().put(cacheIndex, currIndex + "");
            this.getPageCache().put(cacheName, this.buildCacheName(model));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        IDataModel model = this.getModel();
        String callBackId = event.getCallBackId();
        CardEntry cardEntry = this.getControl("entryentity");
        // Set when validation of the previous row fails, so that row is selected again and its
        // edits stay on screen.
        Boolean toLastIndex = false;
        // 如果数据已更新需要弹出提示框【业务单据数据已改变，是否保存？】
        if(entryChangeCallBack.equals(callBackId)){
            // 确定时校验并保存上一行；取消时放弃修改，刷新右侧
            if(!event.getResult().equals(MessageBoxResult.Cancel)) {
                // The cached index is the row whose edits are pending, not the newly clicked row.
                Integer lastIndex = Integer.valueOf(this.getPageCache().get(cacheIndex));
                // 保存
                BigDecimal coefficient = (BigDecimal) this.getModel().getValue("coefficientshead");
                CardEntry opinionTypeEntry = this.getControl("entryentity");
                int[] seq = opinionTypeEntry.getEntryState().getSelectedRows();
                DynamicObject opiniontype = model.getEntryRowEntity("entryentity", lastIndex);
                DynamicObjectCollection dimensionEntryCollection = opiniontype.getDynamicObjectCollection("subentryentity");
                Boolean existNull = false;

                // Any sub-row whose coefficient is null or not above zero stops the save.
                // compareTo ignores scale, so 0 and 0.00 are treated alike.
                for(DynamicObject dimensionEntry : dimensionEntryCollection){
                    BigDecimal coefficientssub = dimensionEntry.getBigDecimal("coefficientssub");
                    if(coefficientssub == null || coefficientssub.compareTo(new BigDecimal("0.00")) <= 0){
                        existNull = true;
                        break;
                    }
                }
                // Same checks as "save_do", plus the null check above, before the full sub-entry
                // validation of the previous row.
                if (coefficient.compareTo(BigDecimal.ZERO) == 0) {
                    // 0
                    this.getView().showTipNotification(ResManager.loadKDString("基本信息的标准系数不能为空。","CoefficientsEditPlugin_1", "ssc-task-formplugin"));
                    toLastIndex =true;
                }else if (coefficient.compareTo(BigDecimal.ZERO) < 0) {
                    // <0
                    this.getView().showTipNotification(ResManager.loadKDString("基本信息的标准系数不能小于0。","CoefficientsEditPlugin_2", "ssc-task-formplugin"));
                    toLastIndex =true;
                }else if(seq.length==0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("未找到业务单据。","CoefficientsEditPlugin_3", "ssc-task-formplugin"));
                    toLastIndex =true;
                }else if(existNull) {
                    // 任务量系数设置分录内的必录字段不能为空
                    this.getView().showTipNotification(ResManager.loadKDString("保存失败，任务量系数设置分录内的必录字段不能为空。","CoefficientsEditPlugin_25", "ssc-task-formplugin"));
                    toLastIndex =true;
                } else {
                    // 校验上一行的系数设置分录
                    String isValid = this.validEntry(lastIndex);
                    if(StringUtils.isNotEmpty(isValid)){
                        this.getView().showTipNotification(isValid);
                        toLastIndex =true;
                    }else{
                        // 保存
                        this.saveRightPageInfo(lastIndex);
                    }
                }

            }else{
                // Cancel drops the edits. Setting the flag to "true" ensures initRightPage does
                // not return early, and the right side is reloaded for the clicked row.
                this.getPageCache().put(isDataSave, dataSaveFlagTrue);
                DynamicObject objSSC = (DynamicObject) model.getValue("ssccenter");
                Object sscCenter = objSSC.getPkValue();
                // 选中左侧树节点，刷新右侧单据体
                this.refreshRightPage(sscCenter);
                int currIndex = model.getEntryCurrentRowIndex("entryentity");
                this.getPageCache().put(cacheIndex, currIndex + "");
                this.getPageCache().put(cacheName, this.buildCacheName(model));
                // 刷新右侧时设置的值不算修改
                model.setDataChanged(false);
            }
            // On failure the previous row is reselected. Otherwise, after a successful save or
            // after Cancel, the right side is loaded for the current row and the cache is updated.
            if(toLastIndex){
                // 定位上次实体中所选中的行
                String index = this.getPageCache().get(cacheIndex);
                // Falls back to row 0 if the cached index is missing or not numeric.
                cardEntry.selectRows(NumberUtils.toInt(index,0));
            }else {
                DynamicObject objSSC = (DynamicObject) model.getValue("ssccenter");
                Object sscCenter = objSSC.getPkValue();
                this.refreshRightPage(sscCenter);
                int currIndex = model.getEntryCurrentRowIndex("entryentity");
                this.getPageCache().put(cacheIndex, currIndex + "");
                this.getPageCache().put(cacheName, this.buildCacheName(model));
            }
            // 刷新右侧时设置的值不算修改
            model.setDataChanged(false);
        }
    }

    /**
     * 刷新全局
     */
    private void refreshAllPage(QFilter filter){
        // Used by search: it reloads the left list and then the right side for the filter's
        // center.
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");//清空左侧实体内数据
        // 加载新数据到实体中
        this.createNewEntryData(model, filter);//调用新增分录方法
        // The center id passed to refreshRightPage comes from the filter's compared value; a null
        // filter gives a null center.
        Object sscCenter = filter == null ? null : filter.getValue();
        this.refreshRightPage(sscCenter);
    }

    /**
     * 刷新右侧界面
     * sscCenter 任务中心
     */
    private void refreshRightPage(Object sscCenter){

        // 只有选中一行时，才刷新右侧单据体界面
        // 获取选中的结点行号
        EntryGrid billList2 = this.getControl("entryentity");
        // The right side is refreshed only for a single selected row.
        int[] selectRows = billList2.getEntryState().getSelectedRows();

        // With none selected (for example after an empty load) or several selected, the header is
        // reset to the given center with a zero coefficient.
        if (selectRows.length != 1) {
            // 多选、单据体无数据
            IDataModel model = this.getModel();
            model.setValue("ssccenter", sscCenter);
            model.setValue("createorg", sscCenter);
            model.setValue("coefficientshead", 0);

        } else {
            DynamicObject opinionEntryInfo = this.getModel().getEntryRowEntity("entryentity", selectRows[0]);
            // Looks up the stored coefficient document by the selected row's bill type and task
            // type ids.
            DynamicObject dy = TaskRuleUtil.queryTaskCoefficients(opinionEntryInfo.getLong("billtype_Id"), opinionEntryInfo.getLong("tasktype_Id"));
            // 按选中行查询任务量系数单据，设置到单据体、单据头上
            this.initRightPage(dy);
        }
    }

    private void initRightPage(DynamicObject dy) {
        // Returns without touching the view when the save-state flag is "false".
        String dataSaveFlag = this.getPageCache().get(isDataSave);
        if(dataSaveFlagFalse.equals(dataSaveFlag)){
            return;
        }
        // The dirty flag is saved here and restored at the end, so loading stored values does not
        // by itself count as an edit.
        boolean isChanged = this.getModel().getDataChanged();
        IDataModel model = this.getModel();

        // Called before the header lookup below, because it also refreshes the cached
        // taskratioName and taskratioNum.
        HashMap<String, String> bindBill = getBindBillValue();
        String entityKey = bindBill.get("entityKey");
        String entityName = bindBill.get("entityName");
        // 更新单据属性
        model.setValue("bindbillnum", entityKey);
        model.setValue("bindbillname", entityName);

        // Uses the configured source field name as the factor column header when one exists;
        // otherwise the default header text is used.
        String taskratioName = this.getView().getPageCache().get("taskratioName");
        if(this.getView().getPageCache().get("taskratioName")!=null){
            EntryGrid entry = this.getControl("subentryentity");
            LocaleString title = new LocaleString("zh_CN",taskratioName);
            entry.setColumnProperty("taskratio", "header",title);
        }else{
            EntryGrid entry = this.getControl("subentryentity");
            LocaleString title = new LocaleString("zh_CN",ResManager.loadKDString("任务量系数决定因子","CoefficientsEditPlugin_31", "ssc-task-formplugin"));
            entry.setColumnProperty("taskratio", "header",title);
        }
        // Existing sub-rows are removed so the stored rows replace them rather than being added to
        // them.
        this.getModel().deleteEntryData("subentryentity");

        CardEntry opiniontypeentrys = this.getControl("entryentity");
        int[] seq = opiniontypeentrys.getEntryState().getSelectedRows();
        // Like the other readers of the selection, this uses seq[0], so it depends on a row being
        // selected.
        DynamicObject opiniontype = this.getModel().getEntryRowEntity("entryentity", seq[0]);
        DynamicObjectCollection dybb = dy.getDynamicObjectCollection("entryentity");
        // Only details whose task type matches the selected row fill the header and sub-entry; the
        // others are skipped.
        for(DynamicObject dyb : dybb){
            long tasktype = dyb.getLong("tasktype_id");
            long tasktypeid = opiniontype.getLong("tasktype_id");
            if(tasktype!=tasktypeid){
                continue;
            }
            DynamicObject billTypeDb = dy.getDynamicObject("basetype").getDynamicObject("bindbill");
            String bindNumber="";
            if(billTypeDb!=null){
                bindNumber = billTypeDb.getString("number");
            }
            // The bound bill number is cached for click(EventObject), which resolves the factor
            // property from that entity's metadata.
            this.getView().getPageCache().put("bindNumber",bindNumber);
            DynamicObjectCollection cc = dyb.getDynamicObjectCollection("subentryentity");
            model.setValue("distemsions", dy.getString("distemsions"));
            model.setValue("basetype", dy.getLong("basetype_id"));
            model.setValue("coefficientshead", dy.getBigDecimal("coefficientshead"));
            model.setValue("ssccenter",dy.get("ssccenter"));
            model.setValue("createorg",dy.get("ssccenter"));
            // Sub-rows are added only when the matching detail has some.
            if (cc.size() > 0) {
                this.initRightPageEntry(model,cc);
            }
        }
        this.getModel().setDataChanged(isChanged);
    }

    /**
     * 加载数据到系数设置分录
     *
     * @param dataModel 单据模型
     * @param entryInfo 系数设置分录数据
     */
    private void initRightPageEntry(IDataModel dataModel, DynamicObjectCollection entryInfo) {
        // 添加行
        dataModel.batchCreateNewEntryRow("subentryentity", entryInfo.size());
        // 向分录赋值
        for (int i = 0; i < entryInfo.size(); i++) {
            DynamicObject entryInfoOne = entryInfo.get(i);
            // Row i of the grid receives stored row i; copying the stored id lets
            // saveRightPageInfo match grid rows back to stored rows by primary key.
            dataModel.setValue("coefficientssub", entryInfoOne.getBigDecimal("coefficientssub"),i);
            dataModel.setValue("subentryentity.id", entryInfoOne.getString("id"),i);
            dataModel.setValue("taskratio", entryInfoOne.getString("taskratio"),i);// 任务量系数决定因子
            dataModel.setValue("ratioid",entryInfoOne.getString("ratioid"),i);
        }

        this.getView().updateView("subentryentity");// 更新单据体的值，和单据中的值保持一致.
    }

    /**
     * 保存右侧单据信息 保存当前选择结点的单据信息
     */
    public void saveRightPageInfo(Integer lastIndex) {
        IDataModel model = this.getModel();
        DynamicObject opiniontype;

        // Without an index, the selected row and the live sub-entry grid are used. With an index,
        // the row at that index and its nested sub-entry collection are used.
        if(lastIndex == null) {
            CardEntry opiniontypeentrys = this.getControl("entryentity");
            int[] seq = opiniontypeentrys.getEntryState().getSelectedRows();

            // 获取选中行数据
            opiniontype = model.getEntryRowEntity("entryentity", seq[0]);

        }else{
            opiniontype = model.getEntryRowEntity("entryentity", lastIndex);
        }

        // 获取单据行之后，对该对象单据头的任务量系数进行更改。
        BigDecimal coefficientshead = (BigDecimal) model.getValue("coefficientshead");

        // 按业务类型、任务类型查询任务量系数单据
        DynamicObject mainDynamic = TaskRuleUtil.queryTaskCoefficients(opiniontype.getLong("billtype_Id"), opiniontype.getLong("tasktype_Id"));
        // 设置单据头的任务量系数
        mainDynamic.set("coefficientshead", coefficientshead);

        DynamicObjectCollection mainDynamicCo = mainDynamic.getDynamicObjectCollection("entryentity");

        //分录进行更新
        if (mainDynamicCo != null && mainDynamicCo.size() > 0) {
            // The detail row of the stored document whose task type equals the selected row's is
            // merged. If none matches, only the head coefficient is written.
            long tasktypeid = opiniontype.getLong("tasktype_id");
            DynamicObject matchedEntry = null;
            for (DynamicObject mainEntry : mainDynamicCo) {
                if (mainEntry.getLong("tasktype_id") == tasktypeid) {
                    matchedEntry = mainEntry;
                    break;
                }
            }
            if (matchedEntry != null) {

                DynamicObjectCollection dimensionEntryCollection;

                if( lastIndex == null ){
                    // The live grid is read for the current row; the nested collection is read for
                    // the previous row on the confirm path.
                    dimensionEntryCollection = model.getEntryEntity("subentryentity");
                }else{
                    dimensionEntryCollection = opiniontype.getDynamicObjectCollection("subentryentity");
                }

                DynamicObjectCollection subentryentitys = matchedEntry.getDynamicObjectCollection("subentryentity");

                // Primary keys are cast to Long, so these sets hold stored and on-screen key
                // values for matching.
                Set<Long> databaseids = new HashSet<>();
                Set<Long> modelids = new HashSet<>();

                for (DynamicObject subentryentity : subentryentitys) {
                    databaseids.add((Long) subentryentity.getPkValue());
                }

                for (DynamicObject dimensionentry : dimensionEntryCollection) {
                    Object pkValue = dimensionentry.getPkValue();
                    modelids.add((Long) pkValue);
                    BigDecimal coefficientssub = dimensionentry.getBigDecimal("coefficientssub");
                    String taskratio=dimensionentry.getString("taskratio");
                    String ratioid=dimensionentry.getString("ratioid");
                    //如果包含这个id就更新
                    if (databaseids.contains(pkValue)) {
                        for (DynamicObject subentryentity : subentryentitys) {
                            if (pkValue.equals(subentryentity.getPkValue())) {
                                subentryentity.set("coefficientssub", coefficientssub);
                                subentryentity.set("taskratio", taskratio);
                                subentryentity.set("ratioid", ratioid);
                                break;
                            }
                        }
                        continue;
                    }
                    //数据库中不包含，就新增
                    DynamicObject quataEntryDynamic = new DynamicObject(subentryentitys.getDynamicObjectType());
                    quataEntryDynamic.set("coefficientssub", coefficientssub);
                    quataEntryDynamic.set("taskratio", taskratio);
                    quataEntryDynamic.set("ratioid", ratioid);
                    subentryentitys.add(quataEntryDynamic);
                }

                // 删除界面上已不存在的分录
                Iterator<DynamicObject> iterator = subentryentitys.iterator();
                while(iterator.hasNext()){
                    DynamicObject next = iterator.next();
                    if( !modelids.contains(next.getPkValue()) ){
                        iterator.remove();
                    }
                }
            }
        }

        // One document is saved, holding the head coefficient and the merged sub-rows.
        SaveServiceHelper.save(new DynamicObject[] { mainDynamic });

        if( lastIndex == null ){
            // The grid is refreshed only on the current-row path; on the confirm path the right
            // side is reloaded by confirmCallBack afterwards.
            this.getView().updateView("subentryentity");// 更新单据体的值，和单据中的值保持一致
        }
        // 保存成功显示调用公共弹框.
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","CoefficientsEditPlugin_17", "ssc-task-formplugin"));
        //保存完成--不存在改变。 去掉改变标识
        this.getModel().setDataChanged(false);
    }

    /**
     * 获取单据数据
     *
     * @return HashMap<String, String>
     */
    public HashMap<String, String> getBindBillValue() {
        // Loads the task bill for the selected row's bill type and returns its bound bill number
        // and name under the keys "entityKey" and "entityName".
        HashMap<String, String> bindBillValue = new HashMap<>(16);
        CardEntry opiniontypeentry = this.getControl("entryentity");
        int[] seq = opiniontypeentry.getEntryState().getSelectedRows();
        DynamicObject opiniontype = this.getModel().getEntryRowEntity("entryentity", seq[0]);
        // 查询单据的BOS对象值，包括单据编号和单据名称、任务量系数因子系数设置（Drop List字段）
        DynamicObject bindBill = BusinessDataServiceHelper.loadSingle(opiniontype.getLong("billtype_id"),
                "task_taskbill",
                "id, bindbill.number,bindbill.name,entryentityfield.fieldconfiguration,entryentityfield.sourcefieldname,entryentityfield.sourcefieldnumber");
        // 查询不到业务类型的绑定，直接返回空字典。
        if (bindBill == null) {
            // Returns an empty map and leaves the cached factor keys as they were; initRightPage
            // then writes null bind number and name.
            return bindBillValue;
        }
        bindBillValue.put("entityKey", bindBill.getString("bindbill.number"));
        bindBillValue.put("entityName", bindBill.getString("bindbill.name"));


        DynamicObjectCollection entryentityfield = bindBill.getDynamicObjectCollection("entryentityfield");
        if(entryentityfield!=null){
            for(DynamicObject entry : entryentityfield){
                // The first field entry whose configuration value is "80" supplies the factor's
                // source field number and name, which are cached as taskratioNum and
                // taskratioName.
                if("80".equals( entry.getString("fieldconfiguration"))){
                    this.getView().getPageCache().put("taskratioNum",entry.getString("sourcefieldnumber"));
                    this.getView().getPageCache().put("taskratioName",entry.getString("sourcefieldname"));
                    return bindBillValue;
                }
            }
        }
        // With no such entry, both keys are cleared, so the factor button later reports that no
        // factor is configured.
        this.getView().getPageCache().put("taskratioNum",null);
        this.getView().getPageCache().put("taskratioName",null);
        return bindBillValue;
    }

    /**
     * 构造列表排序
     *
     * @param resultList 需要排序的数据
     */
    public static void listSort(List<Map<String, Object>> resultList) {
        // Sorts in place by the "name" value.
        Collections.sort(resultList, new Comparator<Map<String, Object>>() {
            // 重写排序方法
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                String name1 = (String) o1.get("name");
                String name2 = (String) o2.get("name");
                // 创建对中文敏感的比较对象,中文是 Locale.CHINA
                Collator instance = Collator.getInstance(Locale.CHINA);
                // Null names sort first, and two nulls count as equal; for example [null, "b",
                // null] becomes [null, null, "b"].
                if (name1 == null) {
                    if (name2 == null) {
                        return 0;
                    } else {
                        return -1;
                    }
                } else if (name1 != null && name2 == null) {
                    return 1;
                } else {
                    // Non-null names are compared with a Collator for the China locale rather than
                    // by raw character codes.
                    return instance.compare(name1, name2);
                }
            }
        });
    }

    /**
     * 构造实体中单据体中当前选中行数据的名称
     *
     * @param model 单据
     * @return 名称
     */
    private String buildCacheName(IDataModel model) {
        // Produces "task type name-bill type name" for the current left row, such as "T-B"; a null
        // name is appended as "null".
        StringBuilder sb = new StringBuilder();
        DynamicObject tasktype = ((DynamicObject) model.getValue("tasktype"));
        DynamicObject billtype = ((DynamicObject) model.getValue("billtype"));

        sb.append(tasktype.get("name"));
        sb.append('-');
        sb.append(billtype.get("name"));

        return sb.toString();
    }

    @Override
    public void click(SearchClickEvent searchClickEvent) {
        QFilter filter = null;
        Map<String, List<Object>> commonFilterMap = searchClickEvent.getCurrentCommonFilter();

        // A filter is built only when the first common filter field is "createorg.id"; any other
        // search gives a null filter, which loads every center.
        List<Object> fieldNameList = commonFilterMap == null ? null : commonFilterMap.get("FieldName");
        if(fieldNameList != null && fieldNameList.size() > 0) {
            String currentFieldName = fieldNameList.get(0).toString();
            if ("createorg.id".equals(currentFieldName)) {
                Object currentValue = commonFilterMap.get("Value").get(0);
                // The chosen value is cached as "sscid" before the blank check, so afterBindData
                // and the refresh button later reuse it.
                this.getPageCache().put("sscid", currentValue.toString());
                if (StringUtils.isNotBlank(currentValue)) {
                    filter = new QFilter("ssccenter", "=", Long.parseLong(currentValue + ""));
                }
            }
        }
        this.refreshAllPage(filter);
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        if("taskratio".equals(key)){
            // These three cache values are written by getBindBillValue and initRightPage when the
            // right side loads.
            String taskratio = this.getView().getPageCache().get("taskratioNum");
            String taskratioName = this.getView().getPageCache().get("taskratioName");
            String bindNumber = this.getView().getPageCache().get("bindNumber");

            if(kd.bos.util.StringUtils.isEmpty(taskratio)){
                this.getView().showTipNotification(ResManager.loadKDString("业务单据未配置系数因子，请先配置。","CoefficientsEditPlugin_26", "ssc-task-formplugin"));
                return ;
            }

            if(StringUtils.isEmpty(bindNumber)){
                this.getView().showTipNotification(ResManager.loadKDString("业务单据的来源单据被删除，请联系管理员。","CoefficientsEditPlugin_30", "ssc-task-formplugin"));
                return ;
            }

            DynamicProperty taskratioProperty;

            // The factor path is either "field" on the bound bill or "entry.field" inside one of
            // its entries. Example: "a.b.c" has three parts and is rejected; "entry.field" is
            // accepted only when the cached name has no dot.
            String[] split = taskratio.split("\\.");
            int taskratioLength = split.length;
            int taskratioNameLength = taskratioName.split("\\.").length;
            if( taskratioLength  > 2 || (taskratioLength == 2 && taskratioNameLength != 1) ){
                this.getView().showTipNotification(ResManager.loadKDString("业务单据当前配置系数因子不支持，请先配置。","CoefficientsEditPlugin_27", "ssc-task-formplugin"));
                return ;
            }else if( taskratioLength == 1 ){
                // A one-part path is looked up directly on the bound bill's entity type.
                taskratioProperty  = EntityMetadataCache.getDataEntityType(bindNumber).getProperty(taskratio);
            }else{
                String entryName = split[0];
                String fieldName = split[1];
                // The first part must name an entry property; the field is then looked up on that
                // entry's row type.
                DynamicProperty entityProperty = EntityMetadataCache.getDataEntityType(bindNumber).getProperty(entryName);
                if( !(entityProperty instanceof EntryProp) ){
                    this.getView().showTipNotification(ResManager.loadKDString("业务单据当前配置系数因子不支持，请先配置。","CoefficientsEditPlugin_27", "ssc-task-formplugin"));
                    return ;
                }
                EntryProp entryProp = (EntryProp) entityProperty;
                taskratioProperty = entryProp.getDynamicCollectionItemPropertyType().getProperty(fieldName);
            }

            // Only base-data fields are supported, because the lookup list opened below is based
            // on the referenced base entity.
            if(!(taskratioProperty instanceof BasedataProp)){
                this.getView().showTipNotification(ResManager.loadKDString("业务单据配置的类型不是基础类型。","CoefficientsEditPlugin_28", "ssc-task-formplugin"));
                return ;
            }

            // Opens a modal, single-select lookup list of that base entity, limited to enabled
            // records, in a 960 by 580 window. The close callback "taskratio" routes the pick to
            // closedCallBack.
            String baseEntityId = ((BasedataProp)taskratioProperty).getBaseEntityId();
            ListShowParameter para = new ListShowParameter();
            para.setLookUp(true);
            para.setHasRight(true);
            para.setBillFormId(baseEntityId);
            para.setFormId("bos_listf7");

            ListFilterParameter listFilterParameter = new ListFilterParameter();
            QFilter qfilter = new QFilter("enable", "=", "1");
            listFilterParameter.setFilter(qfilter);
            para.setListFilterParameter(listFilterParameter);

            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            para.getOpenStyle().setInlineStyleCss(css);
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setMultiSelect(false); //单选
            para.setShowTitle(false);
            // 操作状态=新增
            para.setStatus(OperationStatus.ADDNEW);
            para.setCloseCallBack(new CloseCallBack(this, "taskratio"));
            this.getView().showForm(para);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // 选择系数因子后回填到当前分录行
        IDataModel model = this.getModel();
        // A dialog closed without a selection returns null, and nothing is changed.
        if( e.getReturnData() == null ){
            return;
        }
        if ("taskratio".equals(e.getActionId())) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)e.getReturnData();
            if(listSelectedRows == null || listSelectedRows.size() ==0){
                return;
            }
            ListSelectedRow listSelectedRow =  listSelectedRows.get(0);
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            String name = listSelectedRow.getName();
            // The pick goes into the current sub-entry row. The name fills the factor column and
            // the primary key fills ratioid, which validEntry uses to find duplicates.
            int currentRowIndex = model.getEntryCurrentRowIndex("subentryentity");
            model.setValue("taskratio", name,currentRowIndex);
            model.setValue("ratioid", primaryKeyValue, currentRowIndex);
        }
    }

    /**
     * 初始化过滤容器的默认任务中心：
     * 优先取IMIC组织参数(imicdimension_bos_org)，其次取sscId参数，再次取当前登录组织，最后取第一个可选组织
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent event) {
        List<FilterColumn> comFilterCols = event.getCommonFilterColumns();
        // Runs only while no center is cached, so later reinitialisations keep the center already
        // chosen.
        String sscId =  this.getPageCache().get("sscid");
        if(sscId == null){
            for(FilterColumn filterColumn : comFilterCols){
                CommonFilterColumn comFilterCol = (CommonFilterColumn)filterColumn;
                // "createorg.name"：任务中心名称
                if(comFilterCol.getFieldName().equals("createorg.name")){
                    String imicOrgId = (String) this.getView().getFormShowParameter().getCustomParam(IMICDIMENSION_BOS_ORG);
                    if(StringUtils.isNotEmpty(imicOrgId)){
                        this.getView().getFormShowParameter().setCustomParam("sscId",imicOrgId);
                    }
                    // After the copy above, the IMIC organization, if given, is read here as the
                    // sscId parameter.
                    sscId = (String) this.getView().getFormShowParameter().getCustomParam("sscId");
                    if(sscId == null){
                        // 判断上下文的组织是否在允许的组织之内，在的话，优先显示
                        String orgId = String.valueOf(RequestContext.get().getOrgId());
                        for(ComboItem comboItem : comFilterCol.getComboItems()){
                            if(comboItem.getValue().equals(orgId)){
                                sscId = orgId;
                                break;
                            }
                        }
                        // 如果上下文的组织不在范围内，取配置范围内的第一个即可
                        if(sscId == null){
                            // Otherwise the first option is used.
                            sscId = comFilterCol.getComboItems().get(0).getValue();
                        }
                    }
                    // 默认值
                    comFilterCol.setDefaultValue(sscId);
                    // Caching "sscid" here is what lets afterBindData filter the left list by this
                    // center.
                    this.getPageCache().put("sscid",sscId);
                    break;
                }
            }
        }
    }

}
