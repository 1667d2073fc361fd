/*
 * Fills the planeentry grid of a new form with the flight and hotel order numbers passed in
 * through the form's custom parameters, and lets a click on an order number open that order.
 * afterCreateNewData adds one row per order, with flights first and then hotels. Each row gets its
 * number and a localized category, and its number cell is locked; afterwards at most one trailing
 * blank row is removed. The cell-click handler reads a row's category to pick which entity to
 * open. Two public overloads open an order from any view given its number.
 */
package kd.ssc.task.extendplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.ssc.task.util.ObjectCloneUtil;

public class TaskTripPlanePlugin extends AbstractFormPlugin implements RowClickEventListener {

    @Override
    public void initialize() {
        super.initialize();

        // 委托事件
        EntryGrid planeEntryGrid = this.getControl("planeentry");
        // A single click on the subordernum cell opens the order for that row; double clicks are
        // ignored.
        planeEntryGrid.addCellClickListener(new CellClickListener() {
            @Override
            public void cellDoubleClick(CellClickEvent e) {

            }

            @Override
            public void cellClick(CellClickEvent e) {
                String field = e.getFieldKey();

                int currentRow = e.getRow();
                // 点击了订单号，需要弹出对应的订单
                if ("subordernum".equalsIgnoreCase(field)) {
                    showPlaneOrderForm(currentRow);
                }
            }
        });

    }

    /**
     * 根据逗号分隔的订单号装载分录数据.
     */
    private void initListData() {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String ordernums = (String)formShowParameter.getCustomParams().get("ordernums");
        if (StringUtils.isNotBlank(ordernums) && StringUtils.contains(ordernums, ",")) {
            String[] orderIds = StringUtils.split(ordernums, ",");
            if (orderIds == null || orderIds.length <= 0) {
                return;
            }
            IDataModel model = this.getModel();
            model.getEntryEntity("planeentry");
            // 根据订单号数据，新增分录，并赋值
            model.batchCreateNewEntryRow("planeentry", orderIds.length);
            for (int i = 0; i < orderIds.length; i++) {
                model.setValue("subordernum", orderIds[i], i);
                setFieldEditEnable(false, i, "subordernum");
            }
        }
    }

    private void initEntitiesData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> map = formShowParameter.getCustomParams();
        // The plane and hotel parameters each hold one order number or several joined by commas,
        // and the method returns without adding rows when both are empty.
        String planeOrders = map.get("plane") == null ? null : (String)map.get("plane");
        String hotelOrders = map.get("hotel") == null ? null : (String)map.get("hotel");
        if (StringUtils.isEmpty(planeOrders) && StringUtils.isEmpty(hotelOrders)) {
            return;
        }
        IDataModel model = this.getModel();
        List<String> planeOrderList = new ArrayList<String>();
        List<String> hotelOrderList = new ArrayList<String>();
        if (StringUtils.isNotEmpty(planeOrders) && StringUtils.contains(planeOrders, ",")) {
            String[] planeOrderIds = StringUtils.split(planeOrders, ",");
            planeOrderList.addAll(Arrays.asList(planeOrderIds));
        } else if (StringUtils.isNotEmpty(planeOrders)) {
            planeOrderList.add(planeOrders);
        }
        if (StringUtils.isNotEmpty(hotelOrders) && StringUtils.contains(hotelOrders, ",")) {
            String[] hotelOrderIds = StringUtils.split(hotelOrders, ",");
            hotelOrderList.addAll(Arrays.asList(hotelOrderIds));
        } else if (StringUtils.isNotEmpty(hotelOrders)) {
            hotelOrderList.add(hotelOrders);
        }
        // One row is created for each order number; with plane "A,B" and hotel "H", three rows are
        // added, rows 0 and 1 are flights, and row 2 is the hotel.
        int size = planeOrderList.size() + hotelOrderList.size();// 两个list的长度之和是多少行
        model.batchCreateNewEntryRow("planeentry", size);
        // 根据订单号数据，新增分录，并赋值
        int planeIndex = 0;
        int hotelIndex = 0;
        /**
         * 机票的显示出来
         */
        for (int i = 0; i < planeOrderList.size(); i++) {
            planeIndex = i;
            model.setValue("subordernum", planeOrderList.get(i), planeIndex);
            model.setValue("billcategory",
                ResManager.loadKDString("机票订单", "TaskTripPlanePlugin_0", "ssc-task-ext", new Object[0]),
                planeIndex);
            setFieldEditEnable(false, planeIndex, "subordernum");
        }
        // 酒店订单接在机票订单之后
        int hotelStart = planeOrderList.size();
        for (int j = 0; j < hotelOrderList.size(); j++) {
            hotelIndex = hotelStart + j;
            model.setValue("subordernum", hotelOrderList.get(j), hotelIndex);
            model.setValue("billcategory",
                ResManager.loadKDString("酒店订单", "TaskTripPlanePlugin_1", "ssc-task-ext", new Object[0]), hotelIndex);
            setFieldEditEnable(false, hotelIndex, "subordernum");
        }
    }

    // 创建数据之后装载订单分录
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 装载机票、酒店订单数据
        initEntitiesData();
        // Runs after the rows are filled, so only a last row whose order number is still blank is
        // removed.
        deleteBankEntryRow();
    }

    /**
     * 展现订单详情Form
     *
     * @param rowIndex
     */
    private void showPlaneOrderForm(int rowIndex) {
        IDataModel model = this.getModel();
        String ordernum = (String)model.getValue("subordernum", rowIndex);
        String category = (String)model.getValue("billcategory", rowIndex);
        String entityName = "er_staffplanebill";
        String caption = ResManager.loadKDString("员工机票订单", "TaskTripPlanePlugin_2", "ssc-task-ext", new Object[0]);
        // The category cell holds localized text, so it is matched against the same resource
        // string used when the row was filled; any other value opens the flight order entity.
        if (ResManager.loadKDString("酒店订单", "TaskTripPlanePlugin_1", "ssc-task-ext", new Object[0]).equals(category)) {
            entityName = "er_staffhotelbill";
            caption = ResManager.loadKDString("员工酒店订单", "TaskTripPlanePlugin_3", "ssc-task-ext", new Object[0]);
        }
        ORM orm = ORM.create();
        QFilter qFilter = new QFilter("ordernum", "=", ordernum);
        QFilter[] qFilters = {qFilter};
        // The order number is first looked up to get the record id; when no record matches,
        // nothing opens.
        DynamicObject planeOrder = orm.queryOne(entityName, "id", qFilters);
        if (planeOrder != null) {
            String id = planeOrder.getString("id");
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(entityName);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCaption(caption);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setPkId(id);
            this.getView().showForm(parameter);
        }
    }

    /**
     * Always looks up and opens a flight order, in a new main tab and in edit mode.
     */
    public void showPlaneOrderForm(IFormView view, String ordernum) {
        // 根据订单号查询出ID，通过ID进行回显
        ORM orm = ORM.create();
        QFilter qFilter = new QFilter("ordernum", "=", ordernum);
        QFilter[] qFilters = {qFilter};
        DynamicObject planeOrder = orm.queryOne("er_staffplanebill", "id", qFilters);
        if (planeOrder != null) {
            String id = planeOrder.getString("id");
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("er_staffplanebill");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCaption(ResManager.loadKDString("员工机票订单", "TaskTripPlanePlugin_2", "ssc-task-ext", new Object[0]));
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setPkId(id);
            view.showForm(parameter);
        }
    }

    /**
     * Works like the single-row lookup, but the caller supplies the entity and the caption, and
     * the bill opens read-only.
     */
    public void showPlaneOrderForm(IFormView view, String ordernum, String entityName, String caption) {
        // 根据订单号查询出ID，通过ID进行回显
        ORM orm = ORM.create();
        QFilter qFilter = new QFilter("ordernum", "=", ordernum);
        QFilter[] qFilters = {qFilter};
        DynamicObject planeOrder = orm.queryOne(entityName, "id", qFilters);
        if (planeOrder != null) {
            String id = planeOrder.getString("id");
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(entityName);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCaption(caption);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setPkId(id);
            view.showForm(parameter);
        }
    }

    /**
     * 删除分录最后的空行
     */
    private void deleteBankEntryRow() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entries = (DynamicObjectCollection)model.getEntryEntity("planeentry");
        if (entries != null && entries.size() > 0) {
            // 最后一行数据空，需要删除该行
            int lastRowIndex = entries.size() - 1;
            // Only the last row is checked, so at most one blank row is removed per call.
            String orderNum = ((DynamicObject)entries.get(lastRowIndex)).getString("subordernum");
            if (StringUtils.isBlank(orderNum)) {
                model.deleteEntryRow("planeentry", lastRowIndex);
            }
        }
    }

    protected void setFieldEditEnable(final boolean enable, final int rowindex, final String... keys) {
        String[] clonedKeys = (String[])ObjectCloneUtil.cloneObject(keys);
        FieldEdit field;
        String key;
        // Each key names both the field control and the field whose cell is enabled or disabled on
        // the given row only.
        for (int k = 0, keyCount = keys.length; k < keyCount; ++k) {
            key = clonedKeys[k];
            field = this.getControl(key);
            field.setEnable(key, enable, rowindex);
        }
    }
}
