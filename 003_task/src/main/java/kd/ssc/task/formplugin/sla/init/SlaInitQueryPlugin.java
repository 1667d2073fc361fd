/*
 * Backs the opening-balance detail bill view. It registers itself as the filter listener of its
 * billlistap list, so the embedded list shows only rows whose sla_servicecontract org matches the
 * bill's org. Before finishinit or resetinit runs, the stored isfinishinit value is checked, and
 * contradictory requests are cancelled. After refresh, or a successful finishinit or resetinit,
 * the two toolbar buttons are set to opposite enabled states. The slacontract and slabill
 * operations open the matching opening list in a new tab, and closing the view refreshes the
 * parent list.
 */
package kd.ssc.task.formplugin.sla.init;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 期初设置列表明细
 */
public class SlaInitQueryPlugin extends AbstractBillPlugIn implements SetFilterListener {

    @Override
    public void initialize() {
        super.initialize();
        //为列表控件添加SetFilterListener
        BillList billList = (BillList) this.getControl("billlistap");
        // Without this registration setFilter is never called and the embedded list is not limited
        // to the bill's org.
        billList.addSetFilterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The changed-data flag is cleared before closing; the parent view is then refreshed so
        // its list shows any finishinit or resetinit done here.
        this.getModel().setDataChanged(false);
        getView().getParentView().invokeOperation("refresh");
    }

    /**
     * 结束初始化/反初始化确认
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String key = ((FormOperate) args.getSource()).getOperateKey();
        // isFinishInit reads the saved record, not the model, so finishing an already finished org
        // or resetting an unfinished one is refused against stored state.
        if ("finishinit".equals(key)) {
            // 是否结束初始化
            boolean isFinishInit = isFinishInit(model.getValue("id"));
            if (isFinishInit) {
                view.showTipNotification(ResManager.loadKDString("该组织已结束初始化。",
                        "SlaInitQueryPlugin_3","ssc-task-formplugin"));
                args.setCancel(true);
                return;
            }
        } else if ("resetinit".equals(key)) {
            // 是否结束初始化
            boolean isFinishInit = isFinishInit(model.getValue("id"));
            if (!isFinishInit) {
                view.showTipNotification(ResManager.loadKDString("未结束初始化，不能反初始化。",
                        "SlaInitQueryPlugin_4","ssc-task-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        Object ssc = getModel().getValue("org");
        // org is a reference value; when set, its primary key filters on
        // sla_servicecontract.org.id, and when empty no org filter is added.
        if(ssc != null) {
            Object sscId = ((DynamicObject)ssc).getPkValue();
            QFilter qFilter = new QFilter("sla_servicecontract.org.id", "=", sscId);
            filters.add(qFilter);
        }
    }

    /**
     * 根据不同的操作，设置按钮的状态
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String key = args.getOperateKey();
        //刷新时，根据期初是否结束，设置按钮状态
        if ("refresh".equals(key)) {
            //期初是否结束
            boolean isFinishInit = (boolean) model.getValue("isfinishinit");
            //结束初始化，禁用【结束初始化】；启用【反初始化】
            if (isFinishInit) {
                view.setEnable(Boolean.FALSE, "bar_finishinit");
                view.setEnable(Boolean.TRUE, "bar_resetinit");
            //未结束初始化，启用【结束初始化】；禁用【反初始化】
            } else {
                view.setEnable(Boolean.TRUE, "bar_finishinit");
                view.setEnable(Boolean.FALSE, "bar_resetinit");
            }
        } else if (args.getOperationResult().isSuccess()) {
            //打开期初合同/账单列表
            if ("slacontract".equals(args.getOperateKey()) || "slabill".equals(args.getOperateKey())) {
                // The contract list is the default; slabill switches both the form id and the
                // caption.
                String formId = "sla_servicecontract";
                String title = ResManager.loadKDString("期初共享服务合同",
                        "SlaInitQueryPlugin_1","ssc-task-formplugin");
                if ("slabill".equals(args.getOperateKey())) {
                    formId = "sla_servicebill";
                    title = ResManager.loadKDString("期初共享服务账单",
                            "SlaInitQueryPlugin_2","ssc-task-formplugin");
                }
                ListShowParameter parameter = new ListShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The opened list receives isPeriod "true" and the bill's org_id value as initOrg.
                parameter.setCustomParam("isPeriod", "true");
                parameter.setCustomParam("initOrg", getModel().getValue("org_id"));
                parameter.setBillFormId(formId);
                parameter.setCaption(title);
                view.showForm(parameter);
            } else if ("finishinit".equals(key)) {
                view.setEnable(Boolean.FALSE, "bar_finishinit");
                view.setEnable(Boolean.TRUE, "bar_resetinit");
            } else if ("resetinit".equals(key)) {
                view.setEnable(Boolean.TRUE, "bar_finishinit");
                view.setEnable(Boolean.FALSE, "bar_resetinit");
            }
        }

    }

    /**
     * 获取期初初始化状态
     */
    private boolean isFinishInit(Object initId) {
        // The cast requires the id to be a Long; only the isfinishinit field is loaded.
        DynamicObject initData = BusinessDataServiceHelper.loadSingle((Long)initId, "sla_init_new", "isfinishinit");
        return initData.getBoolean("isfinishinit");
    }

}
