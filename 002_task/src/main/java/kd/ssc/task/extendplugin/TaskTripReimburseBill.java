/*
 * Drives the task-center view of a travel reimbursement bill, with its expense rows ("entries"),
 * loan write-off rows ("loancheckentries") and collection rows ("collectionentries"). After load
 * and bind it sets footer totals, locks or hides amount fields by currency and monthly-balance
 * state, and fills the applicant's picture, position, credit info and related trip order numbers.
 * propertyChanged keeps original and local amounts, write-off pairs and collection amounts in
 * step, using boolean re-entry flags and a "loanChange" page-cache marker so that field writes
 * which raise further change events do not loop. Applicant id and order lists are handed between
 * events through the page cache.
 */
package kd.ssc.task.extendplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.eas.bill.EASTaskTripReimbursebillHandler;
import kd.ssc.task.extendplugin.base.TaskExtendBill;
import kd.ssc.task.util.EasTaskExpenseHelper;
import kd.ssc.task.util.ExchangeRateService;

/**
 * 差旅费报销单扩展
 */
public class TaskTripReimburseBill extends TaskExtendBill implements BeforeF7SelectListener, HyperLinkClickListener, ClickListener {
    /**
     * Re-entry flags for the locapproved and oriapproved branches of propertyChanged. Each is true
     * only while its own branch runs, so a write to the paired field comes back once and then
     * stops. Example: editing oriapproved runs the locapproved branch, whose write back to
     * oriapproved returns at once.
     */
    private boolean hasLocalapprovedCalled = false;
    private boolean hasOriapprovedCalled = false;
    /**
     * Same pairing for checkamountori and checkamount. Each branch also reads the other's flag to
     * skip writing back into the field that started the change.
     */
    private boolean hasAmtoriCalled = false;
    private boolean hasAmtCalled = false;
    /**
     * Comma-joined plane and hotel order numbers from getOrderNumByBillNumber. It stays null
     * unless initPositionAndCostCompany finds a source bill number with linked orders.
     * disEnableFieldByIsMonthlyBalance writes it into every monthly-balance row.
     */
    private String orderNums = null;
    
    /**
     * Page-cache keys for the plane and hotel order lists written by getOrderNumByBillNumber and
     * read by showPlaneForm. A key is only written when that kind of order exists.
     */
    private static final String ORDER_ER_PLANEBILL = "ORDER_ER_PLANEBILL";
    private static final String ORDER_ER_HOTELBILL = "ORDER_ER_HOTELBILL";
    
    private static final String PROPERTYCHANGEDEEP = "propertyChangeDeep";
    /**
     * Page-cache key for the applicant user id set in initPositionAndCostCompany; click reads it
     * to open the credit files form.
     */
    private static final String CHCHE_TASKTRIPREIMBURSEBILL_APPLAYID_VALUE = "CHCHE_TASKTRIPREIMBURSEBILL_APPLAYID_VALUE";
    
    private static final Log logger = LogFactory.getLog(TaskTripReimburseBill.class);
    /**
     * Registers this plugin as the listener for the events the other methods handle: before-F7 on
     * three basedata fields, hyperlinks on the expense grid, and clicks on txttasklevel.
     */
    public void initialize() {
        super.initialize();

        BasedataEdit loanbill = (BasedataEdit)this.getControl("loanbill");
        BasedataEdit expensetype = (BasedataEdit)this.getControl("expensetype");
        BasedataEdit paymode1 = (BasedataEdit)this.getControl("paymode1");
        EntryGrid entriesGrid = (EntryGrid)this.getControl("entries");
        
        // Routes the loan bill, expense type and text pay-mode pickers to beforeF7Select, which
        // filters or restricts each one.
        loanbill.addBeforeF7SelectListener(this);
        expensetype.addBeforeF7SelectListener(this);
        paymode1.addBeforeF7SelectListener(this);
        // Sends hyperlink clicks on the expense grid to hyperLinkClick, which only acts on the
        // ordernum column.
        entriesGrid.addHyperClickListener(this);
        this.addClickListeners(new String[] { "txttasklevel" });

    }
    
    
    /**
     *  跳转到单据界面
     * @param rowIndex
     *            当前页签所在行
     */
    private void showPlaneForm(int rowIndex) {
        // 获取业务数据包
        IDataModel model = this.getModel();
        IFormView view = this.getView();
      //从分录获取订单编号
        String ordernum = (String)model.getValue("ordernum", rowIndex);
        // Rows with no order number open nothing.
        if (StringUtils.isBlank(ordernum)) {
            return;
        }
        
        // Both lists can be null when getOrderNumByBillNumber found no orders of that kind or
        // never ran.
        String planeOrders =(String) this.getPageCache().get(ORDER_ER_PLANEBILL);// 機票訂單
        
        String hotelOrders =(String)this.getPageCache().get(ORDER_ER_HOTELBILL);//酒店訂單
        
        //這里會根據訂單編號 結果 來確定使用哪個表單
        if (kd.bos.dataentity.utils.StringUtils.contains(ordernum, ",")) {// 多个订单
            // A comma means the row holds several orders, as a monthly-balance row does after
            // orderNums is written into it. Both cached lists go to the summary form as the
            // "plane" and "hotel" parameters.
            FormShowParameter parameEdit = new FormShowParameter();
            parameEdit.setFormId("task_tripplaneinfo");
            parameEdit.getOpenStyle().setShowType(ShowType.Modal);// 模态窗口
            Map<String, Object> map = new HashMap<String, Object>();
            // 求出电子机票单号
            map.put("plane", planeOrders);
            // 求出电子酒店单号
            map.put("hotel", hotelOrders);
            parameEdit.setCustomParams(map);
            // 显示form 页面
            this.getView().showForm(parameEdit);
        } else {// 单个订单，跳转到单个订单
        	// The single-order form is picked by whether any plane orders were cached, not by
        	// looking up this number in either list. A non-empty plane list opens the plane order
        	// form; otherwise the hotel order form opens.
        	TaskTripPlanePlugin plg = new TaskTripPlanePlugin();
        	if(StringUtils.isNotEmpty(planeOrders)){
        		plg.showPlaneOrderForm(view, ordernum,"er_staffplanebill",ResManager.loadKDString("员工机票订单","TaskTripReimburseBill_0","ssc-task-ext",new Object[0]));
        	}
        	else{
        		plg.showPlaneOrderForm(view, ordernum,"er_staffhotelbill",ResManager.loadKDString("员工酒店订单","TaskTripReimburseBill_1","ssc-task-ext",new Object[0]));
        	}
        }
    }    
    
    /**
     * Puts a formatted total of keyCol into the grid's floating footer. The sign comes from the
     * first row's currency, or ￥ when there are no rows. The pattern groups thousands and always
     * shows two decimals with no forced leading zero: 1234.5 shows as "￥1,234.50" and a zero sum
     * as "￥.00".
     */
    @SuppressWarnings("unchecked")
    private void setFloatAmountValues(DynamicObjectCollection entries, String keyCol, String entryName, String signColName) {
    	BigDecimal valueSum = (BigDecimal) TaskSumAmountBill.setSumAmountValue(entries,keyCol);
        DecimalFormat dFormat = new DecimalFormat("###,###.00");
    	String sign="￥";
    	//币种符号取自第一行费用明细
    	if (entries.size()>0) {
    		  // The first row's currency must be set, or reading its sign fails; that one sign is
    		  // used for the whole column.
    		  DynamicObject currency = (DynamicObject) entries.get(0).get(signColName);
        	  sign = currency.get("sign").toString();
    	}
        Map<String, String> floatButtomData = new HashMap<String, String>();
        floatButtomData.put(keyCol, sign + dFormat.format(valueSum));
    	EntryGrid entryGrid = (EntryGrid) this.getControl(entryName);
        entryGrid.setFloatButtomData(floatButtomData);
    }
    
    @SuppressWarnings("unchecked")
    //在绑定数据后设置合计行的金额
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after the data is bound to the view, so the totals, visibility and locks below
        // reflect the loaded rows.
        DynamicObject data = this.getModel().getDataEntity();
        //费用明细
        DynamicObjectCollection entries = data.getDynamicObjectCollection("entries");
        //费用明细原币
        this.setSumAmountValues(entries, "ori", "entries", "currency");
        // The original-amount columns are hidden only if every expense row has a rate equal to 1.
        // compareTo ignores scale, so 1.0000 counts, and an empty grid also hides them.
        boolean hideOriAmt = true;
        for(DynamicObject entry : entries) {
            BigDecimal rate = (BigDecimal)entry.get("rate");
            if (rate.compareTo(new BigDecimal("1")) != 0) {
                hideOriAmt = false;
                break;
            }
        }
    	//是否多币种录入
        this.amountUpdateDCtr();
        
        //费用明细含月度结算行时控制相关字段是否可编辑
        this.disEnableFieldByIsMonthlyBalance();
        if (hideOriAmt) {
            this.getView().setVisible(false, new String[]{"oriapprovedwithouttax", "oriapproved"});
        }
        //到账情况
        DynamicObjectCollection collectionentries = data.getDynamicObjectCollection("collectionentries");
        // The collection original amount is editable only when there are two or more collection
        // rows; with exactly one, addRecAmt derives it.
        this.setFieldEditEnable(collectionentries.size() > 1, new String[] { "pamountori" });
        this.setSumAmountValues(collectionentries, "pamountori", "collectionentries", "pcurrency");

        EASTaskTripReimbursebillHandler handler = new EASTaskTripReimbursebillHandler();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Outside view mode, the task's creator is cached as "applierid", which the loan bill F7
        // filter in beforeF7Select uses. Loan bills for that user are then imported. In view mode
        // the key is not set here.
        if (OperationStatus.VIEW != formShowParameter.getStatus()) {
            String taskID = (String)formShowParameter.getCustomParams().get("taskID");
            DynamicObject task = BusinessDataReader.loadSingle(taskID, EntityMetadataCache.getDataEntityType("task_task"));
            if (task != null) {
                DynamicObject applier = task.getDynamicObject("creator");
                getPageCache().put("applierid", Long.valueOf(applier.getLong("id")).toString());
            
                try {
                    // A failed import is logged and shown to the user but not rethrown, so the
                    // form still opens.
                    handler.importLoanbill(applier.getLong("id"), "TravelAccountBill", "evectionLoan");
                } catch (Exception ex) {
                    logger.error("同步借款单出错", ex);
                    this.getView().showMessage(String.format(ResManager.loadKDString("同步借款单出错：%s", "TaskTripReimburseBill_2", "ssc-task-ext", new Object[0]), new Object[]{ex.getMessage()}));
                }
            }
        }
        
        // Footer total for oriapproved on the expense grid, with the first row's currency sign.
        this.setFloatAmountValues(entries, "oriapproved", "entries", "currency");
    }
    
    /**
     * 多币种时本币金额不可编辑, 否则原币金额不可编辑
     */
    private void amountUpdateDCtr() {
        // Multi-currency bills lock the local amount, so users enter original amounts;
        // single-currency bills lock the original amount instead.
        boolean moreCurrency = this.isMoreCurrency();
        if (moreCurrency) {
            this.setFieldEditEnable(false, new String[] { "locapproved" });
        } else {
            this.setFieldEditEnable(false, new String[] { "oriapproved" });
        }
    }
    
    
    /**
     * Same sum-and-format footer logic as setFloatAmountValues: the total of keyValues goes into
     * the keyEntry grid's footer, prefixed with the first row's currency sign.
     */
    @SuppressWarnings("unchecked")
    private void setSumAmountValues(DynamicObjectCollection collectionentries, String keyValues, String keyEntry,
        String currencySign) {
        BigDecimal valueSum = (BigDecimal) TaskSumAmountBill.setSumAmountValue(collectionentries, keyValues);
        DecimalFormat dFormat = new DecimalFormat("###,###.00");
        String sign = "￥";

        if (collectionentries.size() > 0) {
            DynamicObject currency = (DynamicObject) collectionentries.get(0).get(currencySign);
            sign = currency.get("sign").toString();
        }
        Map<String, String> floatButtomData = new HashMap<String, String>();
        floatButtomData.put(keyValues, sign + dFormat.format(valueSum));
        EntryGrid entryGrid = (EntryGrid) this.getControl(keyEntry);
        entryGrid.setFloatButtomData(floatButtomData);
    }
    
    /**
     * 是否多币种
     * @return moreCurrency boolean
     */
    private boolean isMoreCurrency() {
        boolean moreCurrency = false;
        DynamicObjectCollection entries = this.getModel().getDataEntity().getDynamicObjectCollection("entries");
        // A missing header currency gives id 0, so any expense row then counts as a different
        // currency.
        long loccurID = this.getModel().getValue("loccur") == null ? 0 : ((DynamicObject)this.getModel().getValue("loccur")).getLong("id");

        // Returns true at the first row whose currency differs from the local currency; with no
        // rows it returns false. Each row must have a currency set.
        for (DynamicObject entry : entries) {
            long entryCurID = entry.getDynamicObject("currency").getLong("id");
            if (loccurID != entryCurID) {
                moreCurrency = true;
                break;
            }
        }
        return moreCurrency;
    }
    
    /**
     * 费用明细含月度结算行时控制相关字段是否可编辑
     */
    private void disEnableFieldByIsMonthlyBalance() {
        // monthlybalance is read through toString and Boolean.valueOf, so only the text "true", in
        // any case, counts; a null value would fail.
        int entrysSize = this.getModel().getEntryRowCount("entries");// 费用明细
        if (entrysSize > 0) {
            IDataModel model = this.getModel();
            for (int rowIndex = 0; rowIndex < entrysSize; rowIndex++) {
                Boolean isMothlyBalance = Boolean.valueOf(model.getValue("monthlybalance", rowIndex).toString());
                if (isMothlyBalance) {
                    // Any monthly-balance row disables locapproved for the whole view. It also
                    // locks that row's amount, tax and rate fields and writes orderNums into its
                    // ordernum. The value written is null if orderNums has not been set yet.
                    this.getView().setEnable(false, new String[] { "locapproved" });
                    this.setFieldEditEnable(false, rowIndex, new String[] {"locapproved", "expensetype", "taxrate",
                            "tax", "voucherdesc", "rate", "oriapproved"});
                    //月度结算行写入订单编号
                    model.setValue("ordernum", orderNums, rowIndex);
                }
                //所有行订单编号都不能编辑
                this.setFieldEditEnable(false, rowIndex, new String[] { "ordernum" });
            }
        }
    }
    
    /**
     * Hides one of the two pay-mode fields for each collection row, then sets write-off field
     * visibility by currency. Finally fills the applicant area through initPositionAndCostCompany.
     */
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        int payModeSize = this.getModel().getEntryRowCount("collectionentries");
        if (payModeSize > 0) {
            for (int i = 0; i < payModeSize; i++) {
                // 支付方式有值时隐藏文本类型, 否则隐藏F7类型
                if (StringUtils
                    .isNotEmpty((String)this.getModel().getValue("paymode", i))) {
                    this.setFieldEditVisible(false, "paymode1");// 隐藏文本类型
                } else {
                    this.setFieldEditVisible(false, "paymode");// 隐藏F7类型
                }
            }
        }
        // With mixed currencies, checkamountori is shown and checkamount is locked, so write-offs
        // are entered in original currency and checkamount follows from the rate.
        if (isMoreCurrency()) {
            // 多币别的时候显示核销的原币
            this.setFieldEditVisible(Boolean.TRUE, "checkamountori");
            this.setFieldEditEnable(false, new String[] { "checkamount" });
        } else {
            this.setFieldEditVisible(Boolean.FALSE, "checkamountori");
        }

        // 成本公司. 申请人. 岗位. 申请人信用等级
        this.initPositionAndCostCompany();

    }
    
    /**
     * 初始化岗位.成本公司
     */
    public void initPositionAndCostCompany() {
        // Cost company and cost department labels come from the first expense row and stay empty
        // when there are no rows.
        DynamicObject data = this.getModel().getDataEntity();
        DynamicObjectCollection entries = data.getDynamicObjectCollection("entries");
        String costcompany = "";
        String costdept = "";
        if (entries.size() > 0) {
            //成本公司
            DynamicObject companycurrency = (DynamicObject)entries.get(0).get("costcompany");
            if (companycurrency != null) {
                costcompany = companycurrency.getString("name");
            }
            //费用承担部门
            costdept = ((DynamicObject) entries.get(0)).getString("costdept");
        }
        //显示 页面UI项	
        Label costcompanyv = (Label) this.getControl("costcompanyv");
        Label costdeptv = (Label) this.getControl("costdeptv");

        costcompanyv.setText(costcompany);
        costdeptv.setText(costdept);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String taskID =(String) formShowParameter.getCustomParams().get("taskID");
        // pooltype and sourcebillnumber come from the parent view's parameters. pooltype falls
        // back to the "pooltype-mytask" key and must end up non-null for the equals check below.
        FormShowParameter parFormShowPara = this.getView().getParentView().getFormShowParameter();
        String pooltype =(String) parFormShowPara.getCustomParams().get("pooltype");
        String sourcebillnumber = (String) parFormShowPara.getCustomParams().get("sourcebillnumber");
        String applierid = "";
        if (StringUtils.isNull(pooltype)) {
            pooltype = (String) parFormShowPara.getCustomParams().get("pooltype-mytask");
        }
        // Fills orderNums and caches the plane and hotel lists that showPlaneForm reads later.
        if (StringUtils.isNotEmpty(sourcebillnumber)) {// 出差报销单单号
            // 根据单号取出对应的订单编号
            orderNums = this.getOrderNumByBillNumber(sourcebillnumber);
        }
        DynamicObject task = null;
        // Pool type "2" reads the task from task history; any other value reads the live task. The
        // task must exist, since its creator is used unconditionally.
        if (!pooltype.equals("2")) { // 2 取历史任务
            task = BusinessDataReader.loadSingle(taskID,
                        EntityMetadataCache.getDataEntityType("task_task"));
        } else {
            task = BusinessDataReader.loadSingle(taskID,
                        EntityMetadataCache.getDataEntityType("task_taskhistory"));
        }
        
        DynamicObject applier = task.getDynamicObject("creator");
        applierid = String.valueOf(applier.getLong("id"));
        String picturefield =(String) applier.get("picturefield");
        String position = "";
        // Position is taken from the first row of the user's entryentity and stays empty if the
        // user has none.
        DynamicObject bosorg = BusinessDataServiceHelper.loadSingle(applierid, "bos_user");
        if (bosorg != null && bosorg.getDynamicObjectCollection("entryentity").size() > 0) {
            DynamicObject firstrow = (DynamicObject)bosorg.getDynamicObjectCollection("entryentity").get(0);
            if (firstrow != null) {
                position = firstrow.getString("position");
            }
        }
        

        Label positionLabel = (Label) this.getControl("position");
        positionLabel.setText(position);// 岗位
        
        // Kept under its own key for the credit-level click; afterBindData caches the same id as
        // "applierid" for the loan filter.
        this.getPageCache().put(CHCHE_TASKTRIPREIMBURSEBILL_APPLAYID_VALUE, applierid);
        // 申请人信用等级
        EasTaskExpenseHelper.showCreditInfoForm(this.getView(), applier.getLong("id"));
        Image picture = (Image) this.getControl("imageap");

        picture.setUrl(picturefield);
        // producttypeid is hidden only when its value is exactly one space; a null value would
        // fail this comparison.
        String product =(String) this.getModel().getValue("producttypeid");
        if( product.equals(" ")  ){
        	this.getView().setVisible(Boolean.FALSE, new String[] { "producttypeid" });
        }
        
    }
    
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Opens the credit files for the applicant cached by initPositionAndCostCompany; the id is
        // null if that has not run.
        if ("txttasklevel".equals(key)) {//信用申请等级/信用等级
            String userId = this.getPageCache().get(CHCHE_TASKTRIPREIMBURSEBILL_APPLAYID_VALUE);
            IFormView view = this.getView();
            EasTaskExpenseHelper.showCreditFilesForm(view, userId);
        }
    }

      
    /**
     * <li>根据出差报销单号向er_tripreimbursebill获取源单id</li>
     * <li>根据源单id向er_tripreqbill获取出差申请单号</li>
     * <li>根据出差申请单号向er_planebill、er_hotelbill获取机票和酒店订单编号</li>
     * 机票和酒店订单编号分别存入页面缓存
     *  
     * @param billnumber 出差报销单号
     * @return 以逗号分隔的订单编号
     */
    private String getOrderNumByBillNumber(String billnumber)
    {
        // Returns null, and caches nothing, when the bill number is empty, the reimbursement bill
        // or its source is not found, or the request has no number.
        String orderNums = null;
        if(StringUtils.isEmpty(billnumber))
        {
            return orderNums;
        }
        
        ORM orm = ORM.create();
        //1.根据出差报销单号向er_tripreimbursebill获取源单id
        DynamicObject tripreimbursebill = orm.queryOne("er_tripreimbursebill",
                "id,sourcebillid", new QFilter[] { new QFilter("billno", "=", billnumber) });
        if (null == tripreimbursebill) {
            return orderNums;  
        }
        // sourcebillid is read as a String, and the trip request is looked up by that id.
        String sourcebillid = (String) tripreimbursebill.get("sourcebillid");
        if (StringUtils.isBlank(sourcebillid)){	
            return orderNums;
        }
        
        // The trip request must exist for this id, or reading billno fails.
        DynamicObject tripreqbill = orm.queryOne("er_tripreqbill", "id, billno",
                new QFilter[] { new QFilter("id", "=", sourcebillid) });
        String oabillno = (String) tripreqbill.get("billno");
        if (StringUtils.isBlank(oabillno)){	
            return orderNums;
        }
        //2. 根据出差申请单号加载机票订单信息
        DataSet planDataSet = orm.queryDataSet("kd.ssc.task.extendplugin.TaskTripReimburseBill.getOrderNumByBillNumber.plan", "er_planebill","id,ordernum",new QFilter[] { new QFilter("oabillnum", "=", oabillno) });
        //3. 根据出差申请单号加载酒店订单信息
        DataSet hotelDataSet =orm.queryDataSet("kd.ssc.task.extendplugin.TaskTripReimburseBill.getOrderNumByBillNumber.hotel", "er_hotelbill","id,ordernum",new QFilter[] { new QFilter("oabillnum", "=", oabillno) });
        // One builder holds all orders, plane first and then hotel, for orderNums; the other two
        // keep each kind apart for the page cache.
        StringBuilder sbOrdernum = new StringBuilder();
        StringBuilder sbPlaneOrder = new StringBuilder();
        StringBuilder sbHotelOrder = new StringBuilder();
        
        // The finally block closes both data sets even when converting them to collections throws.
        try {
            //4. 机票订单编号
            DynamicObjectCollection planCollection = ORMUtil.toDynamicObjectCollection(planDataSet, "er_planebill");
            for (DynamicObject dynamicObject : planCollection) {
                sbOrdernum.append(dynamicObject.getString("ordernum"));
                sbOrdernum.append(',');
                sbPlaneOrder.append(dynamicObject.getString("ordernum"));
                sbPlaneOrder.append(',');
            }
            
    //5.酒店订单编号
            DynamicObjectCollection hotelcollection = ORMUtil.toDynamicObjectCollection(hotelDataSet, "er_hotelbill");
            for (DynamicObject dynamicObject : hotelcollection) {
                sbOrdernum.append(dynamicObject.getString("ordernum"));
                sbOrdernum.append(',');
                sbHotelOrder.append(dynamicObject.getString("ordernum"));
                sbHotelOrder.append(',');
            }
        } finally {
            if (planDataSet != null) {
                planDataSet.close();
            }
            if (hotelDataSet != null) {
                hotelDataSet.close();
            }
        }
        
        // Drops the trailing comma. Example: plane P1 and P2 with hotel H1 build "P1,P2,H1," and
        // return "P1,P2,H1"; "P1,P2" and "H1" are cached separately.
        if(sbOrdernum.length()>0){
            orderNums=sbOrdernum.substring(0, sbOrdernum.length()-1);
        }
        if(sbPlaneOrder.length()>0){
            String planeOrders=sbPlaneOrder.substring(0,sbPlaneOrder.length()-1);
            this.getPageCache().put(ORDER_ER_PLANEBILL, planeOrders);
        }
        // With no hotel orders the hotel key is left as it was, not cleared.
        if(sbHotelOrder.length()>0){
            String hotelOrders=sbHotelOrder.substring(0,sbHotelOrder.length()-1);
            this.getPageCache().put(ORDER_ER_HOTELBILL, hotelOrders);
        }
        return orderNums;
    }
    
    /**
     * Only the first entry of the change set is used. Each branch below writes related fields, and
     * those writes raise this event again, which is why the flag checks at the top of some
     * branches are needed.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        ChangeData changeData = e.getChangeSet()[0];
        if ("locapproved".equals(propertyName)) {
            // A re-entry guard. Setting oriapproved below would otherwise fire propertyChanged
            // again and recompute locapproved in a loop. The flag is cleared once this branch
            // finishes.
            if (this.hasLocalapprovedCalled)
                return;
            
            this.hasLocalapprovedCalled = true;
            // Derives the original amount from the new local amount using the row's rate and the
            // row currency's precision. Then it has addRecAmt refresh the single collection row.
            BigDecimal amtloc = (BigDecimal)changeData.getNewValue();
            // 汇率
            BigDecimal exchangerate = (BigDecimal)model.getValue("rate", changeData.getRowIndex());
            //原币金额
            BigDecimal oriAmt = (BigDecimal)model.getValue("oriapproved", changeData.getRowIndex());
            // 原币精度
            int oriPrec = ((DynamicObject)model.getValue("currency", changeData.getRowIndex())).getInt("amtprecision");
            // The original amount is rounded
            // half-up to the currency's precision. Example: 100.00 local at rate 3 with precision
            // 2 gives 33.33.
            oriAmt = amtloc.divide(exchangerate, oriPrec, RoundingMode.HALF_UP);
            
            //原币金额反算
            model.setValue("oriapproved", oriAmt, changeData.getRowIndex());
            
            // The old value must be non-null for this subtraction.
            BigDecimal amtloc_old = (BigDecimal)changeData.getOldValue();
            BigDecimal addLocAmt = amtloc.subtract(amtloc_old);
            this.addRecAmt(model, addLocAmt);
            this.hasLocalapprovedCalled = false;
        } else if ("oriapproved".equals(propertyName)) {
            if (this.hasOriapprovedCalled)
                return;
            
            // This guard breaks the loop with the locapproved branch. It is cleared once this
            // branch finishes.
            this.hasOriapprovedCalled = true;
            //原币金额
            BigDecimal oriAmt = (BigDecimal)changeData.getNewValue();
            // 汇率
            BigDecimal exchangerate = (BigDecimal)model.getValue("rate", changeData.getRowIndex());
            
            // Computes local amount from original times rate, rounded half-up to the local
            // currency's precision. Example: 100 at rate 6.5 gives 650.00; the locapproved branch
            // then divides back to 100.00, and its write to oriapproved stops at this branch's
            // flag.
            BigDecimal amtloc = oriAmt.multiply(exchangerate);
            int oriPrec = ((DynamicObject)model.getValue("loccur")).getInt("amtprecision");
            amtloc = amtloc.setScale(oriPrec, RoundingMode.HALF_UP);
            //本币金额正算
            model.setValue("locapproved", amtloc, changeData.getRowIndex());
            // Refreshes the oriapproved footer from live model values, since the bound collection
            // may not yet reflect the edit.
            this.setSumAmountValues2("oriapproved", "entries", "currency");
            this.hasOriapprovedCalled = false;
        }
        else if("tax".equals(propertyName))
        {
        	// Pre-tax hotel expense = hotel expense − tax. Example: 500 − 30 gives 470.
        	BigDecimal hotelexpense = (BigDecimal)model.getValue("hotelexpense", changeData.getRowIndex());//报销金额
        	BigDecimal tax = (BigDecimal)changeData.getNewValue();//税额
        	
        	BigDecimal hotelexpensewithouttax = hotelexpense.subtract(tax);//不含税金额
        	model.setValue("hotelexpensewithouttax", hotelexpensewithouttax, changeData.getRowIndex());
        }
        else if("pamountori".equals(propertyName))
        {//到账金额          
            // Converts the edited collection original amount to local amount at the row's pay
            // rate, rounded to the local currency's precision.
            BigDecimal amtOri = (BigDecimal)changeData.getNewValue();//原币
            BigDecimal payrate = (BigDecimal)model.getValue("payrate", changeData.getRowIndex());//到账汇率
            BigDecimal pamount = (BigDecimal)model.getValue("pamount", changeData.getRowIndex());//到账金额本位币
                       
            int locPrec = ((DynamicObject)model.getValue("loccur")).getInt("amtprecision");
            
            BigDecimal amtLoc = amtOri.multiply(payrate).setScale(locPrec, RoundingMode.HALF_UP);//本币
            
            //本币金额正算
            int lastCollectionentryIndex = this.getModel().getEntryRowCount("collectionentries")-1;//获取到账金额最后一行的序号
            // Only rows other than the last get their local amount here; the last row is settled
            // below, either as a balancing figure or as the converted amount.
            if( lastCollectionentryIndex != changeData.getRowIndex()){
            	model.setValue("pamount", amtLoc, changeData.getRowIndex());
            }

            // Totals of expense and write-off amounts, in both currencies, used for the balance
            // check below.
            BigDecimal oriapprovedSum = new BigDecimal("0");
            BigDecimal locapprovedSum = new BigDecimal("0");
    	    int entrySize = this.getModel().getEntryRowCount("entries");//费用明细
    	    if(entrySize>0)
    	    {
    		    for(int i=0;i<entrySize;i++)
    		    {
    			    BigDecimal oriapproved = (BigDecimal)this.getModel().getValue("oriapproved", i);
    			    BigDecimal locapproved = (BigDecimal)this.getModel().getValue("locapproved", i);
    			    oriapprovedSum = oriapprovedSum.add(oriapproved);//原币累加值
    			    locapprovedSum = locapprovedSum.add(locapproved);//本币累加值
    		    }
       	    }
    	    
    	    BigDecimal checkamountoriSum = new BigDecimal("0");//核销金额原币累加
      	    BigDecimal checkamountSum = new BigDecimal("0");//核销金额累加
      	    int loancheckSize = this.getModel().getEntryRowCount("loancheckentries");//借款核销分录
    	    if(loancheckSize>0)
    	    {
    		    for(int i=0;i<loancheckSize;i++)
    		    {
    			    BigDecimal checkamountori = (BigDecimal)this.getModel().getValue("checkamountori", i);
    			    BigDecimal checkamount = (BigDecimal)this.getModel().getValue("checkamount", i);
    			    checkamountoriSum = checkamountoriSum.add(checkamountori);//核销原值累加值
    			    checkamountSum = checkamountSum.add(checkamount);//核销本币累加值
    		    }
       	    }
    	    
    	    BigDecimal pamountoriSum = new BigDecimal("0");
    	    BigDecimal pamountSum = new BigDecimal("0");
    	    // Sums local amounts of every collection row except the last; the last row takes the
    	    // remainder when the bill balances.
    	    BigDecimal pamountSumNotLast = new BigDecimal("0");
    	    int collectionentrySize = this.getModel().getEntryRowCount("collectionentries");//到帐信息
    	    if(collectionentrySize>0)
    	    {
    		    for(int i=0;i<collectionentrySize;i++)
    		    {
    			    BigDecimal pamountori = (BigDecimal)this.getModel().getValue("pamountori", i);    			   
    			    BigDecimal pamountForSum = (BigDecimal)this.getModel().getValue("pamount", i);
    			    if (i != collectionentrySize - 1) {
    			    	pamountSumNotLast = pamountSumNotLast.add(pamountForSum);
					}
    			    pamountoriSum = pamountoriSum.add(pamountori);//原值累加值
    			    pamountSum = pamountSum.add(pamountForSum);//累加值
    		    }
       	    }    	  
    	    
    	    // If collected plus written-off originals equal the expense originals, the last row's
    	    // local amount absorbs the rounding. Example: expenses 1000/7000, write-offs 200/1400,
    	    // collection rows 300 and 500 with first local 2100; the last local becomes 7000 −
    	    // 1400 − 2100 = 3500.
    	    if (pamountoriSum.add(checkamountoriSum).compareTo(oriapprovedSum) == 0) {
    	    	// 到账原币与核销原币之和等于报销原币时, 最后一行到账本币取本币差额
    	    	BigDecimal approvedAndCheckDiff = locapprovedSum.subtract(checkamountSum);
    	    	BigDecimal locapprovedDiff = approvedAndCheckDiff.subtract(pamountSumNotLast);
				// Every pamount write raises the pamount branch, which re-totals amountencashed.
				model.setValue("pamount", locapprovedDiff,lastCollectionentryIndex);
			}else{
				// When not balanced, the changed row keeps its converted local amount, including
				// the last row.
				model.setValue("pamount", amtLoc, changeData.getRowIndex());
			}
            // Refreshes the collection footer total of original amounts.
            setPamountOriSum();
        }
        else if ("checkamount".equals(propertyName)) {
        	// "1" is set during a loan bill pick once the first checkamount pass has run. It stops
        	// the loanbill branch's later direct write of checkamount from recomputing
        	// checkamountori.
        	if ("1".equals(this.getPageCache().get("loanChange"))) {
				return;
			}
            // Set while this branch runs, so the checkamountori branch does not write checkamount
            // back.
            if (this.hasAmtCalled)
                return;
            this.hasAmtCalled = true;
            BigDecimal amtloc_old = (BigDecimal)changeData.getOldValue();
            amtloc_old = amtloc_old == null ? BigDecimal.ZERO : amtloc_old;
            BigDecimal amtloc = (BigDecimal)changeData.getNewValue();

            // Precision is reloaded from bd_currency for the first expense row's currency.
            DynamicObject currency = (DynamicObject)model.getValue("currency", 0);
            int oriPrec = 2;
            if (currency != null) {
                currency = BusinessDataServiceHelper.loadSingle(currency.get("id"), "bd_currency",
                    "id,number,name,amtprecision");
                // 原币精度
                oriPrec = currency.getInt("amtprecision");
            }
            // Currency and exchange rate are read from row 0 of the expense entries, whichever loan
            // check row changed. If currency is missing, precision defaults to 2.
            BigDecimal oriAmt = amtloc.divide((BigDecimal)model.getValue("rate", 0), oriPrec, RoundingMode.HALF_UP);
            // 将核销金额反算回核销金额（ori）
            if (!this.hasAmtoriCalled)

                model.setValue("checkamountori", oriAmt, changeData.getRowIndex());
            // 模态更新收款金额
            addRecAmt(model, BigDecimal.ZERO);
            // Advances the marker from "0" to "1" only during a loan bill pick; ordinary edits
            // leave it unset.
            if ("0".equals(this.getPageCache().get("loanChange"))) {
				this.getPageCache().put("loanChange", "1");
			}
            this.hasAmtCalled = false;
        } else if ("checkamountori".equals(propertyName)) {
            if (this.hasAmtoriCalled)
                return;
            this.hasAmtoriCalled = true;
            // The rate is taken from the first expense row, and the local amount is always rounded
            // to two decimals. Example: 33.33 × 3 gives 99.99.
            BigDecimal rate = (BigDecimal)model.getValue("rate", 0);
            BigDecimal amtori_old = (BigDecimal)changeData.getOldValue();
            BigDecimal amtori = (BigDecimal)changeData.getNewValue();
            BigDecimal amtloc = amtori.multiply(rate).setScale(2, RoundingMode.HALF_UP);
            // 将核销原币反算回核销金额（loc）
            if (!this.hasAmtCalled) {
                model.setValue("checkamount", amtloc, changeData.getRowIndex());
            }
            // 模态更新收款金额
            addRecAmt(model, BigDecimal.ZERO);

            this.hasAmtoriCalled = false;
        }else if("loanbill".equals(propertyName)){
        	// Marks a loan bill pick in progress, so the first checkamount pass can tell itself
        	// apart from the direct write later in this branch.
        	this.getPageCache().put("loanChange", "0");
        	DynamicObject loanbill = (DynamicObject)changeData.getNewValue();
        	// Clearing the loan bill only resets the marker; the row's other write-off fields keep
        	// their values.
        	if (loanbill == null) {
        		this.getPageCache().put("loanChange", null);
				return;
			}
        	DynamicObject loanbillOld = (DynamicObject)changeData.getOldValue();
        	// isExist returns true when no other row holds this loan bill.
        	boolean isExist = isExist(Long.parseLong(loanbill.get("id").toString()),changeData.getRowIndex());
        	if (isExist) {
				Object amountBalance = loanbill.get("amountbalance");
				BigDecimal rate = (BigDecimal)model.getValue("rate", 0);
				// checkamountori is written first, and its cascade sets checkamount to amtori ×
				// rate. Example: balance 100 at rate 3 gives 33.33 and then 99.99. The direct
				// write below sets checkamount to 100 without recomputing the original amount.
				BigDecimal amtori = ((BigDecimal)amountBalance).divide(rate,2,RoundingMode.HALF_UP);
				model.setValue("sourcebillexpensetype", loanbill.get("expensetype"), changeData.getRowIndex());
				model.setValue("sourcebillcause", loanbill.get("cause"), changeData.getRowIndex());
				model.setValue("sourcebillamountbalance", amountBalance, changeData.getRowIndex());
				model.setValue("checkamountori", amtori,changeData.getRowIndex());
				model.setValue("checkamount", amountBalance,changeData.getRowIndex());
				model.setValue("sourcebillid", loanbill.get("easid"), changeData.getRowIndex());
				model.setValue("sourcebillentryid", loanbill.get("entryid"), changeData.getRowIndex());
			}else {
				// A duplicate is rejected by restoring the previous value, which raises this
				// branch again with the old loan bill.
				this.getModel().setValue("loanbill", loanbillOld, changeData.getRowIndex());
			}
        	this.getPageCache().put("loanChange", null);
        }else if("pcurrency".equals(propertyName))
        {
        	// Takes the rate from the er_exchangeratetable rate table, from the pay currency to
        	// the local currency at the current date. A missing rate falls back to 1.0000. The
        	// local currency must be set.
        	DynamicObject currency = (DynamicObject)changeData.getNewValue();
        	DynamicObject loccur =(DynamicObject) model.getValue("loccur");
        	List<Object> tablePks = QueryServiceHelper.queryPrimaryKeys("ssc.TaskTripReimburseBill.bd_exratetable", "bd_exratetable", new QFilter[]{new QFilter("number","=","er_exchangeratetable")} , null, 1);
            if (currency != null && tablePks != null && tablePks.size() > 0) {
                ExchangeRateService service = new ExchangeRateService();
                BigDecimal excg =service.getExchangeRate((Long) tablePks.get(0), (Long)currency.getPkValue(), (Long)loccur.getPkValue(), new Date());
                if( excg == null ){
                    excg = new BigDecimal("1.0000");
                }
                model.setValue("payrate", excg, changeData.getRowIndex());//到账汇率
                
                BigDecimal pamount = (BigDecimal)model.getValue("pamount", changeData.getRowIndex());//到账本币
                
                //计算原值
                int oriPrecRec = ((DynamicObject)currency).getInt("amtprecision");
                // Recomputes the original amount from the existing local amount. Example: 700 at
                // rate 7 gives 100.00; that write raises the pamountori branch.
                BigDecimal recOriAmt = pamount.divide(excg, oriPrecRec,RoundingMode.HALF_UP);
                model.setValue("pamountori", recOriAmt, changeData.getRowIndex());
            }
        }else if("pamount".equals(propertyName))
        {
     	    // Already-collected amount = sum of local amounts over all collection rows; with no
     	    // rows it is left as is.
     	    int pamoutSize = this.getModel().getEntryRowCount("collectionentries");//到帐信息
     	    if(pamoutSize>0)
     	    {
     		    BigDecimal pamountSum = new BigDecimal("0");
     		    for(int i=0;i<pamoutSize;i++)
     		    {
     			    BigDecimal curPamount = (BigDecimal)this.getModel().getValue("pamount", i);
     			    pamountSum = pamountSum.add(curPamount);//累加值
     		    }
     		    
     		    model.setValue("amountencashed", pamountSum);//累加到已收金额
        	}
        }
        
    }
    
    /**
     * 计算不含税金额 = 金额 - 税额
     * @param model IDataModel
     * @param rowIndex int
     * @param amountAppproved BigDecimal
     * @param tax BigDecimal
     */
    protected void calcTax(IDataModel model, int rowIndex, BigDecimal amountAppproved, BigDecimal tax) {
        // 原币精度
        @SuppressWarnings("unused")
        int oriPrec = ((DynamicObject)model.getValue("currency", rowIndex)).getInt("amtprecision");
        // 汇率
        @SuppressWarnings("unused")
        BigDecimal exchangerate = (BigDecimal)model.getValue("rate", rowIndex);
        // Writes amount − tax into the row's pre-tax hotel expense.
        BigDecimal amountwithouttax = amountAppproved.subtract(tax);
        // 金额(不含税金额)
        model.setValue("hotelexpensewithouttax", amountwithouttax, rowIndex);
    }
    
    /**
     * Rebuilds the collection grid footer from the current original-amount total, using the sign
     * of the current "currency" value.
     */
    private void setPamountOriSum() {
        // 获取当前到账原币总合值
        BigDecimal pamountoriForSum = this.getSKPamontoriSum();
       // 获取当前币种标识
        String sign = this.getCurrentcyTag();
      // 构建合计行集合主数据
        Map<String, String> floatButtomData = this.buildGradeSumData(pamountoriForSum, sign);
        // 设置合计行中到账原币总合值;
        this.setSumValue(floatButtomData);
    }

    private void setSumValue(Map<String, String> floatButtomData) {
        EntryGrid entryGrid = (EntryGrid) this.getControl("collectionentries");
        entryGrid.setFloatButtomData(floatButtomData);
    }

    /**
     * Formats like the other footers: sign followed by grouped thousands and two decimals, e.g.
     * 2500 becomes sign + "2,500.00".
     */
    private Map<String, String> buildGradeSumData(BigDecimal pamountoriForSum, String sign) {
        Map<String, String> floatButtomData = new HashMap<String, String>();
        DecimalFormat dFormat = new DecimalFormat("###,###.00");
        
        floatButtomData.put("pamountori", (sign + dFormat.format(pamountoriForSum)));
       
        return floatButtomData;
    }

    // 获取币种标识
    private String getCurrentcyTag() {
        // Reads "currency" without a row index; the value must be set or reading its sign fails.
        DynamicObject currencyDyObj = (DynamicObject)this.getModel().getValue("currency");
        String sign = currencyDyObj.get("sign").toString();
        return sign;
    }

    // 获取原币中到账金额的合值
    private BigDecimal getSKPamontoriSum() {
        // Sums pamountori over all collection rows; zero when there are none.
        BigDecimal pamountoriForSum = new BigDecimal("0");
        int collectionentrySizeForSum = this.getModel().getEntryRowCount("collectionentries");//到帐信息
        if (collectionentrySizeForSum > 0) {
            for (int i = 0; i < collectionentrySizeForSum; i++) {
                BigDecimal pamountori = (BigDecimal) this.getModel().getValue("pamountori", i);
                pamountoriForSum = pamountoriForSum.add(pamountori);
            }
        }
        return pamountoriForSum;
    }

    /**
     * 校验是否选择同一个借款单
     * @param loanbillID 借款单ID
     * @param index 分录索引
     * @return true, 没有被选择
     * false 已经选择了该借款单
     */
    private boolean isExist(long loanbillID, int index) {
        // Skips the row being edited and rows with no loan bill. It shows a message and returns
        // false at the first other row holding the same id.
        int loancheckentriesCount = this.getModel().getEntryRowCount("loancheckentries");
        for (int i = 0; i < loancheckentriesCount; i++) {
            // 获取每一行借款信息
            DynamicObject obj = ((DynamicObject)this.getModel().getValue("loanbill", i));
            if(index != i && obj != null)
            {
            	// 获取借款信息对应的ID
                long id = (Long)obj.get("id");
                if (loanbillID == id) {
                    // 如果ID相同则提示
                    this.getView().showMessage(ResManager.loadKDString("此借款单号已经录入，请重新录入", "TaskTripReimburseBill_3", "ssc-task-ext", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }
    // 深度增减次数计数
    private int add = 0;
    private int sub = 0;
    
    /**
     * Increments a nesting depth kept in the page cache under the literal key
     * "PROPERTYCHANGEDEEP"; a missing value starts at 1.
     */
    private void autoAddPropertyChangeDeep() {
        Integer propertyChangeDeepInt = 0;
        String propertyChangeDeepObj = (String) this.getPageCache().get("PROPERTYCHANGEDEEP");
        if (propertyChangeDeepObj == null) {
            propertyChangeDeepInt++;
        } else {
            propertyChangeDeepInt = Integer.valueOf(propertyChangeDeepObj);
            propertyChangeDeepInt++;
        }
        this.getPageCache().put("PROPERTYCHANGEDEEP", propertyChangeDeepInt.toString());
        add++;
    }

    private void autosubPropertyChangeDeep(IDataModel model) {
        String propertyChangeDeepObj = (String) this.getPageCache().get("PROPERTYCHANGEDEEP");
        // Needs a prior increment, since a missing value fails to parse. When the depth drops to
        // zero, amountencashed is recalculated.
        Integer propertyChangeDeepInt = Integer.valueOf(propertyChangeDeepObj);
        propertyChangeDeepInt--;
        if (propertyChangeDeepInt == 0) {
            //计算已收金额
            this.calAmountencashed(model);
        }
        this.getPageCache().put("PROPERTYCHANGEDEEP", propertyChangeDeepInt.toString());
        sub++;
    }
    // 计算已收金额
    private void calAmountencashed(IDataModel model) {
        // Same total as the pamount branch: sum of collection local amounts into amountencashed.
        int pamoutSize = this.getModel().getEntryRowCount("collectionentries");//到帐信息
        if (pamoutSize > 0) {
            BigDecimal pamountSum = new BigDecimal("0");
            for (int i = 0; i < pamoutSize; i++) {
                BigDecimal curPamount = (BigDecimal) this.getModel().getValue("pamount", i);
                pamountSum = pamountSum.add(curPamount);//累加值
            }

            model.setValue("amountencashed", pamountSum);//累加到已收金额
        }
    }
    //到账信息只有一行时, 到账金额原币 = 非月度结算行的报销原币合计 - 核销原币合计
    private void addRecAmt(IDataModel model, BigDecimal addLocAmt) {
        // Acts only when there is exactly one collection row; with none or several, nothing
        // changes.
        if (this.getModel().getEntryRowCount("collectionentries") == 1) {
			BigDecimal amountapprovedoriSum = this.getAmountapprovedoriSum();
			BigDecimal checkamountoriSum = this.getCheckamountori();
			// Example: non-monthly expense originals of 1000 (a monthly row of 300 excluded) and
			// write-off originals of 200 give 800. Writing it raises the pamountori branch, which
			// then sets local amounts.
			BigDecimal pamountoriSum = amountapprovedoriSum.subtract(checkamountoriSum);
			model.setValue("pamountori", pamountoriSum, 0);
		}
    }

	private BigDecimal getAmountapprovedoriSum() {
		int entriesSize = this.getModel().getEntryRowCount("entries");
        BigDecimal amountapprovedoriSum = BigDecimal.ZERO;
        if (entriesSize > 0) {
            for (int i = 0; i < entriesSize; i++) {
                // Compares the text of monthlybalance to "false", so only rows whose value prints
                // as exactly "false" are added.
                if (this.getModel().getValue("monthlybalance", i).toString().equals("false")) {
                    BigDecimal amountapprovedori = (BigDecimal) this.getModel().getValue("oriapproved", i);
                    amountapprovedoriSum = amountapprovedoriSum.add(amountapprovedori);
                }
            }
        }
		return amountapprovedoriSum;
	}

	/**
	 * Sums checkamountori over all write-off rows; zero when there are none.
	 */
	private BigDecimal getCheckamountori() {
		int loancheckentriesSize = this.getModel().getEntryRowCount("loancheckentries");
        BigDecimal checkamountoriSum = BigDecimal.ZERO;
        if (loancheckentriesSize > 0) {
			for (int i = 0; i < loancheckentriesSize; i++) {
				BigDecimal checkamountori = (BigDecimal) this.getModel().getValue("checkamountori", i);
				checkamountoriSum = checkamountoriSum.add(checkamountori);
			}
		}
		return checkamountoriSum;
	}

    /**
     * Narrows the loan bill picker and makes the expense type and text pay-mode pickers
     * single-select.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit edit = (BasedataEdit)e.getSource();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        DynamicObject oldValue = (DynamicObject) e.getOriginalValue();
        
        if ("loanbill".equals(edit.getKey())) {//分录列表中的借款单F7
            //借款单号查询条件：出差借款单, 来源类型为1, 申请人=当前申请人
            showParameter.getListFilterParameter().setFilter(new QFilter("billtype", "=", ResManager.loadKDString("出差借款单", "TaskTripReimburseBill_4", "ssc-task-ext", new Object[0]))
            														.and(new QFilter("sourcetype","=","1")
            															 .and(new QFilter("applier","=",this.getPageCache().get("applierid")))));
        } else if ("expensetype".equals(edit.getKey())) {//费用类型
            // Expense type allows one selection only.
            showParameter.setMultiSelect(false);
        } else if ("paymode1".equals(edit.getKey())) {//支付方式（文本）
            showParameter.setMultiSelect(false);
        }
    }
    
    /**
     * Only deleting a write-off row triggers this. Row 0 of the collection grid gets the local
     * remainder converted back at its own pay rate and currency precision.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        if ("loancheckentries".equals(entryProp.getName())) {
            IDataModel model = this.getModel();
            int entriesCnt = model.getEntryRowCount("entries");

            // Local remainder = sum of expense local amounts − remaining write-offs − local
            // amounts of collection rows after the first.
            BigDecimal total = BigDecimal.ZERO;
            for (int i = 0; i < entriesCnt; i++) {
                BigDecimal amountapproved = (BigDecimal)model.getValue("locapproved", i);
                total = total.add(amountapproved);
            }
            int loancheckentriesCnt = model.getEntryRowCount("loancheckentries");
            BigDecimal totalLoan = BigDecimal.ZERO;
            for (int i = 0; i < loancheckentriesCnt; i++) {
                BigDecimal checkamount = (BigDecimal)model.getValue("checkamount", i);
                totalLoan = totalLoan.add(checkamount);
            }
            // Example: expenses 7000, remaining write-off 1400, and a second row of 2100 give
            // 3500; at rate 7, row 0's original becomes 500.00.
            BigDecimal recAmt = total.subtract(totalLoan);
            int collectionentriesCnt = model.getEntryRowCount("collectionentries");
            if (collectionentriesCnt > 0) {
                for (int i = 1; i < collectionentriesCnt; i++) {
                    BigDecimal pamount = (BigDecimal)model.getValue("pamount", i);
                    recAmt = recAmt.subtract(pamount);
                }
            }

            BigDecimal payrate = (BigDecimal)model.getValue("payrate", 0);

            // 计算原值
            int oriPrecRec = ((DynamicObject)model.getValue("pcurrency", 0)).getInt("amtprecision");
            // This divides by row 0's pay rate using the precision of row 0's pay currency,
            // rounded half-up.
            BigDecimal recOriAmt = recAmt.divide(payrate, oriPrecRec, RoundingMode.HALF_UP);
            model.setValue("pamountori", recOriAmt, 0);

            BigDecimal totalrec = BigDecimal.ZERO;
            for (int i = 0; i < collectionentriesCnt; i++) {
                BigDecimal pamount = (BigDecimal)model.getValue("pamount", i);
                totalrec = totalrec.add(pamount);
            }

            // With a single collection row, addRecAmt then overwrites row 0 with the
            // original-currency formula.
            addRecAmt(model, BigDecimal.ZERO);
        }
    }
    
    /**
     * Sums keyValues directly from the model rather than from the bound collection, so the footer
     * matches values just written by propertyChanged.
     */
    private void setSumAmountValues2(String keyValues, String keyEntry, String currencySign) {
        BigDecimal valueSum = new BigDecimal("0.00");
        DecimalFormat dFormat = new DecimalFormat("###,###.00");
        int sizeForSum = this.getModel().getEntryRowCount(keyEntry);
        String sign = "￥";
        if (sizeForSum > 0) {
            for (int i = 0; i < sizeForSum; i++) {
                BigDecimal tmp = (BigDecimal) this.getModel().getValue(keyValues, i);
                valueSum = valueSum.add(tmp);
            }
            // With no rows the sum stays 0.00 and the sign stays ￥; otherwise the first row's
            // currency sign is used.
            sign = ((DynamicObject) this.getModel().getValue(currencySign, 0)).get("sign").toString();
        }
        Map<String, String> floatButtomData = new HashMap<String, String>();
        floatButtomData.put(keyValues, sign + dFormat.format(valueSum));
        EntryGrid entryGrid = (EntryGrid) this.getControl(keyEntry);
        entryGrid.setFloatButtomData(floatButtomData);
    }
    
    /**
     * The column name is matched without regard to case; other columns are ignored.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperlinkclickevent) {
        String fieldName = hyperlinkclickevent.getFieldName();// 获取点击的列.
        if ("ordernum".equalsIgnoreCase(fieldName)) {
            // 显示所在行的订单界面
            this.showPlaneForm(hyperlinkclickevent.getRowIndex());
        }
    }

}
