/*
 * Keeps the amounts on a shared-service SLA bill consistent while it is edited, for two bill types
 * told apart by the billtype number: settlement and estimate. When a new bill is opened, the
 * organisation's SLA initialisation data is checked, isperiod is set from it, and the exchange
 * rate and detail-row amounts are filled in. After that, propertyChanged is the hub. Each branch
 * writes fields that have branches of their own, so one edit can flow through several of them, for
 * example qty to bdamount to vouchamt to billamt and billrecamt to taxamt. Head totals are always
 * rebuilt from sums over the billdetails and steridetails entries rather than adjusted step by
 * step. Label text, column headers and toolbar visibility are refreshed from the same model values
 * after binding and after operations.
 */
package kd.ssc.task.formplugin.sla;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.ssc.sla.AccountBookUtil;
import kd.ssc.sla.SlaUtil;

public class SlaServiceBillFormPlugin extends AbstractFormPlugin {

    /**
     * Entry names for the billing-detail grid and the write-off (steri) detail grid; the head
     * totals are sums over these two.
     */
    private static final String ENTRY_BILLDETAIL = "billdetails";
    private static final String ENTRY_STERIDETAILS = "steridetails";

    /**
     * Tags handed to initLableValue to say which event asked for the label refresh.
     */
    private static final String Caller_BindData = "binddata";
    private static final String Caller_PropChange = "propchange";

    /**
     * Bill type numbers compared against getBillType(): the first is the settlement bill, the
     * second the estimate bill.
     */
    private static final String BillType_settle = "sla_servicebill_settle_BT_S";
    private static final String BillType_te = "sla_servicebill_te_BT_S";

    /**
     * Values of a bill-detail row's billing field, read by setBillDetailsData: fixed takes
     * fixedamount, qty takes qty times price.
     */
    private static final String BILLING_QTY = "qty";
    private static final String BILLING_FIXED = "fixed";

    private static final String TOOLBAR_ADVCON2 = "advcontoolbarap2";

    @Override
    public void initialize() {
        super.initialize();
        // The bill type decides which propertyChanged branches and labels apply, so it is not
        // editable on the form.
        getView().setEnable(Boolean.FALSE, "billtype");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(TOOLBAR_ADVCON2);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initBillInfo();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // The checks run only for a new bill. A missing org stops with an error, no SLA init data
        // locks the panel, and unfinished init retitles the form as an opening-balance bill.
        OperationStatus opStatus = view.getFormShowParameter().getStatus();

        if (opStatus.equals(OperationStatus.ADDNEW)) {
            Object org = model.getValue("org");
            if (org == null) {
                view.showErrorNotification(ResManager.loadKDString("主业务组织不能为空", "SlaServiceContractFormPlugin_0",
                        "ssc-task-formplugin", new Object[0]));
                return;
            }
            DynamicObject initData = SlaUtil.getSscInitData(((DynamicObject) org).getLong("id"));
            if (initData == null) {
                this.lockPanel(view);
                view.showErrorNotification(String.format(
                        ResManager.loadKDString("%s没有进行SLA初始化设置，请维护", "SlaServiceContractFormPlugin_1", "ssc-task-formplugin", new Object[0]),
                        ((DynamicObject) org).getLocaleString("name")));
                return;
            }
            // The same isfinishinit flag drives isperiod in initBillInfo: an organisation that has
            // not finished init produces opening-balance bills.
            boolean isFinishInit = (boolean) initData.get("isfinishinit");
            if (!isFinishInit) {
                LocaleString ls = new LocaleString(ResManager.loadKDString("期初共享服务账单", "SlaServiceBillListPlugin_0",
                        "ssc-task-formplugin", new Object[0]));

                view.setFormTitle(ls);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();

        // On a new bill initBillInfo runs here as well as in afterCreateNewData, so isperiod is
        // set before setButtonVisible reads it below.
        if (opStatus.equals(OperationStatus.ADDNEW)) {
            this.initBillInfo();
        }

        this.setButtonVisible();
        // Labels and column headers both depend on the bill type, so they are set after the data
        // is bound.
        this.initLableValue(Caller_BindData);
        this.initColProByBillType(view);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        IDataModel model = this.getModel();

        // An operation can change billstatus, so button visibility is recomputed and the write-off
        // entry is redrawn from the model.
        this.setButtonVisible();
        // 刷新流水分录
        this.getView().updateView(ENTRY_STERIDETAILS);

    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        IDataModel model = this.getModel();

        String entryName = e.getEntryProp().getName();
        // Only billdetails deletions on a settlement bill re-total. Example: with vouchamt rows
        // 100 and 50 and write-offs of 30, deleting the 50 row leaves billamt 100 and billrecamt
        // 100 - 30 = 70.
        if (ENTRY_BILLDETAIL.equals(entryName)) {
            if (BillType_settle.equals(this.getBillType())) {
                model.setValue("billamt", this.getVouchAmtSum());
                model.setValue("billamtstd", this.getVouchAmtStdSum());

                model.setValue("billrecamt", this.getVouchAmtSum().subtract(this.getSdSteriamtSum()));
                model.setValue("billrecamtstd", this.getVouchAmtStdSum().subtract(this.getSdSteriamtStdSum()));
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();

        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();

        // Only the first change in the set is used; rowIndex is the entry row for entry fields and
        // is ignored for head fields.
        Object propValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();

        // A new rate table or rate date looks the rate up again; any new exrate is then handled by
        // the exrate branch, which re-rates the standard-currency amounts.
        if (StringUtils.equals(propName, "exratetable")) {
            this.setExchangeRate();
        } else if (StringUtils.equals(propName, "exratedate")) {
            this.setExchangeRate();
        } else if (StringUtils.equals(propName, "exrate")) {
            this.setStdAmtByRateChanged((BigDecimal) propValue);
        } else if (StringUtils.equals(propName, "amount")) {
            // amount is a head field: its standard amount is exrate times amount. On an estimate
            // bill it also sets the head tax from the head tax rate and copies itself into
            // steriableamt.
            BigDecimal exrate = (BigDecimal) model.getValue("exrate");
            model.setValue("amountstd", exrate.multiply((BigDecimal) propValue));
            // 暂估单设置税额和steriableamt
            if (BillType_te.equals(this.getBillType())) {
                Object taxRate = model.getValue("taxrate");
                if (taxRate != null) {
                    BigDecimal taxamt = this.getTaxamt((BigDecimal) propValue, ((DynamicObject) taxRate).getBigDecimal("taxrate"));
                    model.setValue("taxamt", taxamt);
                }
                model.setValue("steriableamt", propValue);
            }
        } else if (StringUtils.equals(propName, "vouchamt")) {
            // A row's vouchamt gets its standard amount and its row tax (taxamount) from the head
            // tax rate, then the head totals are rebuilt over all rows.
            BigDecimal exrate = (BigDecimal) model.getValue("exrate");
            model.setValue("vouchamtstd", exrate.multiply((BigDecimal) propValue), rowIndex);

            Object taxRate = model.getValue("taxrate");
            if (taxRate != null) {
                BigDecimal taxamount = this.getTaxamt((BigDecimal) propValue, ((DynamicObject) taxRate).getBigDecimal("taxrate"));
                model.setValue("taxamount", taxamount, rowIndex);
            }

            // 结算和暂估都设置含税金额
            model.setValue("billamt", this.getVouchAmtSum());
            // 结算和暂估都设置实际开票含税金额
            model.setValue("billrecamt", this.getVouchAmtSum().subtract(this.getSdSteriamtSum()));
        } else if (StringUtils.equals(propName, "vouchamtstd")) {
            // Standard-currency totals are rebuilt the same way as their original-currency pair:
            // billamtstd is the vouchamtstd sum, and billrecamtstd is that sum less the write-off
            // std sum.
            model.setValue("billamtstd", this.getVouchAmtStdSum());

            model.setValue("billrecamtstd", this.getVouchAmtStdSum().subtract(this.getSdSteriamtStdSum()));
        } else if (StringUtils.equals(propName, "billamt")) {
            this.initLableValue(Caller_PropChange);
        } else if (StringUtils.equals(propName, "deducamt")) {
            // The deduction lowers the row's payable amount: bdamount 500 with deducamt 20 gives
            // vouchamt 480, which then re-totals the head through the vouchamt branch.
            BigDecimal exrate = (BigDecimal) model.getValue("exrate");
            model.setValue("deducamtstd", exrate.multiply((BigDecimal) propValue), rowIndex);

            BigDecimal bdAmount = (BigDecimal) model.getValue("bdamount", rowIndex);
            model.setValue("vouchamt", bdAmount.subtract((BigDecimal) propValue), rowIndex);
        } else if (StringUtils.equals(propName, "qty")) {
            // 结算单数量变化影响bdamount
            if (BillType_settle.equals(this.getBillType())) {
                // On a settlement bill, bdamount follows qty times the row price, e.g. qty 3 at
                // price 40 gives 120. On an estimate bill a qty change has no effect here.
                BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
                model.setValue("bdamount", price.multiply((BigDecimal) propValue), rowIndex);
            }
        } else if (StringUtils.equals(propName, "bdamount")) {
            // Mirror of the deducamt branch: the new bdamount minus the row's existing deduction
            // becomes vouchamt.
            BigDecimal exrate = (BigDecimal) model.getValue("exrate");
            model.setValue("bdamountstd", exrate.multiply((BigDecimal) propValue), rowIndex);

            BigDecimal deducAmt = (BigDecimal) model.getValue("deducamt", rowIndex);
            model.setValue("vouchamt", ((BigDecimal) propValue).subtract(deducAmt), rowIndex);
        } else if (StringUtils.equals(propName, "billrecamt")) {
            // 结算单开票金额变化引起税额变化
            if (BillType_settle.equals(this.getBillType())) {
                // On a settlement bill the head tax is taken from billrecamt, the tax-inclusive
                // amount actually invoiced, not from billamt.
                Object taxRate = model.getValue("taxrate");
                if (taxRate != null) {
                    BigDecimal taxamt = this.getTaxamt((BigDecimal) propValue, ((DynamicObject) taxRate).getBigDecimal("taxrate"));
                    model.setValue("taxamt", taxamt);
                }
            }
            this.initLableValue(Caller_PropChange);
        } else if (StringUtils.equals(propName, "taxrate")) {
            // The head tax base depends on the bill type: amount for an estimate bill, billrecamt
            // for a settlement bill. A cleared tax rate (null) leaves both taxamt and the row
            // taxes unchanged.
            if (propValue != null) {
                if (BillType_te.equals(this.getBillType())) {
                    // amount为实际暂估金额
                    BigDecimal amount = (BigDecimal) model.getValue("amount");
                    BigDecimal taxamt = this.getTaxamt(amount, ((DynamicObject) propValue).getBigDecimal("taxrate"));
                    model.setValue("taxamt", taxamt);
                } else if (BillType_settle.equals(this.getBillType())) {
                    // billrecamt实际开票含税金额
                    BigDecimal billRecAmt = (BigDecimal) model.getValue("billrecamt");
                    BigDecimal taxamt = this.getTaxamt(billRecAmt, ((DynamicObject) propValue).getBigDecimal("taxrate"));
                    model.setValue("taxamt", taxamt);
                }
            }
            // Separate from the block above: whatever the bill type, a new tax rate also
            // recomputes taxamount from vouchamt on every bill-detail row.
            if (propValue != null) {
                for (int i = 0; i < model.getEntryRowCount(ENTRY_BILLDETAIL); ++i) {
                    BigDecimal vouchAmt = (BigDecimal) model.getValue("vouchamt", i);
                    BigDecimal taxamount = this.getTaxamt(vouchAmt, ((DynamicObject) propValue).getBigDecimal("taxrate"));
                    model.setValue("taxamount", taxamount, i);
                }
            }

            // The tax-rate label text changes with the rate, so the labels are redrawn even when
            // the rate was cleared.
            this.initLableValue(Caller_PropChange);
        } else if (StringUtils.equals(propName, "taxamount")) {
            // 结算单分录变化引起字段变化
            BigDecimal exrate = (BigDecimal) model.getValue("exrate");
            // The row's net amount is what remains after tax: vouchamt 113 with taxamount 13 gives
            // vouchnotaxamt 100.
            model.setValue("taxamountstd", exrate.multiply((BigDecimal) propValue), rowIndex);

            BigDecimal vouchAmt = (BigDecimal) model.getValue("vouchamt", rowIndex);
            model.setValue("vouchnotaxamt", vouchAmt.subtract((BigDecimal) propValue), rowIndex);
        } else if (StringUtils.equals(propName, "vouchnotaxamt")) {
            BigDecimal exrate = (BigDecimal) model.getValue("exrate");
            model.setValue("vouchnotaxamtstd", exrate.multiply((BigDecimal) propValue), rowIndex);
        } else if (StringUtils.equals(propName, "sdsteriamt")) {
            // 流水金额变化引起字段变化
            BigDecimal exrate = (BigDecimal) model.getValue("exrate");
            // The row tax uses the row's own sdtaxrate, read as a plain number, not the head
            // tax-rate object.
            model.setValue("sdsteriamtstd", exrate.multiply((BigDecimal) propValue), rowIndex);

            BigDecimal sdTaxRate = (BigDecimal) model.getValue("sdtaxrate", rowIndex);
            BigDecimal sdSteriTaxAmt = this.getTaxamt((BigDecimal) propValue, sdTaxRate);
            model.setValue("sdsteritaxamt", sdSteriTaxAmt, rowIndex);

            // Each write-off lowers the amount still to invoice, so billrecamt is rebuilt as the
            // vouchamt sum minus the sdsteriamt sum.
            model.setValue("billrecamt", this.getVouchAmtSum().subtract(this.getSdSteriamtSum()));
        } else if (StringUtils.equals(propName, "sdsteriamtstd")) {
            model.setValue("billrecamtstd", this.getVouchAmtStdSum().subtract(this.getSdSteriamtStdSum()));
        } else if (StringUtils.equals(propName, "sdsteritaxamt")) {
            // 流水税额变化引起字段变化
            BigDecimal exrate = (BigDecimal) model.getValue("exrate");
            model.setValue("sdsteritaxamtstd", exrate.multiply((BigDecimal) propValue), rowIndex);
        } else if (StringUtils.equals(propName, "taxamt")) {
            this.initLableValue(Caller_PropChange);
        } else if (StringUtils.equals(propName, "servicepriod")) {
            // Changing the head service period overwrites bdservicepriod on every billing-detail
            // row, including rows edited by hand.
            int billDetailsSize = model.getEntryRowCount(ENTRY_BILLDETAIL);
            // 批量设置分录账单月
            for (int i = 0; i < billDetailsSize; ++i) {
                model.setValue("bdservicepriod", propValue, i);
            }
        }
    }

    /**
     * 汇率变化影响本位币金额变化
     */
    private void setStdAmtByRateChanged(BigDecimal exrate) {
        // Re-rates every standard-currency field with the new rate. Values are read from the entry
        // rows and written back through the model so each write goes through the model's change
        // handling.
        IDataModel model = this.getModel();
        // 暂估单
        if (BillType_te.equals(this.getBillType())) {
            // Only the estimate bill uses the head amount field.
            model.setValue("amountstd", exrate.multiply((BigDecimal) model.getValue("amount")));
        }
        // Settle and estimate bills both carry bill-detail rows, so both re-rate them.
        if (BillType_te.equals(this.getBillType()) || BillType_settle.equals(this.getBillType())) {
            DynamicObjectCollection billDetailsEntry = model.getEntryEntity(ENTRY_BILLDETAIL);
            DynamicObjectCollection steriDetailsEntry = model.getEntryEntity(ENTRY_STERIDETAILS);
            for (int i = 0; i < billDetailsEntry.size(); i++) {
                DynamicObject row = (DynamicObject) billDetailsEntry.get(i);
                model.setValue("bdamountstd", exrate.multiply(row.getBigDecimal("bdamount")), i);
                model.setValue("vouchamtstd", exrate.multiply(row.getBigDecimal("vouchamt")), i);
                model.setValue("deducamtstd", exrate.multiply(row.getBigDecimal("deducamt")), i);
                model.setValue("taxamountstd", exrate.multiply(row.getBigDecimal("taxamount")), i);
                model.setValue("vouchnotaxamtstd", exrate.multiply(row.getBigDecimal("vouchnotaxamt")), i);
            }
            for (int i = 0; i < steriDetailsEntry.size(); i++) {
                DynamicObject row = (DynamicObject) steriDetailsEntry.get(i);
                model.setValue("sdsteriamtstd", exrate.multiply(row.getBigDecimal("sdsteriamt")), i);
                model.setValue("sdsteritaxamtstd", exrate.multiply(row.getBigDecimal("sdsteritaxamt")), i);
            }
        }
    }

    /**
     * Looks up the rate from the rate table for currency to base currency on exratedate. All three
     * of currency, basecurrency and rate table must be set, otherwise exrate is left as it was and
     * false is returned.
     */
    private boolean setExchangeRate() {
        IDataModel model = this.getModel();

        Object currencyObj = model.getValue("currency");
        Object localCurrencyObj = model.getValue("basecurrency");
        Object exRateTableObj = model.getValue("exratetable");
        Object exRateDate = model.getValue("exratedate");

        if ((currencyObj != null) && (localCurrencyObj != null) && (exRateTableObj != null)) {
            Map<String, Object> exrateMap = AccountBookUtil
                    .getExchangeRate((java.lang.Long) ((DynamicObject) exRateTableObj).getPkValue(), (java.lang.Long) ((DynamicObject) currencyObj).getPkValue(),
                            (java.lang.Long) ((DynamicObject) localCurrencyObj).getPkValue(), (Date) exRateDate);
            // An empty lookup result sets exrate to zero and shows an error, so every later
            // standard amount computes to zero until a rate exists.
            if (!ObjectUtils.isEmpty(exrateMap)) {
                BigDecimal exrate = (BigDecimal) exrateMap.get("exrate");
                int precision = (Integer) exrateMap.get("precision");
                if (precision == 0) {
                    precision = 8;
                }
                // 设置汇率
                model.setValue("exrate", exrate);
                return true;
            }
            model.setValue("exrate", BigDecimal.ZERO);
            this.getView().showErrorNotification(ResManager.loadKDString("汇率表无对应的转换汇率，请联系管理员配置","SlaServiceBillFormPlugin_0",
                    "ssc-task-formplugin", new Object[0]));
            return false;
        }
        return false;
    }

    private void initBillInfo() {
        // Order matters: isperiod and exrate are set before the detail amounts, because
        // setSteriDetails multiplies by the exrate in the model.
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        Object org = model.getValue("org");
        if (org == null) {
            view.showErrorNotification(ResManager.loadKDString("主业务组织不能为空", "SlaServiceContractFormPlugin_0"
                    , "ssc-task-formplugin", new Object[0]));
            return;
        }
        DynamicObject initData = SlaUtil.getSscInitData(((DynamicObject) org).getLong("id"));
        if (initData != null) {
            boolean isFinishInit = (boolean) initData.get("isfinishinit");
            // isperiod is true exactly when the organisation has not finished SLA initialisation.
            model.setValue("isperiod", (isFinishInit) ? false : true);

            this.setExchangeRate();

            // 设置账单明细金额
            this.setBillDetailsData();
            this.setSteriDetails();
        } else {
            this.lockPanel(view);
            view.showErrorNotification(String.format(
                    ResManager.loadKDString("%s没有进行SLA初始化设置，请维护", "SlaServiceContractFormPlugin_1", "ssc-task-formplugin", new Object[0]),
                    new Object[]{((DynamicObject) org).getLocaleString("name")}));
        }
    }

    /**
     * Fills bdamount on each billing-detail row of a settlement bill from its billing mode. Rows
     * with any other billing value, and every row of an estimate bill, keep their bdamount.
     */
    private void setBillDetailsData() {
        IDataModel model = this.getModel();

        DynamicObjectCollection billDetailsEntry = model.getEntryEntity(ENTRY_BILLDETAIL);
        for (int i = 0; i < billDetailsEntry.size(); i++) {
            DynamicObject row = (DynamicObject) billDetailsEntry.get(i);
            // billdetails行，billing字段根据计费单价设置金额
            if (BillType_settle.equals(this.getBillType())) {

                if (BILLING_FIXED.equals(row.getString("billing"))) {
                    model.setValue("bdamount", row.getBigDecimal("fixedamount"), i);
                } else if (BILLING_QTY.equals(row.getString("billing"))) {
                    model.setValue("bdamount", row.getBigDecimal("qty").multiply(row.getBigDecimal("price")), i);
                }
            }
        }
    }

    /**
     * On a settlement bill, gives each write-off row its standard amount and tax. billrecamt is
     * rebuilt after every row, so the value left at the end is the total over all rows.
     */
    private void setSteriDetails() {
        IDataModel model = this.getModel();

        DynamicObjectCollection steriDetailsEntry = model.getEntryEntity(ENTRY_STERIDETAILS);
        for (int i = 0; i < steriDetailsEntry.size(); i++) {
            DynamicObject row = (DynamicObject) steriDetailsEntry.get(i);

            // 结算单设置流水金额
            if (BillType_settle.equals(this.getBillType())) {
                // 本位币金额
                BigDecimal sdsteriAmt = row.getBigDecimal("sdsteriamt");
                BigDecimal exrate = (BigDecimal) model.getValue("exrate");
                model.setValue("sdsteriamtstd", exrate.multiply(sdsteriAmt), i);

                // 税额
                BigDecimal sdTaxRate = (BigDecimal) model.getValue("sdtaxrate", i);
                BigDecimal sdSteriTaxAmt = this.getTaxamt(sdsteriAmt, sdTaxRate);
                model.setValue("sdsteritaxamt", sdSteriTaxAmt, i);

                model.setValue("billrecamt", this.getVouchAmtSum().subtract(this.getSdSteriamtSum()));
            }
        }
    }

    /**
     * 锁定界面操作按钮
     */
    private void lockPanel(IFormView view) {
        // Hiding save and submit and disabling the content panel keeps a bill whose organisation
        // has no SLA init data from being saved or edited.
        view.setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_submit"});
        view.setEnable(Boolean.FALSE, new String[]{"contentpanel"});
    }

    /**
     * 设置界面扩展区域的标签值
     */
    private void initLableValue(String caller) {
        // Does nothing without a currency. The currency's amtprecision sets the scale of every
        // amount label, and zero precision is treated as 10.
        IDataModel model = this.getModel();

        // 币种name + 税率 + 税额 + [合同总金额+ 开票金额] 如：人民币 13% 101.00 3666.00
        Object currency = model.getValue("currency");
        if (currency != null) {
            // 币种
            String currName = ((DynamicObject) currency).getString("name");
            String currSign = ((DynamicObject) currency).getString("sign");
            int precision = ((DynamicObject) currency).getInt("amtprecision");
            if (precision == 0) {
                precision = 10;
            }
            Label lbCurrencyVal = (Label) this.getControl("lbcurrencyval");
            lbCurrencyVal.setText(currName);

            // 税率
            Label lbTaxRateVal = (Label) this.getControl("lbtaxrateval");
            Object taxRate = model.getValue("taxrate");
            String val3;
            if (taxRate != null) {
                // 13.00 becomes "13%" once trailing zeros are stripped; no tax rate shows a bare
                // "0" without a percent sign.
                val3 = ((DynamicObject) taxRate).getBigDecimal("taxrate").stripTrailingZeros().toPlainString()
                        .concat("%");
            } else {
                val3 = "0";
            }
            lbTaxRateVal.setText(val3);

            // 税额
            BigDecimal taxAmt = (BigDecimal) model.getValue("taxamt");

            Label lbTaxAmtVal = (Label) this.getControl("lbtaxamtval");

            String val4;
            if (BigDecimal.ZERO.compareTo(taxAmt) != 0) {
                // Zero is always shown as sign plus 0.00, whatever the precision.
                taxAmt = taxAmt.setScale(precision, RoundingMode.HALF_UP);
                val4 = currSign.concat(taxAmt.toString());
            } else {
                val4 = currSign.concat("0.00");
            }
            lbTaxAmtVal.setText(val4);

            // Contract total and invoiced amount are shown only on settlement bills; an estimate
            // bill hides these labels and their separators.
            if (BillType_settle.equals(this.getBillType())) {
                // 合同总金额
                BigDecimal billAmt = (BigDecimal) model.getValue("billamt");
                Label lbBillAmtVal = (Label) this.getControl("lbbillamtval");
                String val1;
                if (BigDecimal.ZERO.compareTo(billAmt) != 0) {
                    billAmt = billAmt.setScale(precision, RoundingMode.HALF_UP);
                    val1 = currSign.concat(billAmt.toString());
                } else {
                    val1 = currSign.concat("0.00");
                }
                lbBillAmtVal.setText(val1);
                // 开票金额
                BigDecimal billRecAmt = (BigDecimal) model.getValue("billrecamt");
                Label lbBillRecAmtVal = (Label) this.getControl("lbbillrecamtval");
                String val2;
                if (BigDecimal.ZERO.compareTo(billRecAmt) != 0) {
                    billRecAmt = billRecAmt.setScale(precision, RoundingMode.HALF_UP);
                    val2 = currSign.concat(billRecAmt.toString());
                } else {
                    val2 = currSign.concat("0.00");
                }
                lbBillRecAmtVal.setText(val2);
            } else {
                // 暂估不展示计费发票金额 实际开票含税金额
                this.getView().setVisible(Boolean.FALSE, new String[]{"lbbillamt", "lbbillamtval", "seg2",
                        "lbbillrecamt", "lbbillrecamtval", "seg3"});
            }
        }
    }

    /**
     * Returns the number of the billtype base data, which is what the bill-type constants are
     * compared against.
     */
    private String getBillType() {
        IDataModel model = this.getModel();

        DynamicObject billType = (DynamicObject) model.getValue("billtype");
        return billType.getString("number");
    }

    /**
     * 获取计费分录含税金额
     */
    private BigDecimal getVouchAmtSum() {
        // Sums vouchamt over the billing-detail rows. An empty entry gives zero, so billamt
        // becomes zero when the last row is deleted.
        IDataModel model = this.getModel();
        DynamicObjectCollection billDetailsEntry = model.getEntryEntity(ENTRY_BILLDETAIL);
        BigDecimal vouchAmtSum = billDetailsEntry.stream()
                .map(v -> v.getBigDecimal("vouchamt"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return vouchAmtSum;
    }

    /**
     * 获取计费分录本位币含税金额
     */
    private BigDecimal getVouchAmtStdSum() {
        IDataModel model = this.getModel();
        DynamicObjectCollection billDetailsEntry = model.getEntryEntity(ENTRY_BILLDETAIL);
        BigDecimal vouchAmtStdSum = billDetailsEntry.stream()
                .map(v -> v.getBigDecimal("vouchamtstd"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return vouchAmtStdSum;
    }

    /**
     * 获取计费流水含税金额
     */
    public BigDecimal getSdSteriamtSum() {
        // The write-off total subtracted from the vouchamt sum to get billrecamt; zero when there
        // are no write-off rows.
        IDataModel model = this.getModel();
        DynamicObjectCollection steriDetailsEntry = model.getEntryEntity(ENTRY_STERIDETAILS);
        BigDecimal sdSteriamtSum = steriDetailsEntry.stream()
                .map(v -> v.getBigDecimal("sdsteriamt"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return sdSteriamtSum;
    }

    /**
     * 获取计费流水本位币含税金额
     */
    public BigDecimal getSdSteriamtStdSum() {
        IDataModel model = this.getModel();
        DynamicObjectCollection steriDetailsEntry = model.getEntryEntity(ENTRY_STERIDETAILS);
        BigDecimal sdSteriamtStdSum = steriDetailsEntry.stream()
                .map(v -> v.getBigDecimal("sdsteriamtstd"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return sdSteriamtStdSum;
    }

    /**
     * Relabels the price and fixed-amount column headers as settlement or estimate prices; other
     * bill types keep the designer's headers.
     */
    private void initColProByBillType(IFormView view) {

        EntryGrid entryGrid = (EntryGrid) view.getControl(ENTRY_BILLDETAIL);


        if (BillType_settle.equals(this.getBillType())) {
            entryGrid.setColumnProperty("price", "header",
                    new LocaleString(ResManager.loadKDString("结算单价", "SlaServiceContractFormPlugin_5"
                            , "ssc-task-formplugin", new Object[0])));
            entryGrid.setColumnProperty("fixedamount", "header",
                    new LocaleString(ResManager.loadKDString("结算固定价格", "SlaServiceContractFormPlugin_7"
                            , "ssc-task-formplugin", new Object[0])));
        } else if (BillType_te.equals(this.getBillType())) {
            entryGrid.setColumnProperty("price", "header",
                    new LocaleString(ResManager.loadKDString("暂估单价", "SlaServiceContractFormPlugin_4"
                            , "ssc-task-formplugin", new Object[0])));
            entryGrid.setColumnProperty("fixedamount", "header",
                    new LocaleString(ResManager.loadKDString("暂估固定价格", "SlaServiceContractFormPlugin_6"
                            , "ssc-task-formplugin", new Object[0])));
        }
    }

    /**
     * 单据状态设置操作按钮显隐
     */
    private void setButtonVisible() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // Only statuses "A", "B" and "C" change visibility; any other status leaves the toolbar as
        // it is. isperiod is read as a primitive, so it must already hold a value.
        String billStatus = (String) model.getValue("billstatus");
        boolean isPeriod = (boolean) model.getValue("isperiod");
        switch (billStatus) {
            case "A":
                view.setVisible(Boolean.FALSE, new String[]{"bar_viewimage"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_viewflow"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_push"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_track"});
                break;
            case "B":
                view.setVisible(Boolean.TRUE, new String[]{"bar_viewimage"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_viewflow"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_track"});
                // The audit button is hidden only when isperiod is set; otherwise its visibility
                // is left as it was.
                if (isPeriod) {
                    // 期初账单不展示审核按钮
                    view.setVisible(Boolean.FALSE, new String[]{"bar_audit"});
                }
                break;
            case "C":
                view.setVisible(Boolean.TRUE, new String[]{"bar_viewimage"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_viewflow"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_track"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_push"});
                if (isPeriod) {
                    // 期初账单不展示审核按钮
                    view.setVisible(Boolean.FALSE, new String[]{"bar_audit"});
                }
                break;
            default:
        }
    }

    /**
     * Tax contained in a tax-inclusive amount: amount * r / (1 + r), where r = taxrate / 100
     * rounded to 4 places with HALF_UP. Example: amount 113, taxrate 13 gives r
     * 0.1300 and 113 * 0.13 / 1.13 = 13.0000000000. The result has scale 10; a null amount or
     * taxrate throws.
     */
    private BigDecimal getTaxamt(BigDecimal amount, BigDecimal taxrate) {
        // The rate is rounded before use, so a taxrate of 6.125 gives r 0.0613, not 0.06125.
        BigDecimal taxRateRatio = taxrate.divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP);
        return amount.multiply(taxRateRatio)
                .divide(taxRateRatio.add(new BigDecimal("1")), 10, RoundingMode.HALF_UP);
    }
}
