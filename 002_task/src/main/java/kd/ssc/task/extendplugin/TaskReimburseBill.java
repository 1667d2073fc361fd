/*
 * Drives a reimbursement bill form shown inside a shared-service task. On load it hides whichever
 * of each paired text or basedata field is unused and shows the applicant's cost company,
 * position, picture and credit information. While the user edits, it keeps approved, tax-free,
 * original-currency and payment amounts in step. The creator id is cached twice: under its own key
 * for the credit-files click, and under "applierid" for the loan-bill picker filter.
 * propertyChanged writes linked fields through model.setValue, and two instance flags plus the
 * "loanChange" page-cache entry stop those writes from re-running the same handling.
 */
package kd.ssc.task.extendplugin;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.eas.bill.EASTaskReimbursebillHandler;
import kd.ssc.task.extendplugin.base.TaskExtendBill;
import kd.ssc.task.util.EasTaskExpenseHelper;
import kd.ssc.task.util.ExchangeRateService;

/**
 * 报销单
 */
public class TaskReimburseBill extends TaskExtendBill implements BeforeF7SelectListener,ClickListener {
	/**
	 * Page-cache key that holds the task creator's id. initPositionAndCostCompany writes it and
	 * click reads it back.
	 */
	private static final String CHCHE_TASKREIMBURSEBILL_APPLAYID_VALUE = "CHCHE_TASKREIMBURSEBILL_APPLAYID_VALUE";
	/**
	 * Set only while the amountapproved branch of propertyChanged is running, so that the
	 * amountapprovedori branch skips writing amountapproved back.
	 */
	private boolean isAmountapprovedCalled = false;
	/**
	 * Counterpart flag for the amountapprovedori branch. It stops the amountapproved branch from
	 * rewriting amountapprovedori mid-update.
	 */
	private boolean isAmountapprovedoriCalled = false;
	private static final Log logger = LogFactory.getLog(TaskReimburseBill.class);
    @Override
    public void initialize() {
		// Registers this plugin as the F7 listener on five basedata fields, so beforeF7Select can
		// filter or restrict each picker. A click on txttasklevel is routed to click().
		super.initialize();
		BasedataEdit expensetype = this.getControl("expensetype");
		expensetype.addBeforeF7SelectListener(this);
		BasedataEdit bgitem1 = this.getControl("bgitem1");
		bgitem1.addBeforeF7SelectListener(this);
		BasedataEdit paymode1 = this.getControl("paymode1");
		paymode1.addBeforeF7SelectListener(this);
		BasedataEdit loanbill = this.getControl("loanbill");
		loanbill.addBeforeF7SelectListener(this);
		BasedataEdit entries = this.getControl("operationtype1");
		entries.addBeforeF7SelectListener(this);
		this.addClickListeners("txttasklevel");
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// Each expense row decides which of a pair to hide: a row with a text value hides the
		// basedata variant, and a row without one hides the text variant. Hiding is never undone
		// inside the loop.
		int operationtypeSize = this.getModel().getEntryRowCount("entries");
		if(operationtypeSize > 0) {
			for(int i = 0;i < operationtypeSize;i++) {
				if(StringUtils.isNotEmpty((String) this.getModel().getValue("operationtype",i))) {
					setFieldEditVisible(false, "operationtype1");
				}else {
					setFieldEditVisible(false, "operationtype");
				}
				if(StringUtils.isNotEmpty((String) this.getModel().getValue("bgitem",i))) {
					setFieldEditVisible(false, "bgitem1");
				}else {
					setFieldEditVisible(false, "bgitem");
				}
			}
		}
		// The loan-check original amount column is shown only when at least one expense row uses a
		// currency other than the local one.
		boolean moreCurrencyForOriAmount = isMoreCurrency();
		if(!moreCurrencyForOriAmount) {
			setFieldEditVisible(false, "checkamountori");
		}
		// Applies the same text-or-basedata rule to the payment mode on each collection row.
		int payModeSize = this.getModel().getEntryRowCount("collectionentries");
		if(payModeSize > 0) {
			for(int i = 0;i < payModeSize;i++) {
				if(StringUtils.isNotEmpty((String) this.getModel().getValue("paymode",i))) {
					setFieldEditVisible(false, "paymode1");
				}else {
					setFieldEditVisible(false, "paymode");
				}
			}
		}
		initPositionAndCostCompany();
	}
	
	public void initPositionAndCostCompany() {
		// Cost company name and cost center come from the first expense row only. With no expense
		// rows, both labels are set to empty text.
		DynamicObject data = this.getModel().getDataEntity();
		DynamicObjectCollection entries = data.getDynamicObjectCollection("entries");
		String costcompany = "";
		String costdept = "";
		if(entries.size() > 0) {
			DynamicObject companycurrency = (DynamicObject)entries.get(0).get("company");
			if(companycurrency != null) {
				costcompany = companycurrency.getString("name");
			}
			costdept = entries.get(0).getString("costcenter");
		}
		Label costcompanyv = this.getControl("costcompanyv");
		Label costdeptv = this.getControl("costdeptv");
		costcompanyv.setText(costcompany);
		costdeptv.setText(costdept);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The task id comes from this view's custom params, and the pool type comes from the
		// parent view. The key "pooltype-mytask" is used when "pooltype" is absent, so at least
		// one of them must be present before equals is called.
		String taskID = (String) formShowParameter.getCustomParams().get("taskID");
		FormShowParameter  parFormShowPara = this.getView().getParentView().getFormShowParameter();
		String pooltype = (String)parFormShowPara.getCustomParams().get("pooltype");
		if(StringUtils.isNull(pooltype)) {
			pooltype = (String)parFormShowPara.getCustomParams().get("pooltype-mytask");
		}
		DynamicObject task = null;
		// Pool type "2" reads the task from task_taskhistory, and any other value reads it from
		// task_task.
		if(!pooltype.equals("2")) {
			task= BusinessDataReader.loadSingle(taskID, EntityMetadataCache.getDataEntityType("task_task"));
		}else {
			task= BusinessDataReader.loadSingle(taskID, EntityMetadataCache.getDataEntityType("task_taskhistory"));
		}
		// The task's creator is treated as the applicant. Its picturefield value becomes the image
		// URL and its id keys the user lookup and credit display.
		DynamicObject applier = task.getDynamicObject("creator");
		String applierid=String.valueOf(applier.getLong("id"));
		String picturefield = (String)applier.get("picturefield");
		String position = "";
		DynamicObject userObject = BusinessDataServiceHelper.loadSingle(applierid, "bos_user");
		if(userObject!=null) {
			// Takes the user's first position row. An empty position collection leaves the
			// position blank.
			DynamicObjectCollection positionRows = userObject.getDynamicObjectCollection("entryentity");
			DynamicObject firstrow = positionRows.isEmpty() ? null : (DynamicObject) positionRows.get(0);
			if(firstrow!=null) {
				position = firstrow.getString("position");
			}
		}
		
		//职位
		Label positionLabel = this.getControl("position");
		positionLabel.setText(position);
		// Caches the applicant id so that a later txttasklevel click can open the credit files for
		// the same user.
		this.getPageCache().put(CHCHE_TASKREIMBURSEBILL_APPLAYID_VALUE, applierid);
		
		EasTaskExpenseHelper.showCreditInfoForm(this.getView(), applier.getLong("id"));
		Image picture = this.getControl("imageap");
		picture.setUrl(picturefield);
		
		// A single-space product type hides the field. The value must be non-null here, because
		// equals is called on it.
		String product = (String) this.getModel().getValue("producttypeid");
		if(product.equals(" ")) {
			this.getView().setVisible(Boolean.FALSE,new String[]{"producttypeid"});
		}
	}
	@Override
	public void click(EventObject evt) {
		// Only the txttasklevel control reacts. It opens the credit files form for the applicant
		// id cached during load.
		super.click(evt);
		final Control control = (Control) evt.getSource();
		String key = control.getKey();
		
        if ("txttasklevel".equals(key)) {
			String userId = this.getPageCache().get(CHCHE_TASKREIMBURSEBILL_APPLAYID_VALUE);
			// 查看制单人额度
			IFormView view = this.getView();
			EasTaskExpenseHelper.showCreditFilesForm(view, userId);
		}
	}
	@Override
	public void afterBindData(EventObject e) {
		// Original-currency amount columns stay visible only if some expense row has an exchange
		// rate other than 1. compareTo ignores scale, so a rate of 1.0000 still counts as 1 and
		// hides the columns.
		super.afterBindData(e);
		DynamicObject data = this.getModel().getDataEntity();
		DynamicObjectCollection entries = data.getDynamicObjectCollection("entries");
		boolean hideOriAmt = true;
		// Locks one of the two approved-amount fields before the rest of the binding, according to
		// whether the bill mixes currencies.
		amountUpdateDCtr();
		for(DynamicObject ey:entries) {
			BigDecimal exg = (BigDecimal) ey.get("exchangerate");
			if(exg.compareTo(new BigDecimal("1")) != 0) {
				hideOriAmt = false;
				break;
			}
		}
		if(hideOriAmt) {
			setFieldEditVisible(false, "amountoriwithouttax","amountori","amountapprovedoriwithoutt","amountapprovedori");
		}
		DynamicObjectCollection collectionentries = data.getDynamicObjectCollection("collectionentries");
		// The original payment amount can be edited only when there are two or more collection
		// rows. With a single row, addRecAmt derives it from the totals.
		setFieldEditEnable(collectionentries.size() > 1, "pamountori");
		setSumAmountValues(collectionentries,"pamountori","collectionentries");
		
		// 显示备用金信息
		EASTaskReimbursebillHandler handler = new EASTaskReimbursebillHandler();
		// Reads the petty-cash amount for this bill's id and shows it in the preparedamt label.
		BigDecimal result = handler.getPreparedAmt(this.getModel().getDataEntity().get("id").toString());
		Label pamt = this.getControl("preparedamt");
		
		pamt.setText(String.format(ResManager.loadKDString("备用金：%s", "TaskReimburseBill_0", "ssc-task-ext", new Object[0]), result));
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Outside view mode, the applicant's loan bills are imported so they can be picked. The
		// creator id is cached under "applierid" for the loan-bill F7 filter. An import failure is
		// logged and shown as a message, and binding continues.
		if (OperationStatus.VIEW != formShowParameter.getStatus()) {
			// 同步借款单
			String taskID = (String) formShowParameter.getCustomParams().get("taskID");
			DynamicObject task = BusinessDataReader.loadSingle(taskID, EntityMetadataCache.getDataEntityType("task_task"));
			if (task != null) {
				DynamicObject applier = task.getDynamicObject("creator");
				this.getPageCache().put("applierid",
						Long.valueOf(applier.getLong("id")).toString());
				try {
					handler.importLoanbill(applier.getLong("id"), "BizAccountBill", "dailyLoan");
				} catch (Exception exp) {
					logger.error("同步借款单出错", exp);
					this.getView()
							.showMessage(String.format(ResManager.loadKDString("同步借款单出错：%s", "TaskReimburseBill_1", "ssc-task-ext", new Object[0]), exp.getMessage()));
				}
			}
		}
		// Puts the original approved amount total in the expense grid's footer.
		setFloatAmountValues(entries,"amountapprovedori","entries","entrycurrency");
	}
	
	/**
	 * Footer total for one column of the collection grid. The sum is formatted as "###,##0.00" and
	 * prefixed with the first row's currency sign, or ￥ when there are no rows. For example,
	 * 1234.5 becomes ￥1,234.50.
	 */
	private void setSumAmountValues(DynamicObjectCollection collectionentries,String keyValues,String keyEntry) {
		BigDecimal valueSum = TaskSumAmountBill.setSumAmountValue(collectionentries,keyValues);
		DecimalFormat dFormat = new DecimalFormat("###,##0.00");
		String sign = "￥";
		if(collectionentries.size() > 0) {
			DynamicObject currency = (DynamicObject)collectionentries.get(0).get("currency");
			sign = currency.get("sign").toString();
		}
		Map<String,String> floatButtomData = new HashMap<>();
		floatButtomData.put(keyValues, sign + dFormat.format(valueSum));
		EntryGrid entryGrid = this.getControl(keyEntry);
		entryGrid.setFloatButtomData(floatButtomData);
	}
	
	private void amountUpdateDCtr() {
		// In a multi-currency bill the local approved amount is locked, so edits go through the
		// original amount and are converted. In a single-currency bill the original amount is
		// locked instead.
		boolean moreCurrency = isMoreCurrency();
		if(moreCurrency) {
			setFieldEditEnable(false, "amountapproved");
		}else {
			setFieldEditEnable(false, "amountapprovedori");
		}
	}
	
	private boolean isMoreCurrency() {
		// Returns true as soon as any expense row's currency id differs from the local currency
		// id. A missing local currency counts as id 0. An empty entry collection yields false.
		boolean moreCurrency = false;
		DynamicObject dataEntry = this.getModel().getDataEntity();
		DynamicObjectCollection entries = dataEntry.getDynamicObjectCollection("entries");
		long loccurID = this.getModel().getValue("loccur") == null? 0 : ((DynamicObject)this.getModel().getValue("loccur")).getLong("id");
		for(DynamicObject ey:entries) {
			long entryCurID = ey.getDynamicObject("entrycurrency").getLong("id");
			if(loccurID != entryCurID) {
				moreCurrency = true;
				break;
			}
		}
		return moreCurrency;
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		// No extra work before binding; it only delegates to the base class.
		super.beforeBindData(e);
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Handles one edited field at a time. Only the first change in the change set supplies the
		// new value, the old value and the row index.
		String propertyName = e.getProperty().getName();
		IDataModel model = this.getModel();
		ChangeData changeData = e.getChangeSet()[0];
		
		if("amountapproved".equals(propertyName)) {
			// The two flags stop amountapproved and amountapprovedori from re-triggering each
			// other through setValue. Each flag is cleared again when its own handling ends, so
			// every edit is recalculated from its partner.
			if(isAmountapprovedCalled)
				return;
			this.isAmountapprovedCalled = true;
			// The original amount is the local amount divided by the row's rate, rounded half up
			// to the entry currency's precision. For example, 100.00 / 7.1 at precision 2 gives
			// 14.08.
			BigDecimal amtloc = (BigDecimal) changeData.getNewValue();
			BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate", changeData.getRowIndex());
			
			BigDecimal oriAmt = (BigDecimal) model.getValue("amountapprovedori", changeData.getRowIndex());
			int oriPrec = ((DynamicObject) model.getValue("entrycurrency", changeData.getRowIndex())).getInt("amtprecision");
			oriAmt = amtloc.divide(exchangerate, oriPrec, BigDecimal.ROUND_HALF_UP);
			if(!isAmountapprovedoriCalled)
				model.setValue("amountapprovedori", oriAmt, changeData.getRowIndex());
			// Only the change in the local amount is passed on. With one collection row, that
			// row's payment amount grows or shrinks by the same delta. The old value must be
			// non-null for the subtraction.
			BigDecimal amtloc_old = (BigDecimal) changeData.getOldValue();
			BigDecimal addLocAmt = amtloc.subtract(amtloc_old);
			addRecAmt(model, addLocAmt);
			BigDecimal amountAppproved = (BigDecimal) changeData.getNewValue();
			BigDecimal tax = (BigDecimal) model.getValue("tax", changeData.getRowIndex());
			// After an approved-amount change, the tax-free local and original amounts are
			// recomputed using the row's current tax.
			calcTax(model, changeData.getRowIndex(), amountAppproved, tax);
			this.isAmountapprovedCalled = false;
		}else if("amountapprovedori".equals(propertyName)) {
			if(this.isAmountapprovedoriCalled)
				return;
			this.isAmountapprovedoriCalled = true;
			// The local amount is the original amount times the rate, scaled half up to the local
			// currency's precision. For example, 14.08 × 7.1 = 99.968, which becomes 99.97.
			BigDecimal oriAmt = (BigDecimal) changeData.getNewValue();
			BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate", changeData.getRowIndex());
			BigDecimal amtloc = oriAmt.multiply(exchangerate);
			int oriPrec = ((DynamicObject) model.getValue("loccur")).getInt("amtprecision");
			amtloc = amtloc.setScale(oriPrec,BigDecimal.ROUND_HALF_UP);
			if(!isAmountapprovedCalled)
				model.setValue("amountapproved", amtloc, changeData.getRowIndex());
			// Refreshes the expense grid footer, since the original approved total has changed.
			setSumAmountValues2("amountapprovedori", "entries", "entrycurrency");
			this.isAmountapprovedoriCalled = false;
		}else if("tax".equals(propertyName)) {
			// A tax edit recalculates the tax-free amounts from the row's current approved local
			// amount.
			BigDecimal amountAppproved = (BigDecimal) model.getValue("amountapproved", changeData.getRowIndex());
			BigDecimal tax = (BigDecimal) changeData.getNewValue();
			calcTax(model, changeData.getRowIndex(), amountAppproved, tax	);
		}else if("amountwithouttax".equals(propertyName)) {
			// The tax-free local amount is copied to the approved tax-free field. Its original
			// value is local / rate at entry-currency precision, written to both original tax-free
			// fields.
			BigDecimal amtloc = (BigDecimal) changeData.getNewValue();
			model.setValue("amountapprovedwithouttax", amtloc, changeData.getRowIndex());
			BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate", changeData.getRowIndex());
			BigDecimal oriAmt = (BigDecimal) model.getValue("amountapprovedoriwithoutt", changeData.getRowIndex());
			int oriPrec = ((DynamicObject) model.getValue("entrycurrency", changeData.getRowIndex())).getInt("amtprecision");
			oriAmt = amtloc.divide(exchangerate, oriPrec, BigDecimal.ROUND_HALF_UP);
			model.setValue("amountapprovedoriwithoutt", oriAmt, changeData.getRowIndex());
			model.setValue("amountoriwithouttax", oriAmt, changeData.getRowIndex());
		}else if("pamountori".equals(propertyName)) {
			// Converts the edited original payment amount to local currency at the local
			// precision. The local amount is written straight away unless the edited row is the
			// last row, which is kept as the balancing row below.
			BigDecimal amtOri = (BigDecimal) changeData.getNewValue();
			BigDecimal payrate = (BigDecimal) model.getValue("payrate", changeData.getRowIndex());
			BigDecimal pamount = (BigDecimal) model.getValue("pamount", changeData.getRowIndex());
			int locPrec = ((DynamicObject) model.getValue("loccur")).getInt("amtprecision");
			BigDecimal amtLoc = amtOri.multiply(payrate).setScale(locPrec, BigDecimal.ROUND_HALF_UP);

			int lastCollectionentryIndex = this.getModel().getEntryRowCount("collectionentries") - 1;
			if(lastCollectionentryIndex != changeData.getRowIndex()) {
				model.setValue("pamount", amtLoc, changeData.getRowIndex());	
			}
			// Totals of approved amounts (original and local) over expense rows, and of check
			// amounts over loan-check rows, both used to decide whether payments now cover the
			// bill.
			BigDecimal amountapprovedoriSum = new BigDecimal("0");
			BigDecimal amountapprovedSum = new BigDecimal("0");
			int entrySize = this.getModel().getEntryRowCount("entries");
			if(entrySize > 0) {
				for(int i = 0;i < entrySize;i++) {
					BigDecimal amountapprovedori = (BigDecimal) this.getModel().getValue("amountapprovedori",i);
					BigDecimal amountapproved = (BigDecimal) this.getModel().getValue("amountapproved",i);
					amountapprovedoriSum = amountapprovedoriSum.add(amountapprovedori);
					amountapprovedSum = amountapprovedSum.add(amountapproved);
				}
			}
			BigDecimal checkamountoriSum = new BigDecimal("0");
			BigDecimal checkamountSum = new BigDecimal("0");
			int loancheckSize = this.getModel().getEntryRowCount("loancheckentries");
			if(loancheckSize > 0) {
				for(int i = 0;i < loancheckSize;i++) {
					BigDecimal checkamountori = (BigDecimal) this.getModel().getValue("checkamountori",i);
					BigDecimal checkamount = (BigDecimal) this.getModel().getValue("checkamount",i);
					checkamountoriSum = checkamountoriSum.add(checkamountori);
					checkamountSum = checkamountSum.add(checkamount);
				}
			}
			BigDecimal pamountoriSum = new BigDecimal("0");
			BigDecimal pamountSum = new BigDecimal("0");
			// pamountSumNotLast totals every payment row except the last. It is read after the
			// edited row was written, so it includes that new value.
			BigDecimal pamountSumNotLast = new BigDecimal("0");
			int collectionentrySize = this.getModel().getEntryRowCount("collectionentries");
			if(collectionentrySize > 0) {
				for(int i = 0;i < collectionentrySize;i++) {
					BigDecimal pamountori = (BigDecimal) this.getModel().getValue("pamountori",i);
					BigDecimal pamountForSum = (BigDecimal) this.getModel().getValue("pamount",i);
					if(i != (collectionentrySize-1)) {
						pamountSumNotLast = pamountSumNotLast.add(pamountForSum);
					}
					pamountoriSum = pamountoriSum.add(pamountori);
					pamountSum = pamountSum.add(pamountForSum);
				}
			}
			// When original payments plus original checks exactly equal the original approved
			// total, the last row takes approved local minus check local minus the other rows. For
			// example, 100.00 − 30.00 − 33.33 = 36.67, so rounding lands on that row. Otherwise
			// the edited row receives its converted amount.
			if(pamountoriSum.add(checkamountoriSum).compareTo(amountapprovedoriSum)==0) {
				BigDecimal approvedAndCheckDiff = amountapprovedSum.subtract(checkamountSum);
				BigDecimal amountapprovedDiff = approvedAndCheckDiff.subtract(pamountSumNotLast);
				model.setValue("pamount", amountapprovedDiff, lastCollectionentryIndex);	
			}else {
				model.setValue("pamount", amtLoc, changeData.getRowIndex());
			}
			// Refreshes the collection grid footer with the new total of original payment amounts.
			setPamountOriSum();
		}else if("checkamount".equals(propertyName)) {
			// While "loanChange" is "1", check-amount edits are ignored. The loanbill branch sets
			// this state during its own fill.
			String string = (String)this.getPageCache().get("loanChange");
			if("1".equals(string)) {
				return;
			}
			BigDecimal amtloc_old = (BigDecimal) changeData.getOldValue();
			if(amtloc_old == null) {
				amtloc_old = BigDecimal.ZERO;
			}
			BigDecimal amtloc = (BigDecimal) changeData.getNewValue();
			BigDecimal tempMinus = amtloc_old.subtract(amtloc);//净差额
			// A loan-check row without a loan bill cannot be converted, so nothing happens.
			DynamicObject loanBill = (DynamicObject) model.getValue("loanbill",changeData.getRowIndex());
			if(loanBill == null) {
				return;
			}
			// Reloads the currency with its precision. If the loan bill reference carries no
			// currency, the task_loan record is reloaded with currency and rate.
			DynamicObject currency = loanBill.getDynamicObject("currency");
			if(currency == null) {
				loanBill = BusinessDataServiceHelper.loadSingle(loanBill.get("id"), "task_loan", "id,currency.id,currency.number,currency.name,currency.amtprecision,rate");
				currency = loanBill.getDynamicObject("currency");
			}else {
				currency = BusinessDataServiceHelper.loadSingle(currency.get("id"), "bd_currency", "id,number,name,amtprecision");
			}
			int oriPrec = 2;
			if(currency != null) {
				currency = BusinessDataServiceHelper.loadSingle(currency.get("id"), "bd_currency", "id,number,name,amtprecision");
				oriPrec = currency.getInt("amtprecision");
			}
			// The original check amount is the local check amount divided by the loan bill's rate,
			// rounded to 2 decimals. For example, 710.00 / 7.1 = 100.00.
			BigDecimal oriAmt = amtloc.divide(loanBill.getBigDecimal("rate"), 2, BigDecimal.ROUND_HALF_UP);
			model.setValue("checkamountori", oriAmt, changeData.getRowIndex());
			// A zero delta leaves the single payment row's local amount as it was but re-derives
			// its original amount from the new check totals.
			addRecAmt(model, BigDecimal.ZERO);
			// After the first check-amount update of a loan-bill fill, the state moves from "0" to
			// "1", so later check-amount events are skipped until the loanbill branch clears it.
			if("0".equals(this.getPageCache().get("loanChange"))) {
				this.getPageCache().put("loanChange", "1");
			}
		} else if ("loanbill".equals(propertyName)) {
			// "loanChange" is "0" while a chosen loan bill's fields are copied into the row.
			// Clearing the loan bill, or finishing the copy, sets it to null.
			this.getPageCache().put("loanChange", "0");// 添加是loanChange = 0
			DynamicObject loanbill = (DynamicObject) changeData.getNewValue();
			if (loanbill == null) {
				this.getPageCache().put("loanChange", null);
				return;
			}
			DynamicObject loanbillOld = (DynamicObject) changeData.getOldValue();
			// isExist returns true only when no other loan-check row already holds this loan bill.
			// In that case the bill's type, cause, balance and source ids are copied, and its
			// balance becomes the check amount. A duplicate restores the previous value.
			boolean isExist = isExist(Long.parseLong(loanbill.get("id").toString()),changeData.getRowIndex());
			if (isExist) {
				 model.setValue("sourcebillexpensetype", loanbill.get("expensetype"),
						 changeData.getRowIndex());
				 model.setValue("sourcebillcause", loanbill.get("cause"),
						 changeData.getRowIndex());
				 model.setValue("sourcebillamountbalance",
						 loanbill.get("amountbalance"),
						 changeData.getRowIndex());
				 model.setValue("checkamount", loanbill.get("amountbalance"),
						 changeData.getRowIndex());
				 model.setValue("sourcebillid", loanbill.get("easid"),
						 changeData.getRowIndex());
				 model.setValue("sourcebillentryid", loanbill.get("entryid"),
						 changeData.getRowIndex());
			} else {
				 getModel().setValue("loanbill", loanbillOld,
						 changeData.getRowIndex());
			}
			this.getPageCache().put("loanChange", null);// 添加完之后是loanChange = null;
		}else if("currency".equals(propertyName)) {
			// The row's payment rate comes from the exchange-rate table numbered
			// er_exchangeratetable, going from the row currency to the local currency as of now. A
			// missing rate falls back to 1.0000.
			DynamicObject currency = (DynamicObject) changeData.getNewValue();
			if (currency == null)
				return;
			DynamicObject loccur = (DynamicObject) model.getValue("loccur");
			List<Object> tablePks = QueryServiceHelper.queryPrimaryKeys("ssc.TaskReimburseBill.bd_exratetable", "bd_exratetable", new QFilter[] {new QFilter("number", "=", "er_exchangeratetable")}, null, 1);
			if(tablePks != null && tablePks.size() > 0) {
				ExchangeRateService service = new ExchangeRateService();
				BigDecimal excg = service.getExchangeRate((Long)tablePks.get(0), (Long)currency.getPkValue(), (Long)loccur.getPkValue(), new Date());
				if(excg == null) {
					excg = new BigDecimal("1.0000");
				}
				model.setValue("payrate", excg, changeData.getRowIndex());
				BigDecimal pamount = (BigDecimal) model.getValue("pamount", changeData.getRowIndex());
				int oriPrecRec = currency.getInt("amtprecision");
				// The original payment amount is the local payment amount divided by the new rate,
				// at the row currency's precision. If no rate table is found, none of the row's
				// fields change.
				BigDecimal recOriAmt = pamount.divide(excg, oriPrecRec, BigDecimal.ROUND_HALF_UP);
				model.setValue("pamountori", recOriAmt, changeData.getRowIndex());
			}
		} else if("pamount".equals(propertyName)) {
			// Any payment-amount change resets amountencashed to the sum of every collection row's
			// local amount.
			int pamoutSize = this.getModel().getEntryRowCount("collectionentries");
			if(pamoutSize > 0) {
				BigDecimal pamountSum = new BigDecimal("0");
				for(int i = 0;i < pamoutSize;i++) {
					BigDecimal curPamount = (BigDecimal)this.getModel().getValue("pamount",i);
					pamountSum = pamountSum.add(curPamount);
				}
				model.setValue("amountencashed", pamountSum);
			}
		}
	}

	private void setPamountOriSum() {
		// Rebuilds the collection grid footer from the original payment total, using the header
		// currency's sign.
		BigDecimal pamountoriForSum = getSKPamontoriSum();
		String sign = getCurrentcyTag();
		Map<String,String> floatButtomData = buildGradeSumData(pamountoriForSum, sign);
		setSumValue(floatButtomData);
	}
	
	private void setSumValue(Map<String,String> floatButtomData) {
		EntryGrid entryGrid = this.getControl("collectionentries");
		entryGrid.setFloatButtomData(floatButtomData);
	}

	private Map<String,String> buildGradeSumData(BigDecimal pamountoriForSum, String sign) {
		// Builds a footer map with a single entry, keyed on pamountori and formatted "###,##0.00".
		Map<String,String> floatButtomData = new HashMap<>();
		DecimalFormat dFormat = new DecimalFormat("###,##0.00");
		floatButtomData.put("pamountori", sign + dFormat.format(pamountoriForSum));
		return floatButtomData;
	}

	private String getCurrentcyTag() {
		// The sign comes from the header-level currency field, which must be set for toString to
		// succeed.
		DynamicObject currencyDyObj = (DynamicObject)this.getModel().getValue("currency");
		String sign = currencyDyObj.get("sign").toString();
		return sign;
	}

	private BigDecimal getSKPamontoriSum() {
		// Sums pamountori over all collection rows. Zero rows give 0.
		BigDecimal pamountoriForSum = new BigDecimal("0");
		int collectionentrySizeForSum = this.getModel().getEntryRowCount("collectionentries");
		if (collectionentrySizeForSum > 0) {
			for (int i = 0; i < collectionentrySizeForSum; i++) {
				BigDecimal pamountori = (BigDecimal) this.getModel().getValue("pamountori", i);
				pamountoriForSum = pamountoriForSum.add(pamountori);
			}
		}
		return pamountoriForSum;
	}

	private boolean isExist(long loanbillID, int index) {
		// Returns false, and shows a message, when any other loan-check row already holds the same
		// loan bill id. The row being edited and rows without a bill are skipped.
		int loancheckentriesCount = this.getModel().getEntryRowCount("loancheckentries");
		for(int i = 0;i < loancheckentriesCount;i++) {
			DynamicObject obj = (DynamicObject) this.getModel().getValue("loanbill",i);
			if(index == i) {
				continue;
			}
			if(obj == null) {
				continue;
			}
			long id = (long) obj.get("id");
			if(loanbillID == id) {
				this.getView().showMessage(ResManager.loadKDString("此借款单号已经录入，请重新录入", "TaskReimburseBill_3", "ssc-task-ext", new Object[0]));
				return false;
			}
		}
		return true;
	}
	
	protected void calcTax(IDataModel model, int rowIndex, BigDecimal amountAppproved, BigDecimal tax) {
		// Tax-free local = approved local − tax. Its original value is that / rate at
		// entry-currency precision. For example, 113.00 − 13.00 = 100.00, and / 7.1 gives 14.08.
		int oriPrec = ((DynamicObject) model.getValue("entrycurrency", rowIndex)).getInt("amtprecision");
		BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate", rowIndex);
		BigDecimal amountwithouttax = amountAppproved.subtract(tax);
		model.setValue("amountwithouttax", amountwithouttax, rowIndex);
		BigDecimal amountoriwithouttax = amountwithouttax.divide(exchangerate, oriPrec, BigDecimal.ROUND_HALF_UP);
		model.setValue("amountoriwithouttax", amountoriwithouttax, rowIndex);
	}
	
	private void addRecAmt(IDataModel model, BigDecimal addLocAmt) {
		// Acts only when there is exactly one collection row. It adds the local delta to that row,
		// then sets its original amount to total original approved minus total original checks.
		// With zero or several rows it does nothing.
		if(this.getModel().getEntryRowCount("collectionentries") == 1) {
			BigDecimal pamount = (BigDecimal) model.getValue("pamount", 0);
			BigDecimal recLocalAmt = addLocAmt.add(pamount);
			model.setValue("pamount", recLocalAmt, 0);
			BigDecimal amountapprovedoriSum = getAmountapprovedoriSum();
			BigDecimal checkamountoriSum = getCheckamountori();
			BigDecimal pamountoriSum = amountapprovedoriSum.subtract(checkamountoriSum);
			model.setValue("pamountori", pamountoriSum, 0);
		}
	}

	private BigDecimal getCheckamountori() {
		// Sums checkamountori over every loan-check row. An empty table yields zero.
		int loancheckentriesSize = this.getModel().getEntryRowCount("loancheckentries");
		BigDecimal checkamountoriSum = BigDecimal.ZERO;
		if(loancheckentriesSize > 0) {
			for(int i = 0;i < loancheckentriesSize;i++) {
				BigDecimal checkamountori = (BigDecimal) this.getModel().getValue("checkamountori",i);
				checkamountoriSum = checkamountoriSum.add(checkamountori);
			}
		}
		return checkamountoriSum;
	}
	
	private BigDecimal getAmountapprovedoriSum() {
		// Sums amountapprovedori over every expense row. An empty table yields zero.
		int entriesSize = this.getModel().getEntryRowCount("entries");
		BigDecimal amountapprovedoriSum = BigDecimal.ZERO;
		if(entriesSize > 0) {
			for(int i = 0;i < entriesSize;i++) {
				BigDecimal amountapprovedori = (BigDecimal) this.getModel().getValue("amountapprovedori",i);
				amountapprovedoriSum = amountapprovedoriSum.add(amountapprovedori);
			}
		}
		return amountapprovedoriSum;
	}
	private void setFloatAmountValues(DynamicObjectCollection entries,String keyCol,String entryName,String signColName) {
		// Same footer logic as setSumAmountValues, except the sign is read from the given currency
		// column of the first row.
		BigDecimal valueSum = TaskSumAmountBill.setSumAmountValue(entries,keyCol);
		DecimalFormat dFormat = new DecimalFormat("###,##0.00");
		String sign = "￥";
		if(entries.size() > 0) {
			DynamicObject currency = (DynamicObject)entries.get(0).get(signColName);
			sign = currency.get("sign").toString();
		}
		Map<String,String> floatButtomData = new HashMap<>();
		floatButtomData.put(keyCol, sign + dFormat.format(valueSum));
		EntryGrid entryGrid = this.getControl(entryName);
		entryGrid.setFloatButtomData(floatButtomData);
	}
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Narrows or restricts each picker before it opens. Loan bills are limited to loan-type
		// bills with source type 1 whose applier matches the cached "applierid".
		BasedataEdit edit = (BasedataEdit) e.getSource();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		DynamicObject oldValue = (DynamicObject) e.getOriginalValue();
		if("loanbill" .equals(edit.getKey())) {
			//设置过滤条件
			showParameter.getListFilterParameter().setFilter(new QFilter("billtype", "=", ResManager.loadKDString("借款单", "TaskReimburseBill_4", "ssc-task-ext", new Object[0]))
					.and(new QFilter("sourcetype", "=", "1")
							.and(new QFilter("applier", "=", this.getPageCache().get("applierid")))));
		}else if("expensetype".equals(edit.getKey())) {
			// The expense-type list is filtered by the row's operation type id. If that field
			// holds a plain String, the method returns before single selection is enforced.
			Object oeprationTypeObj = this.getModel().getValue("operationtype1",e.getRow());
			//设置过滤条件
			if(oeprationTypeObj != null) {
				if(oeprationTypeObj instanceof String){
					return;
				}
				DynamicObject operationtype = (DynamicObject) this.getModel().getValue("operationtype1",e.getRow());
				showParameter.getListFilterParameter().setFilter(new QFilter("operationtype","=",operationtype.get("easid")));
			}
			showParameter.setMultiSelect(false);
			
		}else if("operationtype1".equals(edit.getKey())) {
			showParameter.setMultiSelect(false);
		}else if("bgitem1".equals(edit.getKey())) {
			showParameter.setMultiSelect(false);
		}else if("paymode1".equals(edit.getKey())) {
			showParameter.setMultiSelect(false);
		}
		
	}
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		// After a loan-check row is deleted, collection row 0 absorbs the balance: approved local
		// total minus check total minus rows 1 onward. For example, 500 − 200 − 100 leaves 200 on
		// row 0.
		EntryProp p = e.getEntryProp();
		if("loancheckentries".equals(p.getName())){
			IDataModel model = this.getModel();
			int entriesCnt = model.getEntryRowCount("entries");
			BigDecimal total = BigDecimal.ZERO;
			for(int i = 0;i < entriesCnt;i++) {
				BigDecimal amountapproved = (BigDecimal) model.getValue("amountapproved", i);
				total = total.add(amountapproved);
			}
			int loancheckentriesCnt = model.getEntryRowCount("loancheckentries");
			BigDecimal totalLoan = BigDecimal.ZERO;
			for(int i = 0;i < loancheckentriesCnt;i++) {
				BigDecimal checkamount = (BigDecimal) model.getValue("checkamount", i);
				totalLoan = totalLoan.add(checkamount);
			}
			BigDecimal recAmt = total.subtract(totalLoan);
			int collectionentriesCnt = model.getEntryRowCount("collectionentries");
			if(collectionentriesCnt > 0) {
				for(int i = 1;i < collectionentriesCnt;i++) {
					BigDecimal pamount = (BigDecimal) model.getValue("pamount", i);
					recAmt = recAmt.subtract(pamount);
				}
			}
			if(collectionentriesCnt > 0) {
				// The rate is read before row 0's amount is rewritten, so the original amount uses
				// row 0's existing rate.
				BigDecimal payrate = (BigDecimal) model.getValue("payrate", 0);
				model.setValue("pamount", recAmt, 0);

				int oriPrecRec = ((DynamicObject) model.getValue("currency", 0)).getInt("amtprecision");
				// The first row's original is its local amount / payrate of row 0, at that row's
				// currency precision. This is skipped if there are no collection rows.
				BigDecimal recOriAmt = recAmt.divide(payrate, oriPrecRec, BigDecimal.ROUND_HALF_UP);
				model.setValue("pamountori", recOriAmt, 0);
			}
			
			// amountencashed is recomputed from all local payment amounts after row 0 changes,
			// including when there are no collection rows, which gives zero.
			BigDecimal totalrec = BigDecimal.ZERO;
			for(int i = 0;i < collectionentriesCnt;i++) {
				BigDecimal pamount = (BigDecimal) model.getValue("pamount", i);
				totalrec = totalrec.add(pamount);
			}
			model.setValue("amountencashed", totalrec);
		}
	}
	
	private void setSumAmountValues2(String keyValues,String keyEntry,String currencySign) {
		// Sums the column straight from the model rows. The sign is taken from the first row's
		// currency field, or ￥ when the entry is empty.
		BigDecimal valueSum = new BigDecimal("0.00");
		DecimalFormat dFormat = new DecimalFormat("###,##0.00");
		int sizeForSum = this.getModel().getEntryRowCount(keyEntry);
		String sign = "￥";
		if(sizeForSum > 0) {
			for(int i = 0;i < sizeForSum;i++) {
				BigDecimal tmp = (BigDecimal)this.getModel().getValue(keyValues,i);
				valueSum = valueSum.add(tmp);
			}
			sign = ((DynamicObject)this.getModel().getValue(currencySign,0)).get("sign").toString();
		}
		
		Map<String,String> floatButtomData = new HashMap<>();
		floatButtomData.put(keyValues, sign + dFormat.format(valueSum));
		EntryGrid entryGrid = this.getControl(keyEntry);
		entryGrid.setFloatButtomData(floatButtomData);
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Validates the bill in the child view whose id is cached under "pageID". The first
		// expense row whose approved amount exceeds its requested amount triggers a message, and
		// checking stops. Values are compared as doubles parsed from their text.
		IFormView subView = getView().getView(getPageCache().get("pageID"));
		DynamicObject billData = subView.getModel().getDataEntity(true);
		DynamicObjectCollection entries = (DynamicObjectCollection) billData.get("entries");
		for(DynamicObject entry:entries) {
			String amount = entry.get("amount").toString();
			String amountapproved = entry.get("amountapproved").toString();
			if(Double.parseDouble(amountapproved) > Double.parseDouble(amount)) {
				this.getView().showMessage(String.format(ResManager.loadKDString("费用明细第%s行核定金额不能大于本位币申请金额！", "TaskReimburseBill_5", "ssc-task-ext", new Object[0]), entry.get("seq")));
				return;
			}
		}
	}
}
