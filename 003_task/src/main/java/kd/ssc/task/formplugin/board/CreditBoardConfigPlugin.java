/*
 * Configures which bill type, and which base-data field on it, a sharing center's credit board
 * uses, then pushes the change out as queued update messages. The bill type picker is narrowed to
 * bill form models that this sharing center has not configured yet. Clicking the field name box
 * validates the chosen bill type's metadata before calling MetadataUtil.getBillRule, and a
 * propertyTree close callback writes the picked field back. After a successful save, the matching
 * board data entries are counted and one message per page is published.
 */
package kd.ssc.task.formplugin.board;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.message.CreditBoardMessage;
import kd.ssc.task.formplugin.util.MetadataUtil;
import kd.ssc.task.util.TaskParamControlUtil;

public class CreditBoardConfigPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Fixed business-system id; it is one of the three filters used to count the board data
     * entries a saved config affects.
     */
    private static final long bizSys = 427215148743160832L;
    @Override
    public void registerListener(EventObject e) {
        // The text-edit button listener is what routes clicks on the field name box into click().
        super.registerListener(e);
        BasedataEdit billType = this.getControl("billtype");
        billType.addBeforeF7SelectListener(this);

        TextEdit bizTypeParam= this.getView().getControl("fieldname");
        bizTypeParam.addButtonClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only the billtype field is handled; for any other key the picker opens unfiltered.
        BasedataEdit source = (BasedataEdit) e.getSource();
        String key = source.getKey();
        if ("billtype".equalsIgnoreCase(key)) {
            Object org = getModel().getValue("createorg");
            // Without a sharing center the picker cannot exclude already-configured bill types, so
            // the user is told to pick one first.
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择共享中心。", "CreditBoardConfigPlugin_2", "ssc-task-formplugin", new Object[0]));
                return;
            }
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            // Two filters are appended to the picker's own list: only bill form models, and none
            // already configured for this sharing center.
            qFilters.add(new QFilter("modeltype","=","BillFormModel"));

            QFilter filter = new QFilter("createorg","=",((DynamicObject) org).getPkValue());
            DynamicObjectCollection configs = QueryServiceHelper.query("task_creditboardconfig_","id,billtype",new QFilter[]{filter});
            // With no existing configs a "not in" filter would be empty, so it is only added when
            // there is at least one.
            if (!configs.isEmpty()){
                List<Object> billTypes = configs.stream().map(config -> config.get("billtype")).collect(Collectors.toList());
                qFilters.add(new QFilter("id", "not in",billTypes));
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String changeProperty = e.getProperty().getName();
        if ("billtype".equalsIgnoreCase(changeProperty)) {
            // The chosen field belongs to the old bill type, so its name and number are cleared
            // whenever the bill type changes.
            getModel().setValue("fieldname","");
            getModel().setValue("fieldnumber","");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The bill type is read for every click, but it is only used when the field name button
        // was the source.
        Object billTypeO = getModel().getValue("billtype");
        if ("fieldname".equals(key)) {
            if (billTypeO == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择单据类型。", "CreditBoardConfigPlugin_1", "ssc-task-formplugin", new Object[0]));
                return;
            }
            DynamicObject billType = ((DynamicObject)getModel().getValue("billtype"));
            String entityNumber = billType.getString("number");
            // Appending an empty string turns a null name into the text "null" instead of passing
            // null on.
            String entityName = billType.getString("name")+"";

            // This loads the bill type's entity metadata only as a check; any exception is shown
            // with its message and the field picker is not opened.
            try {
                EntityMetadataCache.getDataEntityType(entityNumber);
            } catch (Exception e) {
                String errorInfo = String
                        .format(ResManager.loadKDString("数据异常，请重新选择或联系管理员，异常信息：%s",
                                "CreditBoardConfigPlugin_3", "ssc-task-formplugin", new Object[0]),
                                e.getMessage());
                this.getView().showMessage(errorInfo);
                return;
            }
            MetadataUtil.getBillRule(entityNumber, entityName, key, this, this.getView(), "80");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // A closed form with no return data or no action id needs no handling.
        if (returnData == null || e.getActionId() == null) {
            return;
        }

        Map<String,String> ret=(Map<String,String>)returnData;
        // Only a non-empty propertyTree result is applied; its "key" entry is the field path and
        // its "alias" entry is the display name.
        if("propertyTree".equalsIgnoreCase(e.getActionId()) && !ret.isEmpty()){
            String fieldNumber = ret.get("key");
            boolean isEntry = false;
            if (fieldNumber.contains(".")) { // 是分录实体字段
                isEntry = true;
                String[] fns = fieldNumber.split("\\.");
                // "entry.field" is accepted as an entry field, while a path with three or more
                // parts, such as "a.b.c", is rejected.
                if (fns.length > 2) {// 层级大于1，不支持选择
                    this.getView().showTipNotification(ResManager.loadKDString("只能选择二级以内的属性。", "CreditBoardConfigPlugin_4", "ssc-task-formplugin", new Object[0]));
                    return;
                }
            }
            // The field is resolved on the entity named by the bill type's basedatafield, not on
            // the bill type's own number.
            DynamicObject billType = ((DynamicObject)getModel().getValue("billtype")).
                    getDynamicObject("basedatafield");
            MainEntityType billTypeEntityType = MetadataServiceHelper.getDataEntityType(billType.getString("number"));
            Object property = "";
            if (isEntry) {
                // For an entry field the first part names the entry and the second names the
                // property inside the entry's item type.
                EntryProp entryProp = (EntryProp)billTypeEntityType.getProperty(fieldNumber.split("\\.")[0]);
                property = entryProp.getDynamicCollectionItemPropertyType().getProperty(fieldNumber.split("\\.")[1]);
            } else {
                property = billTypeEntityType.getProperty(fieldNumber);
            }
            boolean flag = false;
            // A null property leaves the model unchanged and shows nothing.
            if (property != null) {
                BasedataProp prop = (BasedataProp) property;
                DataEntityPropertyCollection entityProperties = prop.getComplexType().getProperties();
                // The field qualifies only if its referenced base-data type has a property named
                // "name".
                for (IDataEntityProperty entityProperty : entityProperties) {
                    if ("name".equals(entityProperty.getName())) {
                        flag = true;
                    }
                }
                if (flag) {
                    String propertyEntityNumber = ((BasedataProp) property).getBaseEntityId();
                    // The referenced base-data entity id, display alias and path are stored
                    // together, so all three always describe the same field.
                    getModel().setValue("fieldentitynumber",propertyEntityNumber);
                    getModel().setValue("fieldname",ret.get("alias"));
                    getModel().setValue("fieldnumber",fieldNumber);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请为单据配置引用基础资料属性name字段",
                            "CreditBoardConfigPlugin_5","ssc-task-formplugin",new Object[0]));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Board data is only refreshed after a save that succeeded.
        if ("save".equals(e.getOperateKey())) {
            if (e.getOperationResult().isSuccess()) {
                updateCreditBoardBaseData();
            }
        }
    }

    void updateCreditBoardBaseData() {
        // This assumes createorg and billtype are filled, since their values are dereferenced
        // without null checks.
        Object sscId = ((DynamicObject)getModel().getValue("createorg")).getPkValue();
        String billTypeNumber = ((DynamicObject)getModel().getValue("billtype")).get("number")+"";
        String fieldName = getModel().getValue("fieldname")+"";
        String fieldNumber = getModel().getValue("fieldnumber")+"";
        Object fieldEntityNumber = getModel().getValue("fieldentitynumber");
        QFilter qFilter = new QFilter("sscid","=",sscId);
        qFilter.and(new QFilter("entry.bizbill","=",billTypeNumber));
        qFilter.and(new QFilter("entry.bizsys","=",bizSys));
        // Counts entry ids in ssc_creditboarddata that match the sharing center, the bill type
        // number and the fixed business system; this total sets how many pages get sent.
        int count = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "ssc_creditboarddata","id,entry.id",new QFilter[]{qFilter},"").count("entry.id",false);
        int pageIndex = 0;

        // One message object is reused for every page, and only its page index and size change
        // between publishes.
        CreditBoardMessage message = new CreditBoardMessage(sscId,billTypeNumber, fieldNumber, fieldName, fieldEntityNumber);
        int maxDataSize = 1000;
        String configPageSize = TaskParamControlUtil.querySscParam("creditBoardConfigPageSize");
        // The parameter overrides the default page size of 1000, and a non-numeric value makes
        // parseInt throw.
        if (configPageSize != null) {
            maxDataSize = Integer.parseInt(configPageSize);
        }

        // 按页分批发送更新消息
        while (count > 0 && pageIndex <= count/maxDataSize) {
            int pageSize = maxDataSize;
            // sub is the number of entries left from this page on, so the last page only carries
            // the remainder.
            int sub = count - pageIndex * maxDataSize;
            if (sub < maxDataSize) {
                pageSize = sub;
            }
            message.setPageIndex(pageIndex);
            message.setPageSize(pageSize);
            updateCreditBoardBaseDataMQ(message);
            pageIndex++;
        }
    }

    private static void updateCreditBoardBaseDataMQ(CreditBoardMessage message) {
        // A new publisher is created for each message and closed in finally, whether or not
        // publish throws.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("ssc", "kd.ssc.task.ssc_creditboard_queue");
        try {
            pub.publish(message);
        } catch (Exception e) {
            throw e;
        }
        finally {
            pub.close();
        }
    }
}
