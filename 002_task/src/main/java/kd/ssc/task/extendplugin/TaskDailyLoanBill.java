/*
 * Drives a loan task bill form with two grids: approved loan lines in entries and payment lines in
 * collectionentries. It keeps the original-currency and local-currency amounts of both grids in
 * step. Changing an approved amount or rate recomputes that line's local amount; when there is a
 * single payment line, the local difference is carried into it and converted back to its original
 * amount. Changing a payment line's currency or original amount refreshes its rate or local
 * amount, and the last payment line absorbs rounding so the local totals match. Loading fills
 * creator details and caches the creator id for the credit-level click, and each grid's summary
 * row shows a currency-signed total.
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

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.extendplugin.base.TaskExtendBill;
import kd.ssc.task.util.EasTaskExpenseHelper;
import kd.ssc.task.util.ExchangeRateService;

public class TaskDailyLoanBill extends TaskExtendBill implements BeforeF7SelectListener,ClickListener{
	/**
	 * Page-cache key for the creator's id. It is written in initPositionAndCostCompany and read in
	 * click().
	 */
	private static final String CHCHE_TASKDAILYLOAN_APPLAYID_VALUE = "CHCHE_TASKDAILYLOAN_APPLAYID_VALUE";

	@Override
	public void initialize() {
		super.initialize();
		// Both pickers get single selection in beforeF7Select, and clicks on txttasklevel reach
		// click(); neither happens without these registrations.
		BasedataEdit expensetype = (BasedataEdit) this.getControl("expensetype");
		expensetype.addBeforeF7SelectListener(this);
        BasedataEdit paymode1 = (BasedataEdit) this.getControl("paymode1");
        paymode1.addBeforeF7SelectListener(this);
        
        this.addClickListeners("txttasklevel");
	}
	
	/**
     * 收款分录多于一行时原币金额可编辑，并设置合计行
     * */
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObject data = getModel().getDataEntity();
		DynamicObjectCollection collectionentries = data.getDynamicObjectCollection("collectionentries");
		// With one payment line, pamountori stays read-only because propertyChanged derives it
		// from the approved amounts; with two or more lines the user splits it.
		setFieldEditEnable(collectionentries.size()>1, new String[] { "pamountori" });
		// Each grid's summary row shows the total of its amount column, signed with the currency
		// of that grid's first row.
		setFloatAmountValues(collectionentries, "pamountori", "collectionentries", "pcurrency");
		DynamicObjectCollection entries = data.getDynamicObjectCollection("entries");
		setFloatAmountValues(entries, "oriapproved", "entries", "currency");
	}
	
	/**
	 * Writes one formatted total into the grid's floating bottom row. The pattern gives grouping
	 * and two decimals, so a total of 1234.5 with sign "$" shows "$1,234.50". The total comes from
	 * TaskSumAmountBill, and "￥" is used when the grid has no rows.
	 */
	private void setFloatAmountValues(DynamicObjectCollection entries,String keyCol,String entryName,String signColName){
		BigDecimal valueSum = TaskSumAmountBill.setSumAmountValue(entries,keyCol);
		DecimalFormat dFormat = new DecimalFormat("###,##0.00");
		String sign = "￥";
		if (entries.size() > 0) {
			DynamicObject currency = (DynamicObject) entries.get(0).get(signColName);
			sign = currency.get("sign").toString();
		}
		Map<String, String> floatButtomData = new HashMap<String, String>();
		floatButtomData.put(keyCol, 
				sign+dFormat.format(valueSum));
		EntryGrid entryGrid = (EntryGrid) this.getControl(entryName);
		entryGrid.setFloatButtomData(floatButtomData);
	}
	
	/**
     * 页面加载完成重新设置显示数据
     * */
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		int payModeSize = getModel().getEntryRowCount("collectionentries");
		if (payModeSize > 0) {
			// Each payment line hides one of the two pay-mode fields: paymode1 when paymode holds
			// text, paymode otherwise. Lines of both kinds therefore end with both fields hidden.
			for (int i = 0; i < payModeSize; i++) {
				if(StringUtils.isNotEmpty((String) getModel().getValue("paymode", i))){
					setFieldEditVisible(false, "paymode1");
				}else{
					setFieldEditVisible(false, "paymode");
				}
			}
		}
		initPositionAndCostCompany();
	}
	public void initPositionAndCostCompany() {
		DynamicObject data = this.getModel().getDataEntity();
		DynamicObjectCollection entries = data.getDynamicObjectCollection("entries");
		String costcompany = "";
		// The cost-company label comes from the first approved line and stays empty when there are
		// no lines or the line has no cost company.
		if(entries.size() > 0){
			DynamicObject companycurrency = (DynamicObject)entries.get(0).get("costcompany");
			if(companycurrency != null){
				costcompany = companycurrency.getString("name");
			}
		}
		Label costcompany1 = (Label) this.getControl("costedcompany");
		costcompany1.setText(costcompany);
		
		FormShowParameter formShowParameter1 = this.getView().getFormShowParameter();
		String taskID = (String)formShowParameter1.getCustomParams().get("taskID");
		//任务池 pooltype,1--任务池，2--处理过的任务
		FormShowParameter parFormShowPara = this.getView().getParentView().getFormShowParameter();
		// Falls back to the second key only when the first is reported null; pooltype is
		// dereferenced below without a check.
		String pooltype = (String) parFormShowPara.getCustomParams().get("pooltype");
		if(StringUtils.isNull(pooltype)){
			pooltype = (String) parFormShowPara.getCustomParams().get("pooltype-mytask");
		}
		DynamicObject task = null;
		// "2" reads the task from the history entity; any other value reads the live task entity.
		if(!pooltype.equals("2")){
			task = BusinessDataReader.loadSingle(
					taskID, EntityMetadataCache.getDataEntityType("task_task"));
		}else{
			task = BusinessDataReader.loadSingle(taskID,
					EntityMetadataCache.getDataEntityType("task_taskhistory"));
		}
		DynamicObject applier = task.getDynamicObject("creator");
		// Read back by click() to open the credit files for this creator.
		this.getPageCache().put(CHCHE_TASKDAILYLOAN_APPLAYID_VALUE, String.valueOf(applier.getLong("id")));

		//显示信用等级中的附件信息
		EasTaskExpenseHelper.showCreditInfoForm(this.getView(), applier.getLong("id"));
		
		String picturefield = (String) applier.get("picturefield");
		Image picture = (Image) this.getControl("imageap");
        picture.setUrl(picturefield);

        String product = (String) this.getModel().getValue("producttype");
        // The field is hidden only when producttype is exactly one space; an empty string or other
        // whitespace leaves it visible.
        if(product.equals(" ")){
        	this.getView().setVisible(Boolean.FALSE, new String[]{"producttype"});
        }
    }
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("txttasklevel".equals(key)) {//点击信用等级
        	// The id is null if initPositionAndCostCompany has not run for this page.
        	String userId = this.getPageCache().get(CHCHE_TASKDAILYLOAN_APPLAYID_VALUE);
        	IFormView view = this.getView();
        	EasTaskExpenseHelper.showCreditFilesForm(view, userId);
        } 
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		ChangeData changeData= e.getChangeSet()[0];
		IDataModel model = this.getModel();
		String propertyName = e.getProperty().getName();
		// An approved line's amount or rate changed. The code recomputes that line's local amount
		// and the change in local currency, addLocAmt, which is applied to the payment line below.
		if ("oriapproved".equals(propertyName) || "rate".equals(propertyName)) {
			BigDecimal addLocAmt = null;
			// HALF_UP with precision 2 turns 100.005 into
			// 100.01.
			int locPrec = ((DynamicObject)model.getValue("loccur")).getInt("amtprecision");
			if ("oriapproved".equals(propertyName)) {
				BigDecimal amtori = (BigDecimal) changeData.getNewValue();
				BigDecimal exchangerate = (BigDecimal) model.getValue("rate", changeData.getRowIndex());
				// For an old value of 100, a new value of 150 and rate 6.5 at precision 2,
				// locapproved becomes 975.00 and addLocAmt becomes 325.00.
				BigDecimal localAmt = (amtori.multiply(exchangerate)).setScale(locPrec, RoundingMode.HALF_UP);
				model.setValue("locapproved", localAmt, changeData.getRowIndex());
				BigDecimal amtori_old = (BigDecimal) changeData.getOldValue();//两个差值
				addLocAmt = (amtori.subtract(amtori_old)).multiply(exchangerate).setScale(locPrec, RoundingMode.HALF_UP);
			}else if ("rate".equals(propertyName)) {
				BigDecimal rateNew = (BigDecimal) changeData.getNewValue();
				BigDecimal amtori = (BigDecimal) model.getValue("oriapproved",changeData.getRowIndex());
				BigDecimal amtLoc =  (BigDecimal)model.getValue("locapproved",changeData.getRowIndex());
				BigDecimal localAmtNew = (amtori.multiply(rateNew)).setScale(locPrec, RoundingMode.HALF_UP);
				model.setValue("locapproved", localAmtNew, changeData.getRowIndex());
				// For a rate change, the delta is the new local amount minus the stored one; e.g.
				// 150 moving from rate 6.5 (975.00) to 6.6 gives 990.00 and a delta of 15.00.
				addLocAmt = localAmtNew.subtract(amtLoc);
			}else {
				addLocAmt = new BigDecimal("0");
			}
			setSumAmountValues2("oriapproved", "entries", "currency");
			int pamoutSize = getModel().getEntryRowCount("collectionentries");
			// With several payment lines the split is left to the user, which matches
			// afterBindData making pamountori editable only in that case.
			if (pamoutSize > 1) {
				return;
			}
			BigDecimal pamountori = (BigDecimal) model.getValue("pamountori", 0);
			BigDecimal payrate = (BigDecimal) model.getValue("payrate", 0);
			BigDecimal pamount = (BigDecimal)model.getValue("pamount",0);
			// The single payment line's local amount grows by the same delta. Its original amount
			// is then that local amount divided by payrate at the payment currency's precision; a
			// payrate of zero makes the division throw ArithmeticException.
			BigDecimal recLocalAmt = addLocAmt.add(pamount);
			model.setValue("pamount", recLocalAmt, 0);
			int oriPrec = ((DynamicObject)model.getValue("pcurrency", 0)).getInt("amtprecision");
			BigDecimal recOriAmt = recLocalAmt.divide(payrate,oriPrec,RoundingMode.HALF_UP);       
			DynamicObjectCollection collectionentries = this.getModel().getEntryEntity("entries");
			BigDecimal valueSum = TaskSumAmountBill.setSumAmountValue(collectionentries,"oriapproved");
			// A derived original amount within 0.01 of the approved total is snapped to that
			// total, so rounding leaves no one-cent gap; e.g. 975.00 at payrate 6.5 gives 150.00,
			// which equals an approved total of 150.
			BigDecimal abs = BigDecimal.valueOf(0.01).setScale(2, RoundingMode.HALF_UP);
			BigDecimal sub = (recOriAmt.subtract(valueSum)).abs();
			if(sub.compareTo(abs) <= 0){
				model.setValue("pamountori", valueSum, 0);
			}else{
				model.setValue("pamountori", recOriAmt, 0);
			}
			setSumAmountValues2("oriapproved", "entries", "currency");
		}else if ("pcurrency".equals(propertyName)) {//收款币种变更：按汇率由本位币金额换算原币金额
			DynamicObject currency = (DynamicObject) changeData.getNewValue();
			DynamicObject loccur = (DynamicObject) model.getValue("loccur");
			// Fetches at most one id of the rate table numbered er_exchangeratetable. If the table
			// is not found or the new currency is null, nothing on the line changes.
			List<Object> tablePks = QueryServiceHelper.queryPrimaryKeys(
					"ssc.TaskTripReimburseBill.bd_exratetable",
					"bd_exratetable",
					new QFilter[] { new QFilter("number", "=","er_exchangeratetable") },
					null, 1);
			if(currency != null && tablePks != null && tablePks.size() > 0){
				ExchangeRateService service = new ExchangeRateService();
				//根据当前日期，取得相关币种的汇率
				BigDecimal excg = service.getExchangeRate(
						(Long) tablePks.get(0),
						(Long) currency.getPkValue(),
						(Long) loccur.getPkValue(), new Date());
				if (excg == null) {
					// A missing rate falls back to 1, so the original amount then equals the local
					// amount.
					excg = new BigDecimal("1.0000");
				}

				model.setValue("payrate", excg, changeData.getRowIndex());
				//根据本位币金额与汇率，计算原币金额
				BigDecimal pamount = (BigDecimal) model.getValue("pamount",changeData.getRowIndex());
				int oriPrecRec = currency.getInt("amtprecision");
				// Uses the new currency's precision; e.g. pamount 975 at rate 6.5 with precision 2
				// gives 150.00.
				BigDecimal recOriAmt = pamount.divide(excg, oriPrecRec,RoundingMode.HALF_UP);
				model.setValue("pamountori", recOriAmt, changeData.getRowIndex());
			}
		}else if ("pamountori".equals(propertyName)) {
			// A payment line's original amount changed. Its local amount is the new amount times
			// payrate at local precision, written at once unless this is the last line, whose
			// local amount is settled below.
			BigDecimal amtori = (BigDecimal) changeData.getNewValue();
			BigDecimal payrate = (BigDecimal) model.getValue("payrate", changeData.getRowIndex());
			int locPrec = ((DynamicObject)model.getValue("loccur")).getInt("amtprecision");
			BigDecimal amtloc = (amtori.multiply(payrate)).setScale(locPrec, RoundingMode.HALF_UP);
			int lastCollectionentryIndex = getModel().getEntryRowCount("collectionentries");
			lastCollectionentryIndex -= 1;
			if (lastCollectionentryIndex != changeData.getRowIndex()) {
				model.setValue("pamount", amtloc, changeData.getRowIndex());
			}
			// Totals of the approved lines in original and local currency, used to test whether
			// the payment lines cover them.
			BigDecimal oriapprovedSum = new BigDecimal("0");
			BigDecimal locapprovedSum = new BigDecimal("0");
			int entrySize = getModel().getEntryRowCount("entries");
			if (entrySize > 0) {
				for (int i = 0; i < entrySize; i++) {
					BigDecimal oriapproved = (BigDecimal) getModel().getValue(
							"oriapproved", i);
					BigDecimal locapproved = (BigDecimal) getModel().getValue(
							"locapproved", i);
					oriapprovedSum = oriapprovedSum.add(oriapproved);
					locapprovedSum = locapprovedSum.add(locapproved);
				}
			}
			BigDecimal pamountoriSum = new BigDecimal("0");
			BigDecimal pamountSum = new BigDecimal("0");
			// pamountSumNotLast leaves out the last payment line, because that line absorbs
			// rounding.
			BigDecimal pamountSumNotLast = new BigDecimal("0");
			int collectionentrySize = getModel().getEntryRowCount("collectionentries");
			if (collectionentrySize > 0) {
				for (int i = 0; i < collectionentrySize; i++) {
					BigDecimal pamountori = (BigDecimal) this.getModel().getValue("pamountori", i);
					BigDecimal pamountForSum = (BigDecimal) getModel().getValue("pamount", i);
					if (i != collectionentrySize - 1) {
						pamountSumNotLast = pamountSumNotLast.add(pamountForSum);
					}
					pamountoriSum = pamountoriSum.add(pamountori);
					pamountSum = pamountSum.add(pamountForSum);
				}
			}
			// compareTo ignores scale, so 150.0 and 150.00 count as equal. When the split is
			// complete, the last line gets the local total minus the other lines; e.g. approved
			// 100 at rate 3.3333 is 333.33 local, a first line of 50 gives 166.67, and the last
			// line gets 166.66 rather than 166.67.
			if (pamountoriSum.compareTo(oriapprovedSum) == 0) {
				BigDecimal amountapprovedDiff = locapprovedSum.subtract(pamountSumNotLast);
				//设置本位币
				model.setValue("pamount",amountapprovedDiff, lastCollectionentryIndex);
			} else {
				// Otherwise only the changed line gets its own converted amount, which is also how
				// the last line is written when the totals differ.
				model.setValue("pamount", amtloc,changeData.getRowIndex());
			}
			setSumAmountValues2("pamountori", "collectionentries", "pcurrency");
		}
	}
	/**
	 * Gives the same summary-row output as setFloatAmountValues, but sums the column straight from
	 * the model's rows and takes the sign from row 0's currency field. It falls back to "￥" for an
	 * empty grid, and every row's value must be non-null for the add.
	 */
	private void setSumAmountValues2(String keyValues,String keyEntry,String currencySign) { 
		BigDecimal valueSum = new BigDecimal("0");  
		DecimalFormat dFormat = new DecimalFormat("###,##0.00"); // 定义格式  
		int sizeForSum = getModel().getEntryRowCount(keyEntry);  
		String sign = "￥"; 
		if (sizeForSum > 0) {  
			for (int i = 0; i < sizeForSum; i++) {  
				BigDecimal tmp = (BigDecimal) getModel().getValue(keyValues, i);  
				valueSum = valueSum.add(tmp);  
			}                                     
			sign = ((DynamicObject)getModel().getValue(currencySign,0)).get("sign").toString();  
		}   
		Map<String, String> floatButtomData = new HashMap<String, String>(); 
		floatButtomData.put(keyValues, sign+dFormat.format(valueSum));  
		EntryGrid entryGrid = (EntryGrid) this.getControl(keyEntry);   
		entryGrid.setFloatButtomData(floatButtomData); 
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Both registered pickers open in single-select mode; for any other key the show parameter
		// is left as it is.
		BasedataEdit edit = (BasedataEdit) e.getSource();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		if ("expensetype".equals(edit.getKey())) {
			showParameter.setMultiSelect(false);//禁用费用事项多选
		}else if ("paymode1".equals(edit.getKey())) {
			showParameter.setMultiSelect(false);// 禁用付款方式多选
		}
	}
}
