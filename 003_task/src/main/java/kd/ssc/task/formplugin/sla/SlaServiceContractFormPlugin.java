/*
 * Drives the service contract bill form. When a bill is created or copied, it fills the
 * shared-center org and the accounting defaults. If the center's SLA initialisation state does not
 * fit the bill's opening-period flag, it hides save and submit and disables the editable panels.
 * Choosing a contract detail copies that detail's currency and entry rows into the condetails
 * entry. A currency change or data binding redraws three amount labels. The related-org and
 * customer F7 lookups get extra filters, and date edits are checked against each other. Toolbar
 * visibility follows billstatus after binding and after each operation.
 */
package kd.ssc.task.formplugin.sla;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.ssc.sla.SlaUtil;

/**
 * 服务合同
 */
public class SlaServiceContractFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Key of the entry grid that receives rows copied from the chosen contract detail; both
     * changeConDetailAction and afterDeleteRow read and refresh it.
     */
    private static final String ENTRY_DETAIL = "condetails";
    /**
     * Tags passed to initLableValue to mark whether the call comes from data binding or from a
     * currency change.
     */
    private static final String Caller_BindData = "binddata";
    private static final String Caller_PropChange = "propchange";
    private static final String RelationType_Accounting = "1"; // 关联组织方式：会计主体

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 监听事件注册
     */
    @Override
    public void registerListener(EventObject evt) {
        // 合同明细
        BasedataEdit conDetails = this.getControl("contractdetails");
        // beforeF7Select adds no filter for this key, so this lookup opens with its own filters
        // only.
        conDetails.addBeforeF7SelectListener(this);

        //关联组织(会计主体)
        BasedataEdit relationOrg = this.getControl("relationorg");
        relationOrg.addBeforeF7SelectListener(this);

        //客户
        BasedataEdit customer = this.getControl("customer");
        customer.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs the shared-center and initialisation checks, which may lock the form before the
        // user enters anything.
        initBillInfo();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read, so each change is handled as a single
        // value change.
        Object propValue = valueSet[0].getNewValue();//变更后的值
        Object hisValue = valueSet[0].getOldValue();//变更前的值

        if (StringUtils.equals(propName, "contractdetails")) {// 合同明细
            changeConDetailAction(model, propValue);
        } else if (StringUtils.equals(propName, "currency")) {// 币种
            // A new currency changes the sign and precision used on the amount labels, so all
            // three labels are rebuilt.
            initLableValue(SlaServiceContractFormPlugin.Caller_PropChange);
        } else if (StringUtils.equals(propName, "startdate")) {// 合同起始日期
            Date endDate = (Date) model.getValue("enddate");
            // The check needs both dates. If the new start is later than the current end date,
            // e.g. start on the 10th with end on the 5th, the field is put back to its previous
            // value.
            if (null != propValue && null != endDate && ((Date) propValue).after(endDate)) {
                model.setValue("startdate", hisValue);
                view.showTipNotification(ResManager.loadKDString("合同起始日期不能晚于合同截止日期", "SlaServiceContractFormPlugin_8", "ssc-task-formplugin"));
            }
        } else if (StringUtils.equals(propName, "enddate")) {// 合同截止日期
            Date startDate = (Date) model.getValue("startdate");
            // Same rule from the other side: an end date earlier than the start date is reverted
            // to the old end date.
            if (null != propValue && null != startDate && ((Date) propValue).before(startDate)) {
                model.setValue("enddate", hisValue);
                view.showTipNotification(ResManager.loadKDString("合同截止日期不能早于合同起始日期", "SlaServiceContractFormPlugin_9", "ssc-task-formplugin"));
            }
        } else if (StringUtils.equals(propName, "relationorg")) {// 关联组织
            // Clearing the related org leaves the customer as it is; only a selected org triggers
            // the customer auto-fill.
            if (propValue != null) {
                Long orgId = ((DynamicObject) propValue).getLong("id");
                // org is cast and read without a null check, so this branch expects the shared
                // center to be filled.
                Long sscId = ((DynamicObject) model.getValue("org")).getLong("id");
                QFilter[] qFilters = new QFilter[4];
                qFilters[0] = new QFilter("internal_company", "=", orgId);//所属法人=关联组织
                qFilters[1] = new QFilter("enable", "=", "1");//启用
                qFilters[2] = new QFilter("status", "=", "C");//审核通过
                qFilters[3] = BaseDataServiceHelper.getBaseDataFilter("bd_customer", sscId);//所属共享中心是当前共享中心
                // 根据筛选条件查询客户，取第一个
                DynamicObject[] result = BusinessDataServiceHelper.load("bd_customer", "id", qFilters);
                // If several customers match, the first one in the load result is taken. If none
                // match, the customer is cleared so a customer of another org does not remain.
                if (result.length > 0) {
                    Long setCustomerId = result[0].getLong("id");
                    model.setValue("customer", setCustomerId);
                } else {
                    model.setValue("customer", null);
                }
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        IDataModel model = this.getModel();
        DynamicObjectCollection conDetailsEntry = model.getEntryEntity(SlaServiceContractFormPlugin.ENTRY_DETAIL);
        // Writes the entry collection back into the model cache after a row is removed, so the
        // cached condetails rows match the shortened list.
        model.updateEntryCache(conDetailsEntry);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit baseData = (BasedataEdit) e.getSource();
        String key = baseData.getKey();

        // Other keys, contractdetails among them, fall through and keep the lookup's default
        // filters.
        if ("relationorg".equals(key)) {//关联组织
            addRelationOrgFilter(e);
        } else if ("customer".equals(key)) {//客户
            addCustomerFilter(e);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Toolbar state is set before the labels; both read values already bound to the model.
        setButtonVisible();
        initLableValue(SlaServiceContractFormPlugin.Caller_BindData);//设置标签默认值
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Operations such as submit or audit can change billstatus, so button visibility is
        // recomputed after each one.
        setButtonVisible();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = this.getModel();
        // A copy is handled like a new bill: the org and initialisation defaults are applied again
        // and the form may be locked.
        initBillInfo();
        // The five accumulated amount totals are reset to zero so the copy does not carry the
        // source contract's figures.
        clearWbProperty(model);
    }

    private void clearWbProperty(IDataModel model) {
        model.setValue("billamtsum", BigDecimal.ZERO);
        model.setValue("taxsum", BigDecimal.ZERO);
        model.setValue("billamtrecsum", BigDecimal.ZERO);
        model.setValue("billamtinvsum", BigDecimal.ZERO);
        model.setValue("billamtsumstd", BigDecimal.ZERO);
    }

    /**
     * 合同明细变更缓存实体
     *
     * @param model
     * @param propValue
     */
    private void changeConDetailAction(IDataModel model, Object propValue) {
        DynamicObjectCollection conDetailsEntry = model.getEntryEntity(SlaServiceContractFormPlugin.ENTRY_DETAIL);
        // Clearing the contract detail also clears currency and empties the copied rows; the cache
        // update and view refresh make the empty grid show.
        if (null == propValue) {
            model.setValue("currency", null);
            conDetailsEntry.clear();
            model.updateEntryCache(conDetailsEntry);
            this.getView().updateView(SlaServiceContractFormPlugin.ENTRY_DETAIL);
            return;
        }

        // The full sla_contractdetails record is loaded by the selected value's primary key to
        // reach its currency and its detailsentry rows.
        DynamicObject contractDetail = BusinessDataServiceHelper.loadSingle(((DynamicObject) propValue).getPkValue(), "sla_contractdetails");

        model.setValue("currency", contractDetail.getDynamicObject("currency"));//设置币种

        DynamicObjectCollection detailsEntry = contractDetail.getDynamicObjectCollection("detailsentry");
        // Existing rows are dropped first, so choosing another detail replaces the rows rather
        // than appending to them.
        conDetailsEntry.clear();
        // id is excluded so each new row keeps its own key. sourceentryid is not copied but set to
        // the source row's key: a source row with key 1001 gives a new row whose sourceentryid is
        // 1001.
        List<String> excludeFields = Arrays.asList("id", "sourceentryid");
        for (DynamicObject rowH : detailsEntry) {
            DynamicObject newRowH = conDetailsEntry.addNew();
            // Copying is driven by the target row's property list and matched to the source row by
            // property name.
            DataEntityPropertyCollection properties = newRowH.getDataEntityType().getProperties();

            for (IDataEntityProperty property : properties) {
                String propertyName = property.getName();
                if (!excludeFields.contains(propertyName)) {
                    newRowH.set(propertyName, rowH.get(propertyName));
                } else if (StringUtils.equals("sourceentryid", propertyName)) {
                    newRowH.set(propertyName, rowH.getPkValue());
                }
            }
        }
        // The cache update and view refresh make the rebuilt rows appear in the grid.
        model.updateEntryCache(conDetailsEntry);
        this.getView().updateView(SlaServiceContractFormPlugin.ENTRY_DETAIL);
    }

    /**
     * 设置默认会计信息
     */
    private void initBillInfo() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object orgTemp = model.getValue("org");
        DynamicObject org = null;
        // An empty org is derived through SlaUtil from the current org, the user id and this
        // form's entity; an empty result stops here with an error and a locked form, so no init
        // data is applied.
        if (null == orgTemp) {
            //查找提单人共享中心
            String sscOrgId = SlaUtil.getSscOrgOnNew(RequestContext.get().getOrgId(), Long.parseLong(RequestContext.get().getUserId()), "/K1N3DDJX/R9", this.getView().getEntityId());
            if (!StringUtils.isNotEmpty(sscOrgId)) {
                view.showErrorNotification(ResManager.loadKDString("查找提单人共享中心失败，请先联系管理员授权共享中心数据权限再提单", "SlaServiceContractFormPlugin_10", "ssc-task-formplugin"));
                lockPanel(view);
                return;
            }
            model.setValue("org", Long.valueOf(sscOrgId));
            // Only the name field is requested; the record's id is still read below to find the
            // init data, and the name is used in the messages.
            org = BusinessDataServiceHelper.loadSingle(Long.valueOf(sscOrgId), "bos_org", "name");
            unlockPanel(view);
        } else {
            org = (DynamicObject) orgTemp;
        }
        // Without an SLA init record for the shared center, the form is locked and an error is
        // shown.
        DynamicObject initData = SlaUtil.getSscInitData(org.getLong("id"));
        if (initData != null) {
            BillShowParameter parameter = (BillShowParameter) view.getFormShowParameter();
            // isPeriod comes from the show parameter; a null value is handled like false and takes
            // the non-opening branch.
            Object isPeriod = parameter.getCustomParam("isPeriod");
            // In both unlocking branches, initSscInitData overwrites this value.
            model.setValue("isperiod", isPeriod);
            boolean isFinishInit = (boolean) initData.get("isfinishinit");
            // Opening bills are allowed only before the center finishes initialisation, and other
            // bills only after it. Example: isPeriod true with isfinishinit false unlocks;
            // isPeriod true with isfinishinit true locks.
            if (isPeriod != null && (Boolean) isPeriod) {
                if (isFinishInit) {
                    lockPanel(view);
                    view.showErrorNotification(String.format(ResManager.loadKDString("%s已初始化完成，不能新增期初单据", "SlaServiceContractFormPlugin_3", "ssc-task-formplugin"), org.getLocaleString("name")));
                } else {
                    unlockPanel(view);
                    initSscInitData(model, initData);
                }
            } else {
                if (isFinishInit) {
                    unlockPanel(view);
                    initSscInitData(model, initData);
                } else {
                    lockPanel(view);
                    view.showErrorNotification(String.format(ResManager.loadKDString("%s未完成初始化，不能新增非期初单据", "SlaServiceContractFormPlugin_2", "ssc-task-formplugin"), org.getLocaleString("name")));
                }
            }
        } else {
            lockPanel(view);
            view.showErrorNotification(String.format(ResManager.loadKDString("%s没有进行SLA初始化设置，请维护", "SlaServiceContractFormPlugin_1", "ssc-task-formplugin"), org.getLocaleString("name")));
        }
    }

    private void initSscInitData(IDataModel model, DynamicObject initData) {
        // isperiod becomes the inverse of the finished flag. In both unlocking paths of
        // initBillInfo this equals the requested isPeriod; for example, unfinished initialisation
        // gives true.
        model.setValue("isperiod", !initData.getBoolean("isfinishinit"));
        model.setValue("tallyorg", initData.get("accountingorg"));
        model.setValue("basecurrency", initData.get("standardcurrency"));
        model.setValue("exratetable", initData.get("exratetable"));
    }

    /**
     * 关联组织过滤
     * 类型=会计主体、所属共享中心=当前单据的组织
     */
    private void addRelationOrgFilter(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        Object ssc = model.getValue("org");
        // Without a shared center there is nothing to filter by, so the lookup is cancelled.
        if (ssc == null) {
            e.setCancel(true);
            return;
        }
        Long sscId = ((DynamicObject) ssc).getLong("id");
        //添加过滤条件
        List<Long> ids = new ArrayList<Long>(16);
        // Only relation type 1 fills the id list through OrgUnitServiceHelper; for any other type
        // ids stays empty and the added in-filter names no ids.
        String relationType = (String) model.getValue("relationtype");
        if (this.RelationType_Accounting.equals(relationType)) {// 关联组织方式：会计主体 = 1
            ids = OrgUnitServiceHelper.getFromOrgs("12", sscId, "10", true);
        }
        QFilter addFilter = new QFilter("id", "in", ids);
        List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
        // The filter is appended to the list's existing filters, so it narrows rather than
        // replaces them.
        qFilters.add(addFilter);
    }

    /**
     * 客户过滤
     * 所属法人=关联组织
     */
    private void addCustomerFilter(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        Object relationOrg = model.getValue("relationorg");
        // The customer lookup depends on the related org and is cancelled until one is chosen.
        if (relationOrg == null) {
            e.setCancel(true);
            return;
        }

        Long relationOrgId = ((DynamicObject) relationOrg).getLong("id");
        //添加过滤条件
        List<Long> ids = new ArrayList<Long>(16);
        // Only the owning-company condition is applied here. The enable, status and shared-center
        // conditions used by the auto-fill in propertyChanged are not added.
        QFilter internalFilter = new QFilter("internal_company", "=", relationOrgId);
        DynamicObject[] result = BusinessDataServiceHelper.load("bd_customer", "id", new QFilter[]{internalFilter});
        ids = Arrays.stream(result).map(v -> v.getLong("id")).collect(Collectors.toList());

        QFilter addFilter = new QFilter("id", "in", ids);
        List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
        qFilters.add(addFilter);
    }

    private void lockPanel(IFormView view) {
        // Hides save and submit and disables the condition panels, attachments and contract detail
        // field; unlockPanel reverses exactly these controls.
        view.setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_submit"});
        view.setEnable(Boolean.FALSE, new String[]{"advconap", "advconap1", "attachmentpanel", "contractdetails"});
    }

    private void unlockPanel(IFormView view) {
        view.setVisible(Boolean.TRUE, new String[]{"bar_save", "bar_submit"});
        view.setEnable(Boolean.TRUE, new String[]{"advconap", "advconap1", "attachmentpanel", "contractdetails"});
    }

    /**
     * 初始化标签值
     *
     * @param caller
     */
    private void initLableValue(String caller) {

        IDataModel model = this.getModel();
        //币种
        Object currency = model.getValue("currency");
        // With no currency nothing is written, so the labels keep their previous text.
        if (currency != null) {
            String currName = ((DynamicObject) currency).getString("name");
            String currSign = ((DynamicObject) currency).getString("sign");
            int precision = ((DynamicObject) currency).getInt("amtprecision");
            // A zero amount precision is replaced by a scale of 10 for the setScale calls below.
            if (precision == 0) {
                precision = 10;
            }
            Label lbCurrencyVal = (Label) this.getControl("lbcurrencyval");
            lbCurrencyVal.setText(currName);
            //开票金额
            BigDecimal billAmtSum = (BigDecimal) model.getValue("billamtsum");
            Label lbBillAmtSumVal = (Label) this.getControl("lbbillamtsumval");
            String val1;
            // A non-zero amount is scaled to the currency precision and prefixed with the currency
            // sign, e.g. sign $ with precision 2 turns 12.5 into $12.50. Zero shows as the sign
            // plus 0.00 whatever the precision; the two amounts below use the same format.
            if (BigDecimal.ZERO.compareTo(billAmtSum) != 0) {
                billAmtSum = billAmtSum.setScale(precision);
                val1 = currSign.concat(billAmtSum.toString());
            } else {
                val1 = currSign.concat("0.00");
            }
            lbBillAmtSumVal.setText(val1);
            //回款金额
            BigDecimal billAmtRecSum = (BigDecimal) model.getValue("billamtrecsum");
            Label lbBillAmtRecSumVal = (Label) this.getControl("lbbillamtrecsumval");
            String val2;
            if (BigDecimal.ZERO.compareTo(billAmtRecSum) != 0) {
                billAmtRecSum = billAmtRecSum.setScale(precision);
                val2 = currSign.concat(billAmtRecSum.toString());
            } else {
                val2 = currSign.concat("0.00");
            }
            lbBillAmtRecSumVal.setText(val2);
            //应收发票金额
            BigDecimal billAmtInvSum = (BigDecimal) model.getValue("billamtinvsum");
            Label lbBillAmtInvSumVal = (Label) this.getControl("lbbillamtinvsumval");
            String val3;
            if (BigDecimal.ZERO.compareTo(billAmtInvSum) != 0) {
                billAmtInvSum = billAmtInvSum.setScale(precision);
                val3 = currSign.concat(billAmtInvSum.toString());
            } else {
                val3 = currSign.concat("0.00");
            }
            lbBillAmtInvSumVal.setText(val3);
        }
    }

    /**
     * 设置按钮的显示
     */
    private void setButtonVisible() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String billStatus = (String) model.getValue("billstatus");
        boolean isPeriod = (Boolean) model.getValue("isperiod");
        // Statuses other than A, B and C leave the toolbar unchanged.
        switch (billStatus) {
            // New bills hide image, flow, track and push.
            case "A"://开立
                view.setVisible(Boolean.FALSE, new String[]{"bar_viewimage"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_viewflow"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_track"});
                view.setVisible(Boolean.FALSE, new String[]{"bar_push"});
                break;
            case "B"://已提交
                view.setVisible(Boolean.TRUE, new String[]{"bar_viewimage"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_viewflow"});
                // Submitted opening bills can be pushed but not audited; bar_track keeps its
                // previous visibility in this status.
                if (isPeriod) {//期初
                    view.setVisible(Boolean.TRUE, new String[]{"bar_push"});
                    view.setVisible(Boolean.FALSE, new String[]{"bar_audit"});
                } else {
                    view.setVisible(Boolean.FALSE, new String[]{"bar_push"});
                }
                break;
            case "C"://已审核
                view.setVisible(Boolean.TRUE, new String[]{"bar_viewimage"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_viewflow"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_track"});
                view.setVisible(Boolean.TRUE, new String[]{"bar_push"});
                // Audited opening bills still hide audit, while all four view and push buttons
                // show.
                if (isPeriod) {//期初
                    view.setVisible(Boolean.FALSE, new String[]{"bar_audit"});
                }
                break;
        }
    }
}
