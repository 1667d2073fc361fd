/*
 * Form plugin for an SLA contract detail bill that keeps the detail entry rows consistent and
 * controls when the non-settlement amount columns can be edited. Row edits go through
 * propertyChanged, which zeroes amounts that do not fit the billing mode and derives the service
 * classification from the service project. The service-project picker is filtered so a project
 * already used on a row cannot be chosen again. New rows start with no project. After a copy,
 * disabled currency, project and service standard references are cleared. On binding an audited
 * bill, the "setnoramt" custom parameter set by the list plugin decides whether the non-settlement
 * columns and the save button are enabled, and a page-cache flag records that choice so
 * setButtonVisible can keep it after later operations.
 */
package kd.ssc.task.formplugin.sla;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.constant.EntityField;
import kd.ssc.task.common.BillStatus;

/**
 * sla合同明细FormPlugin插件
 */
public class SlaContractDetailsFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * 计费方式-按
     */
    private static final String     BILLING_QTY      = "qty";

    /**
     * 计费方式-固定
     */
    private static final String     BILLING_FIXED    = "fixed";

    /**
     * 合同详情行标识
     */
    private static final String     ENTRY_DETAIL     = "detailsentry";

    /**
     * 缓存 是否以录入结算价格方式打开的标识
     */
    private static final String     CACHE_NORSETAMT  = "cache_norsetamt";

    /**
     * 初始化.
     */
    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 注册事件.
     *
     * @param evt 事件
     */
    @Override
    public void registerListener(EventObject evt) {
        // 注册服务项目
        BasedataEdit servicePro = (BasedataEdit) getControl("serviceproject");
        // Registering this plugin routes every F7 open of the service project field to
        // beforeF7Select below.
        servicePro.addBeforeF7SelectListener(this);

        // F7添加窗口大小
        BasedataEdit serviceCla = (BasedataEdit) getControl("serviceclassify");
        // Before the classification detail view opens, the lambda sets the Modal show type on the
        // open style reached through the control's own view.
        serviceCla.addBeforeF7ViewDetailListener((e) -> {
            BasedataEdit serviceClassify = (BasedataEdit) e.getSource();
            serviceClassify.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
        });
    }

    /**
     * 页面加载.
     *
     * @param e 加载事件
     */
    @Override
    public void afterBindData(EventObject e) {
        // 设置非结算单位币别是否可编辑
        super.afterBindData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String billStatus = (String) model.getValue("status");
        // Only an audited bill consults the "setnoramt" parameter; for other statuses column
        // editability is left unchanged at bind time.
        if (BillStatus.AUDIT.getStatus().equals(billStatus)) {
            this.initNorUnits(view);
        }
    }

    /**
     * 页面操作
     *
     * @param e 操作事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // 设置非结算单位币别是否可编辑
        super.afterDoOperation(e);
        // Runs after every operation so that editability follows the status the operation has just
        // produced.
        this.setButtonVisible();
    }

    /**
     * 添加行时,清空服务项目
     *
     * @param e 事件
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Row additions to any entry other than the detail entry are ignored.
        String proName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        if (ENTRY_DETAIL.equals(proName) ) {
            // Each added row is cleared at its own index. A copied project would
            // otherwise break the one-project-per-row rule kept by addServiceProjectFilter.
            for (RowDataEntity rowData : e.getRowDataEntities()) {
                // 清空服务项目
                model.setValue("serviceproject", null, rowData.getRowIndex());
            }
        }
    }

    /**
     * F7前事件
     *
     * @param e F7事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit baseData = (BasedataEdit) e.getSource();
        String     key       = baseData.getKey();
        // Other controls may share this listener, so only the service project key gets the extra
        // filter.
        if ("serviceproject".equals(key)) {
            // 服务项目基础资料前添加过滤条件
            this.addServiceProjectFilter(e);
        }
    }
    
    /**
     * 数据在界面上被修改后的处理方法。每修改一次，触发一次
     * @param e PropertyChangedArgs
     */
    @Override
	public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
		IDataModel model = this.getModel();
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first change entry is read; it supplies both the new value and the row it
		// applies to.
		Object propValue = valueSet[0].getNewValue();
		int rowIndex = valueSet[0].getRowIndex();

		// Changes to any other property are passed to the base class only.
		if (StringUtils.equals(propName, "billing")) { // 计费方式
			this.changeBillingAction(model, propValue, rowIndex);
		} else if(StringUtils.equals(propName, "serviceproject")) { // 服务项目
			this.changeServiceProjectAction(model, propValue, rowIndex);
		}
	}
    
    /**
     * 复制后处理
     */
    @Override
    public void afterCopyData(EventObject e) {
    	IFormView view = this.getView();
		IDataModel model = view.getModel();
		// The copied currency is reloaded from bd_currency to read its current enable flag, and a
		// value of "0" clears it from the copy.
		Object currency = model.getValue("currency");
		if (!Objects.isNull(currency)) {
			DynamicObject currencyDy = (DynamicObject)currency;
			long id = currencyDy.getLong("id");
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "bd_currency");
			String enable = dynamicObject.getString("enable");
			if ("0".equals(enable)) {
				model.setValue("currency",null);
			}
		}
		
		DynamicObjectCollection entity = (DynamicObjectCollection)model.getEntryEntity("detailsentry");
		// Ids are gathered first so that each base-data type needs one batch load rather than one
		// per row. For example, three rows sharing project 101 give the set {101}.
		Set<Long> projects = new HashSet<>(8);
		Set<Long> servicestandardIds = new HashSet<>(8);
		for (DynamicObject dy : entity) {
			Object serviceprojectObj = dy.get("serviceproject");
			if (!Objects.isNull(serviceprojectObj)) {
				DynamicObject serviceproject = (DynamicObject)serviceprojectObj;
				long id = serviceproject.getLong("id");
				projects.add(id);
			}
			
			Object servicestandardObj = dy.get("servicestandard");
			if (!Objects.isNull(servicestandardObj)) {
				DynamicObject servicestandard = (DynamicObject)servicestandardObj;
				long id = servicestandard.getLong("id");
				servicestandardIds.add(id);
			}
		}
		
		QFilter qFilter1 = new QFilter("id", "in", projects);
		QFilter qFilter2 = new QFilter("id", "in", servicestandardIds);
		// loadFromCache returns a map keyed by id, which the second loop reads. An id missing from
		// the map leaves the row's value as it is.
		Map<Object, DynamicObject> slaServiceproject = BusinessDataServiceHelper.loadFromCache("sla_serviceproject",qFilter1.toArray());
		Map<Object, DynamicObject> slaServicelevel = BusinessDataServiceHelper.loadFromCache("sla_servicelevel",qFilter2.toArray());
		
		for (DynamicObject dy : entity) {
			Object serviceprojectObj = dy.get("serviceproject");
			if (!Objects.isNull(serviceprojectObj)) {
				DynamicObject serviceproject = (DynamicObject)serviceprojectObj;
				long id = serviceproject.getLong("id");
				DynamicObject dynamicObject = slaServiceproject.get(id);
				if (!Objects.isNull(dynamicObject)) {
					String enable = dynamicObject.getString("enable");
					if ("0".equals(enable)) {
						// The classification is cleared together with the project because
						// changeServiceProjectAction derives it from the project. The row object
						// is set directly instead of going through model.setValue.
						dy.set("serviceproject",null);
						dy.set("serviceclassify",null);
					}
				}
			}
			
			Object servicestandardObj = dy.get("servicestandard");
			if (!Objects.isNull(servicestandardObj)) {
				DynamicObject servicestandard = (DynamicObject)servicestandardObj;
				long id = servicestandard.getLong("id");
				DynamicObject dynamicObject = slaServicelevel.get(id);
				if (!Objects.isNull(dynamicObject)) {
					String enable = dynamicObject.getString("enable");
					if ("0".equals(enable)) {
						dy.set("servicestandard",null);
					}
				}
			}
		}
	}
    
    // 计费方式修改, 清空相关值
	private void changeBillingAction(IDataModel model, Object propValue, int rowIndex) {
		// Blank zeroes all four amounts. "qty" keeps the unit prices and zeroes the fixed amounts,
		// and "fixed" does the reverse. For example, switching a row from qty to fixed zeroes
		// price and norprice but keeps fixedamount. Any other value leaves the amounts unchanged.
		if (StringUtils.isBlank(propValue)) { // 计费方式为空, 合同金额都清空
			model.setValue("price", BigDecimal.ZERO, rowIndex);
			model.setValue("norprice", BigDecimal.ZERO, rowIndex);
			model.setValue("fixedamount", BigDecimal.ZERO, rowIndex);
			model.setValue("norfixedamount", BigDecimal.ZERO, rowIndex);
		} else if (StringUtils.equals((String) propValue, BILLING_QTY)) {// 计费方式=按工单, 清空固定值
			model.setValue("fixedamount", BigDecimal.ZERO, rowIndex);
			model.setValue("norfixedamount", BigDecimal.ZERO, rowIndex);
		} else if (StringUtils.equals((String) propValue, BILLING_FIXED)) {// 计费方式=固定, 清空价格
			model.setValue("price", BigDecimal.ZERO, rowIndex);
			model.setValue("norprice", BigDecimal.ZERO, rowIndex);
		}
	}
	
	// 服务项目修改, 同步设置服务所属分类
	private void changeServiceProjectAction(IDataModel model, Object propValue, int rowIndex) {
		if (propValue == null) {
			model.setValue("serviceclassify", null, rowIndex);
		} else {
			// The classification comes from the project's "group" field through a single-row
			// query. If no project record is found, the existing classification is kept.
			Long id = ((DynamicObject) propValue).getLong("id");
			DynamicObject classify = QueryServiceHelper.queryOne("sla_serviceproject", // 取所属类别
					EntityField.buildSelectField("group"),
					new QFilter[] { new QFilter("id", "=", id) });
			if (classify != null) {
				model.setValue("serviceclassify", classify.getLong("group"), rowIndex);
			}
		}
		// 刷新字段
		this.getView().updateView("serviceclassify", rowIndex);
	}

    /**
     * 服务项目基础资料F7前添加过滤条件
     *
     * @param e
     */
    private void addServiceProjectFilter(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        // Collects the project of every detail row, including the row being edited. For example,
        // rows holding projects 11 and 12 give the filter id not in [11, 12], so the picker hides
        // both.
        List<Long> ids = model.getEntryEntity(ENTRY_DETAIL)
            .stream()
            .map(v -> ((DynamicObject) v).getLong("serviceproject.id"))
            .collect(Collectors.toList());

        QFilter addFilter = new QFilter("id", "not in", ids);
        // The cast assumes the F7 opens a list, and the new filter is appended to the filters that
        // list already has.
        List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
        qFilters.add(addFilter);
    }

    /**
     * 根据是否是更新非结算单位币别金额的新增单据打开+设置字段是否可编辑
     *
     * @param view 视图
     */
    private void initNorUnits(IFormView view) {
        Map<String, Object> paramMap = view.getFormShowParameter().getCustomParams();
        // Editing is enabled only when the parameter map holds "setnoramt" as true. A missing map,
        // a missing key or false all disable it. The cast expects a Boolean, as the list plugin
        // passes Boolean.TRUE.
        if (!ObjectUtils.isEmpty(paramMap)) {
            Object setNorAmt   = paramMap.get("setnoramt");
            if (setNorAmt != null) {
                // 缓存当前页面状态
                if ((boolean) setNorAmt) {
                    // The "Y" flag stays in the page cache for later operations on this page,
                    // where setButtonVisible reads it.
                    this.getPageCache().put(CACHE_NORSETAMT, "Y");
                    // 非结算列可编辑
                    this.setNorColEditablePropByProxy(view, Boolean.TRUE);
                } else {
                    this.setNorColEditablePropByProxy(view, Boolean.FALSE);
                }
            } else {
                this.setNorColEditablePropByProxy(view, Boolean.FALSE);
            }
        } else {
            this.setNorColEditablePropByProxy(view, Boolean.FALSE);
        }
    }

    /**
     * 设置非结算币别单位是否可编辑
     *
     * @param view   视图
     * @param enable 是否可编辑;单据状态变更;true/false
     */
    private void setNorColEditablePropByProxy(IFormView view, Boolean enable) {
        // 是否显示保存按钮;单据状态变更
        view.setVisible(enable, "bar_save");
        // 字段是否可编辑
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        // Calls the client-side "setColEditorProp" on the detail entry grid for each
        // non-settlement column with the same flag, so both columns and the save button always
        // switch together.
        proxy.invokeControlMethod(ENTRY_DETAIL, "setColEditorProp",
            "norprice", "eb", enable);
        proxy.invokeControlMethod(ENTRY_DETAIL, "setColEditorProp",
            "norfixedamount", "eb", enable);
    }

    /**
     * 设置非结算币别单位是否可编辑
     */
    private void setButtonVisible() {
        IDataModel model = this.getModel();
        // 控制按钮显示
        String status = (String) model.getValue("status");
        IFormView view          = this.getView();
        String    norSetAmt     = this.getPageCache().get(CACHE_NORSETAMT);

        // "A" enables the columns and "B" disables them. "C" disables them unless the page was
        // opened in settlement-price mode, in which case nothing changes here and the bind-time
        // editable state remains. Any other status changes nothing.
        switch (status) {
            case "A":
                // 非结算列可编辑
                this.setNorColEditablePropByProxy(view, Boolean.TRUE);
                break;
            case "B":
                // 非结算列不可编辑
                this.setNorColEditablePropByProxy(view, Boolean.FALSE);
                break;
            case "C":
                if (!"Y".equals(norSetAmt)) {
                    // 非结算列不可编辑
                    this.setNorColEditablePropByProxy(view, Boolean.FALSE);
                }
                break;
            default:
                break;
        }

    }
}
