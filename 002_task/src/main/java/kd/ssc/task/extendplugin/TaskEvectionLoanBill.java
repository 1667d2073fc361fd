/*
 * Drives the task view of a travel loan bill. After load it caches each entry row's amountori,
 * shows the first row's cost company and cost center, and loads the task from task_task or
 * task_taskhistory depending on the parent view's pool type. It then shows the task creator's
 * position, picture and credit info, and keeps the creator id in the page cache for the
 * txttasklevel click. Editing an approved original amount caps it at the row's requested
 * amountori, recomputes the row's local approved amount through calculation, and refreshes the
 * grid footer totals. Changing the currency also refreshes the footers, because their sign comes
 * from the currency.
 */
package kd.ssc.task.extendplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.extendplugin.base.TaskExtendBill;
import kd.ssc.task.util.EasTaskExpenseHelper;

/**
 * 差旅费借款单
 * @see TaskExtendBill
 * @see BeforeF7SelectListener
 * @see ClickListener
 *
 */
public class TaskEvectionLoanBill extends TaskExtendBill implements BeforeF7SelectListener, ClickListener {
    /**
     * Page cache key for the applicant id; initPositionAndCostCompany writes it and click reads it
     * back to open the credit files form.
     */
    private final static String CHCHE_TASKEVECTIONLOANBILL_APPLAYID_VALUE = "CHCHE_TASKEVECTIONLOANBILL_APPLAYID_VALUE";

    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Only the first entry of the change set is used; its row index is where corrected and
        // derived values are written.
        ChangeData changeData = e.getChangeSet()[0];
        if("currency".equals(propertyName)) {
            model.setValue("amountori", (BigDecimal)model.getValue("amountori",changeData.getRowIndex()), changeData.getRowIndex());
        }
        if ("amountapprovedori".equals(propertyName)) {
            // The cap is read from the grid's focused row, while the write-back uses the change's
            // row index, so both are expected to be the same row.
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("entries");
            DynamicObjectCollection doc = getModel().getEntryEntity("entries");
            BigDecimal initialAmountori = (BigDecimal) ((DynamicObject) doc.get(entryCurrentRowIndex)).get("amountori");
            BigDecimal newAmountori = (BigDecimal) changeData.getNewValue();

            // Example: requested 500, entered 600 gives a message, a reset to 500 and a local
            // amount computed from 500; entered 400 keeps 400 and computes the local amount from
            // 400.
            if (newAmountori.compareTo(initialAmountori) > 0) {
                this.getView().showMessage(ResManager.loadKDString("核定金额原币不能大于申请金额原币！", "TaskEvectionLoanBill_0", "ssc-task-ext", new Object[0]));
                model.setValue("amountapprovedori", initialAmountori, changeData.getRowIndex());
                calculation(initialAmountori,changeData.getRowIndex());
            } else {
                calculation(newAmountori, changeData.getRowIndex());
            }
            // The approved original and approved local columns are re-totalled; amountori is left
            // alone because this edit does not change it.
            DynamicObjectCollection collectionentries = getModel().getEntryEntity("entries");
            setSumAmountValues(collectionentries, "amountapprovedori", "entries");
            setSumAmountapprovedValues(collectionentries, "amountapproved", "entries");
        }else {
            // A currency change re-totals all three columns, since setSumAmountValues takes its
            // sign from the first row's currency.
            if ("currency".equals(propertyName)) {
                DynamicObjectCollection collectionentries = getModel().getEntryEntity("entries");
                setSumAmountValues(collectionentries, "amountori", "entries");
                setSumAmountValues(collectionentries, "amountapprovedori", "entries");
                setSumAmountapprovedValues(collectionentries, "amountapproved", "entries");
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit expensetype = (BasedataEdit) this.getControl("expensetype");
        expensetype.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[]{"txttasklevel"});
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        int entryRowCount = getModel().getEntryRowCount("entries");
        // Caches each row's amountori as text under keys such as "0entries", "1entries";
        // propertyChanged here reads amountori from the entry itself.
        for (int i = 0; i < entryRowCount; i++) {
            String initialAmountori = getModel().getValue("amountori", i).toString();
            getPageCache().put(i + "entries", initialAmountori);
        }
        initPositionAndCostCompany();
    }

    public void initPositionAndCostCompany() {
        kd.bos.dataentity.entity.DynamicObject data = (kd.bos.dataentity.entity.DynamicObject) getModel().getDataEntity();
        DynamicObjectCollection  entries = data.getDynamicObjectCollection("entries");
        String costcompany = "";
        String costdept = "";
        // Cost company and cost center come from the first entry row only; with no rows both
        // labels are set to empty text.
        if(entries.size()>0) {
            DynamicObject companycurrency = (DynamicObject) (entries.get(0)).get("costcompany");
            if(companycurrency != null) {
                costcompany = companycurrency.getString("name");
            }
            costdept =((DynamicObject) entries.get(0)).getString("costcenter");
        }
        Label costcompanyv = (Label) this.getControl("costcompanyv");
        Label costdeptv = (Label) this.getControl("costdeptv");
        costcompanyv.setText(costcompany);
        costdeptv.setText(costdept);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The task id comes from this view's custom params, but the pool type comes from the
        // parent view, with "pooltype-mytask" used when "pooltype" is absent.
        String taskID = (String) formShowParameter.getCustomParams().get("taskID");
        FormShowParameter parFormShowPara = this.getView().getParentView().getFormShowParameter();
        String pooltype = (String) parFormShowPara.getCustomParams().get("pooltype");
        if(StringUtils.isNull(pooltype)) {
            pooltype = (String) parFormShowPara.getCustomParams().get("pooltype-mytask");
        }
        DynamicObject task = null;
        // Pool type "2" reads the task from task_taskhistory; any other value reads it from
        // task_task.
        if (!pooltype.equals("2")) {
            task = (DynamicObject) BusinessDataReader.loadSingle(taskID, EntityMetadataCache.getDataEntityType("task_task"));
        }
        else {
            task = (DynamicObject)BusinessDataReader.loadSingle(taskID, EntityMetadataCache.getDataEntityType("task_taskhistory"));
        }
        // The applicant is the task's creator; its id drives the user lookup, the credit info form
        // and the cached id.
        DynamicObject applier = task.getDynamicObject("creator");
        String applierid = String.valueOf(applier.getLong("id"));
        String picturefield = (String) applier.get("picturefield");
        String position = "";
        DynamicObject userObject =BusinessDataServiceHelper.loadSingle(applierid,"bos_user");
        if(userObject != null) {
            // Only the first row of the user's entryentity supplies the position; the position
            // stays empty if the user has no such rows.
            DynamicObjectCollection userEntries = userObject.getDynamicObjectCollection("entryentity");
            DynamicObject firstrow = userEntries.isEmpty() ? null : (DynamicObject)userEntries.get(0);
            if(firstrow != null) {
                position = firstrow.getString("position");
            }
        }
        Label positionLabel = (Label) this.getControl("position");
        positionLabel.setText(position);
        // Caching the id lets click open the credit files without reloading the task.
        getPageCache().put(CHCHE_TASKEVECTIONLOANBILL_APPLAYID_VALUE,applierid);
        EasTaskExpenseHelper.showCreditInfoForm(this.getView(),applier.getLong("id"));
        Image picture = (Image) this.getControl("imageap");
        picture.setUrl(picturefield);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only the txttasklevel control, registered in initialize, opens the credit files form for
        // the cached applicant.
        if ("txttasklevel".equals(key)) {
            String userId = getPageCache().get(CHCHE_TASKEVECTIONLOANBILL_APPLAYID_VALUE);
            IFormView view = this.getView();
            EasTaskExpenseHelper.showCreditFilesForm(view,userId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        super.afterBindData(e);
        // 给分录尾部赋值

        kd.bos.dataentity.entity.DynamicObject data =  getModel().getDataEntity();
        DynamicObjectCollection collectionentries = data.getDynamicObjectCollection("entries");
        setSumAmountValues(collectionentries,"amountori","entries");
        setSumAmountValues(collectionentries,"amountapprovedori","entries");
        setSumAmountapprovedValues(collectionentries,"amountapproved","entries");
    }

    /**
     * Sums one column with TaskSumAmountBill and shows it in the grid footer under that column's
     * key, prefixed by the first row's currency sign (￥ when there are no rows). The pattern
     * groups thousands and keeps two decimals, e.g. 12345.6 with sign "$" shows "$12,345.60", and
     * 0.5 shows ".50" because the pattern needs no integer digit.
     */
    private void setSumAmountValues(DynamicObjectCollection collectionentries,String keyValues,String keyEntry) {
        BigDecimal valueSum = TaskSumAmountBill.setSumAmountValue(collectionentries,keyValues);
        DecimalFormat dFormat = new DecimalFormat("###,###.00");
        String sign = "￥";
        if (collectionentries.size()>0) {
            DynamicObject currency = (DynamicObject) collectionentries.get(0).get("currency");
            sign = currency.get("sign").toString();
        }
        Map<String, String> floatButtomData = new HashMap<>();
        floatButtomData.put(keyValues, sign + dFormat.format(valueSum));
        EntryGrid entryGrid = this.getControl(keyEntry);
        entryGrid.setFloatButtomData(floatButtomData);
    }

    /**
     * Same footer total as setSumAmountValues, but the sign comes from the header's local currency
     * (loccur), because amountapproved is held in local currency; ￥ is used only when there are no
     * rows.
     */
    private void setSumAmountapprovedValues(DynamicObjectCollection collectionentries,String keyValues,String keyEntry) {
        BigDecimal valueSum = TaskSumAmountBill.setSumAmountValue(collectionentries,keyValues);
        DecimalFormat dFormat = new DecimalFormat("###,###.00");
        String sign = "￥";
        if (collectionentries.size()>0) {
            DynamicObject loccur = (DynamicObject) this.getModel().getValue("loccur");
            sign = loccur.get("sign").toString();
        }
        Map<String, String> floatButtomData = new HashMap<>();
        floatButtomData.put(keyValues, sign + dFormat.format(valueSum));
        EntryGrid entryGrid = this.getControl(keyEntry);
        entryGrid.setFloatButtomData(floatButtomData);
    }

    /**
     * 限制费用类型F7只能选择一个
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {

        BasedataEdit edit = (BasedataEdit)e.getSource();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        // The listener is added only to expensetype in initialize; other F7 fields keep their own
        // selection mode.
        if("expensetype".equals(edit.getKey())) {

            showParameter.setMultiSelect(false);
        }
    }

    /**
     * The local approved amount is the original amount times exchangeRate, rounded half-up
     * to the local currency's amtprecision; e.g. 100.00 at rate 6.8312 with precision 2 gives
     * 683.12.
     */
    private void calculation(BigDecimal newAmountori, int rowIndex) {
        getModel().setValue("amountapproved", newAmountori.multiply((BigDecimal)getModel().getValue("exchangeRate"))
                .setScale(((DynamicObject) getModel().getValue("loccur")).getInt("amtprecision"), RoundingMode.HALF_UP), rowIndex);
    }

}
