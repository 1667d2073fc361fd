/*
 * Drives the list of SLA opening-balance records for a single shared service center organization.
 * The page cache key "ssc" holds that organization id and links the filter to the setting action.
 * filterContainerInit seeds the key from the single-select organization filter,
 * filterContainerSearchClick replaces it when the searched organization changes, and initSetting
 * reads it when no row is selected. The "initsetting" operation allows at most one selected row.
 * After it succeeds, verifyInitVariable runs its checks and then opens the "sla_initsetting"
 * modal, whose close callback refreshes the list.
 */
package kd.ssc.task.formplugin.sla.init;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.util.SscLicenseUtil;

/**
 * 期初设置列表页面插件
 */
public class SlaInitListPlugin extends AbstractListPlugin {

    /**
     * Passes false to setNewFilter on every flat-filter setup event of this list.
     */
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        args.setNewFilter(false);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 判断SSC是否销售授权过
        String version = LicenseServiceHelper.getProductVersion();
        // The license check runs only when the product version is exactly "5.0". It runs before
        // super.preOpenForm, so a failed check is applied to the event before the form opens.
        if ("5.0".equals(version)) {
            SscLicenseUtil.checkGroupLicense5_0(e, "sla_init_new");
        }
        super.preOpenForm(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //组织过滤设为单选
        List<FilterColumn> comFilters = args.getCommonFilterColumns();

        for (FilterColumn column : comFilters) {
            CommonFilterColumn comFilter = (CommonFilterColumn) column;
            // Only the "org.name" column is changed. Making it single-select means the cache can
            // hold just one organization id.
            if (comFilter.getFieldName().equals("org.name")) {
                comFilter.setMulti(false);
                List<ComboItem> comboItems = comFilter.getComboItems();
                // 设置默认第一个值
                List<Object> defaultValue = comFilter.getDefaultValues();
                // A default is set only when none exists and there are combo items. For example,
                // with items [A, B] and no default, A becomes the default.
                if ((defaultValue == null || defaultValue.isEmpty()) && (comboItems != null && !comboItems.isEmpty())) {
                    comFilter.setDefaultValue(comboItems.get(0).getValue());
                }
                // 已缓存SSC时，以缓存的SSC作为默认值
                String sscId = getPageCache().get("ssc");
                // The cache value "ssc" holds the organization id as a string. When it is empty it
                // is seeded from the first default value, if there is one. Otherwise the cached SSC
                // replaces the default, so a rebuilt filter keeps the SSC chosen earlier.
                if (StringUtils.isEmpty(sscId)) {
                    // 默认是第一个值
                    if (!CollectionUtils.isEmpty(comFilter.getDefaultValues())) {
                        // Appending "" turns the first default value into its string id, so 100 is
                        // cached as "100".
                        sscId = comFilter.getDefaultValues().get(0) + "";
                        getPageCache().put("ssc", sscId);
                    }
                } else {
                    comFilter.setDefaultValue(sscId);
                }
            }
        }
    }

    /**
     * 点击查询按钮，切换SSC更新期初状态显示
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // The current filter map carries parallel "FieldName" and "Value" lists, and only their
        // first entries are read. A missing or empty list leaves the empty string.
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter != null) {
            String curFieldName = "";
            String curValue = "";
            if (currentCommonFilter.containsKey("FieldName") &&
                    currentCommonFilter.get("FieldName").size() > 0) {
                curFieldName = (String) currentCommonFilter.get("FieldName").get(0);
            }
            if (currentCommonFilter.containsKey("Value") &&
                    currentCommonFilter.get("Value").size() > 0) {
                curValue = (String) currentCommonFilter.get("Value").get(0) + "";
            }
            String oldSSC = getPageCache().get("ssc");
            // The cache changes only for the "org.id" field and only when the value differs from
            // the cached one. An empty value still overwrites a cached id.
            if ("org.id".equals(curFieldName) && !curValue.equals(oldSSC)) {
                getPageCache().put("ssc", curValue);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();

        // The selected rows come from the "billlistap" list control and are read for every
        // operation.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(("initsetting").equals(operate.getOperateKey())) {
            //不支持批量操作
            if(!selectedRows.isEmpty() && selectedRows.size() > 1) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。",
                        "SlaContractDetailsListPlugin_1","ssc-task-formplugin"));
            }
        }

        if("modify".equals(operate.getOperateKey())){

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        /**
         * 期初设置
         */
        if ("initsetting".equals(operateKey) && args.getOperationResult().isSuccess()) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            initSetting(selectedRows);
            /**
             * 结束初始化/反初始化后刷新
             */
        } else if ("finishinit".equals(operateKey) || "resetinit".equals(operateKey)) {
            // Finishing or resetting initialization refreshes the list whatever the operation
            // result.
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // "setting" is the action id that openSettingForm registers for its modal. The success tip
        // appears only when the modal returns "save", but the list refreshes in every case.
        if ("setting".equals(actionId)) {
            if("save".equals(e.getReturnData())){
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "SlaInitListPlugin_4","ssc-task-formplugin"));
            }
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 期初设置
     */
    private void initSetting(ListSelectedRowCollection selectedRows) {
        // With no selected row, the cached organization decides the path. With no cached id, the
        // form opens blank. With a cached id, an existing record goes through verification, and if
        // none exists the form opens for that organization without a record id.
        String ssc = getPageCache().get("ssc");
        if (CollectionUtils.isEmpty(selectedRows)) {
            if (StringUtils.isEmpty(ssc)) {
                openSettingForm("",null);
            } else {
                // 传入SSCID,查询是否存在该组织以及是否结束初始化
                QFilter qFilters = new QFilter("org", "=", Long.parseLong(ssc));
                DynamicObject initDyo = QueryServiceHelper.queryOne("sla_init_new", "id", qFilters.toArray());
                if (initDyo != null) {
                    Object initId = initDyo.get("id");
                    verifyInitVariable(initId);
                } else {
                    openSettingForm(ssc,null);
                }
            }
        } else {
            // 取选中的第一行
            Object initId = selectedRows.get(0).getPrimaryKeyValue();
            verifyInitVariable(initId);
        }
    }

    /**
     * 校验期初变量
     * 校验期初状态
     * 校验期初单据
     */
    private void verifyInitVariable(Object initId) {
        // 验证该组织是否结束初始化
        DynamicObject slaInit = BusinessDataServiceHelper.loadSingle(initId, "sla_init_new", "id,isfinishinit,org");
        // A record whose initialization is finished cannot be set again, so no form opens.
        if (slaInit.getBoolean("isfinishinit")) {
            getView().showTipNotification(ResManager.loadKDString("该组织已结束初始化，不能重新设置。",
                    "SlaInitListPlugin_3","ssc-task-formplugin"));
        } else {
            // The organization id comes from the loaded record, not from the cache.
            String org = slaInit.getString("org.id");
            // 查询是否存在期初单据
            QFilter qFilters = new QFilter("org", "=", Long.parseLong(org));
            // Opening-period entries are the rows with isperiod equal to "1". The same filter is
            // applied to both service bills and service contracts.
            qFilters.and("isperiod", "=", "1");
            boolean existsBill = QueryServiceHelper.exists("sla_servicebill", qFilters.toArray());
            boolean existsContract = QueryServiceHelper.exists("sla_servicecontract", qFilters.toArray());
            // Either kind of opening entry blocks reconfiguration.
            if (existsBill || existsContract) {
                getView().showTipNotification(ResManager.loadKDString("该组织存在期初单据，不能重新设置。",
                        "SlaInitListPlugin_2","ssc-task-formplugin"));
            } else {
                // Opens the form with both the organization and the record id, so the modal edits
                // the existing record.
                openSettingForm(org,initId);
            }
        }
    }

    /**
     * 打开期初设置页面，并传递参数
     */
    private void openSettingForm(String ssc,Object slaInitId) {
        FormShowParameter parameter = new FormShowParameter();
        // The setting page opens as a modal dialog.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 指定SSCID
        parameter.setCustomParam("ssc",ssc);
        // 指定期初单据id
        if(slaInitId != null) {
            parameter.setCustomParam("slainit",slaInitId);
        }
        parameter.setFormId("sla_initsetting");
        // The "setting" action id routes the close back to closedCallBack, which shows the save
        // result and refreshes the list.
        CloseCallBack closeCallBack = new CloseCallBack(this,"setting");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }
}
