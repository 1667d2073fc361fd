/*
 * Builds a demo work-bill form definition in memory when a toolbar button is clicked, then hands
 * it to a builder. registerListener subscribes to clicks on the "toolbarap" toolbar, and itemClick
 * sends only the "create" item into createBillFormModel. That method fills one WorkBillConfigDTO
 * with form name, number, database route and table name, then attaches an ordered list of three
 * field containers and passes the whole config to BillFormModelBuilder. convert2LocaleName turns
 * every display name into a LocaleString. No fields are kept on the plugin, so each click starts
 * from a fresh config.
 */
package kd.ssc.task.business.workbill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DBRoute;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.ssc.task.business.workbill.builder.BillFormModelBuilder;
import kd.ssc.task.business.workbill.containercfg.AdvConApCfg;
import kd.ssc.task.business.workbill.containercfg.ContainerApCfg;
import kd.ssc.task.business.workbill.containercfg.FieldsetPanelApCfg;
import kd.ssc.task.business.workbill.fieldcfg.AmountFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.BasedataFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.BigIntFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.CheckBoxFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.ComboFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.CurrencyFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.CustomerFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.DateFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.DateTimeFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.DecimalFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.FieldApCfg;
import kd.ssc.task.business.workbill.fieldcfg.IntegerFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.LargeTextFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.MaterielFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.MuliLangTextFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.OrgFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.SupplierFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.TextFieldCfg;
import kd.ssc.task.business.workbill.fieldcfg.UserFieldCfg;

/**
 * 工单演示程式动态构建插件
 */
public class WorkBillDemoPlugin extends AbstractFormPlugin {

    /**
     * Calls super first so the base class still registers its own listeners, then adds this form
     * as click listener for "toolbarap"; without that line itemClick would never run for its
     * buttons.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Lets the base class handle the click first, then acts only on the "create" key; any other
     * toolbar item ends after the super call.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        // Comparing from the literal side means a null item key simply fails the test instead of
        // throwing.
        if ("create".equals(itemKey)) {
            this.createBillFormModel();
        }
    }

    /**
     * Assembles the complete form description as plain config objects and touches the builder only
     * in its last two statements, so nothing is built until every container and field has been
     * attached. Containers and fields are numbered by setIndex within their own container, and
     * field keys are unique across all three containers.
     */
    private void createBillFormModel() {

        // The constructor's string argument is passed through unchanged; the remaining form-level
        // settings follow as setters.
        WorkBillConfigDTO billConfig = new WorkBillConfigDTO("2MQHWK4VFRII");
        billConfig.setFormName(convert2LocaleName("共享工单测试5"));
        billConfig.setFormNumber("ssc_workbill_tt5");
        // Stores the route key string obtained from DBRoute.of("ssc"), not the DBRoute object
        // itself.
        billConfig.setDBRoute(DBRoute.of("ssc").getRouteKey());
        billConfig.setTableName("t_tk_workbill_tt5");

        // Initial capacity 3 matches the three containers added below; the list still grows if
        // more are added.
        List<ContainerApCfg> containerCfgLi = new ArrayList<>(3);

        // The first container is marked preset and, unlike the other two, gets no key, name or
        // index of its own; only its two fields are described.
        FieldsetPanelApCfg fieldPanelCfg1 = new FieldsetPanelApCfg();
        fieldPanelCfg1.setPreset(true);
        List<FieldApCfg> fieldCfgLi1 = new ArrayList<>(2);

        TextFieldCfg text1 = new TextFieldCfg();
        text1.setKey("kingdee_text1");
        text1.setName(convert2LocaleName("文本test1"));
        text1.setMaxLength(80);
        text1.setMustInput(true);
        // Indexes 8 and 9 order the fields inside this panel; the other containers restart their
        // field numbering at 1.
        text1.setIndex(8);
        fieldCfgLi1.add(text1);

        BigIntFieldCfg bigInt1 = new BigIntFieldCfg();
        bigInt1.setKey("kingdee_largetext1");
        bigInt1.setName(convert2LocaleName("长整数1"));
        bigInt1.setIndex(9);
        fieldCfgLi1.add(bigInt1);
        fieldPanelCfg1.setFieldCfgLi(fieldCfgLi1);

        containerCfgLi.add(fieldPanelCfg1);

        // A non-preset panel, so it is given its own key, display name and container index 2,
        // placing it between the preset panel and the third container.
        FieldsetPanelApCfg fieldPanelCfg2 = new FieldsetPanelApCfg();
        fieldPanelCfg2.setPreset(false);
        fieldPanelCfg2.setKey("kingdee_payeeinfo");
        fieldPanelCfg2.setName(convert2LocaleName("收款信息1"));
        fieldPanelCfg2.setIndex(2);
        List<FieldApCfg> fieldCfgLi2 = new ArrayList<>(20);

        TextFieldCfg text2 = new TextFieldCfg();
        text2.setKey("kingdee_text2");
        text2.setName(convert2LocaleName("收款人test2"));
        text2.setMaxLength(50);
        text2.setMustInput(true);
        text2.setIndex(1);
        fieldCfgLi2.add(text2);

        IntegerFieldCfg nt2 = new IntegerFieldCfg();
        nt2.setKey("kingdee_int2");
        nt2.setName(convert2LocaleName("整数1"));
        nt2.setIndex(2);
        fieldCfgLi2.add(nt2);

        // Created before the amount field because amt2 reads this config's id right after it is
        // built.
        CurrencyFieldCfg cur2 = new CurrencyFieldCfg();
        cur2.setKey("kingdee_cur2");
        cur2.setName(convert2LocaleName("币别2"));
        cur2.setMustInput(true);
        cur2.setIndex(3);
        fieldCfgLi2.add(cur2);

        AmountFieldCfg amt2 = new AmountFieldCfg();
        amt2.setKey("kingdee_amt2");
        amt2.setName(convert2LocaleName("付款金额2"));
        // Links the amount to the currency field through cur2.getId(), read here with no id ever
        // set in this method, so the link uses whatever id the currency config carries from
        // construction.
        amt2.setCurrencyFieldId(cur2.getId());
        amt2.setIndex(4);
        fieldCfgLi2.add(amt2);

        CheckBoxFieldCfg checkBox = new CheckBoxFieldCfg();
        checkBox.setKey("Kingdee_box2");
        checkBox.setName(convert2LocaleName("开关2"));
        checkBox.setIndex(5);
        fieldCfgLi2.add(checkBox);

        ComboFieldCfg combo = new ComboFieldCfg();
        combo.setKey("kingdee_combo2");
        combo.setName(convert2LocaleName("下拉列表2"));
        combo.setIndex(6);
        // Options are appended straight to the list returned by getItems, and no setter hands the
        // list back afterward.
        List<ComboItem> items = combo.getItems();
        // Each option gets a sequence number, a localized caption and a short stored value; here
        // 1, 2, 3 pair with "a", "b", "c".
        items.add(new ComboItem(1, convert2LocaleName("选项a"), "a"));
        items.add(new ComboItem(2, convert2LocaleName("选项b"), "b"));
        items.add(new ComboItem(3, convert2LocaleName("选项c"), "c"));
        fieldCfgLi2.add(combo);

        CustomerFieldCfg cus2 = new CustomerFieldCfg();
        cus2.setKey("kingdee_cus2");
        cus2.setName(convert2LocaleName("客户2"));
        cus2.setIndex(7);
        fieldCfgLi2.add(cus2);

        DateFieldCfg date2 = new DateFieldCfg();
        date2.setKey("kingdee_date2");
        date2.setName(convert2LocaleName("日期2"));
        date2.setIndex(8);
        fieldCfgLi2.add(date2);

        DateTimeFieldCfg time2 = new DateTimeFieldCfg();
        time2.setKey("kingdee_time2");
        time2.setName(convert2LocaleName("长日期2"));
        time2.setRegionType(2);
        time2.setIndex(9);
        fieldCfgLi2.add(time2);

        DecimalFieldCfg decimal2 = new DecimalFieldCfg();
        decimal2.setKey("kingdee_decimal2");
        decimal2.setName(convert2LocaleName("小数2"));
        decimal2.setIndex(10);
        fieldCfgLi2.add(decimal2);

        LargeTextFieldCfg largeTxt2 = new LargeTextFieldCfg();
        largeTxt2.setKey("kingdee_ltxt2");
        largeTxt2.setName(convert2LocaleName("大文本2"));
        largeTxt2.setIndex(11);
        fieldCfgLi2.add(largeTxt2);

        MuliLangTextFieldCfg mulTxt2 = new MuliLangTextFieldCfg();
        mulTxt2.setKey("kingdee_multxt2");
        mulTxt2.setName(convert2LocaleName("多语言文本2"));
        // The multi-language text allows 255 characters, against 80 for text1 and 50 for text2.
        mulTxt2.setMaxLength(255);
        mulTxt2.setIndex(12);
        fieldCfgLi2.add(mulTxt2);

        OrgFieldCfg org2 = new OrgFieldCfg();
        org2.setKey("kingdee_org2");
        org2.setName(convert2LocaleName("组织2"));
        org2.setOrgFuncs("12");
        org2.setIndex(13);
        fieldCfgLi2.add(org2);

        MaterielFieldCfg materiel2 = new MaterielFieldCfg();
        materiel2.setKey("kingdee_materiel2");
        materiel2.setName(convert2LocaleName("物料2"));
        materiel2.setIndex(14);
        fieldCfgLi2.add(materiel2);

        SupplierFieldCfg supplier2 = new SupplierFieldCfg();
        supplier2.setKey("kingdee_supplier2");
        supplier2.setName(convert2LocaleName("供应商2"));
        supplier2.setIndex(15);
        fieldCfgLi2.add(supplier2);

        UserFieldCfg user2 = new UserFieldCfg();
        user2.setKey("kingdee_user2");
        user2.setName(convert2LocaleName("用户2"));
        user2.setIndex(16);
        fieldCfgLi2.add(user2);

        // Two BasedataFieldCfg configs use the same class and differ only in key, name, index and
        // the base entity id passed to setBaseEntityId; the same two ids are reused in the third
        // container.
        BasedataFieldCfg subject2 = new BasedataFieldCfg();
        subject2.setKey("kingdee_subject2");
        subject2.setName(convert2LocaleName("科目表2"));
        subject2.setBaseEntityId("5e8441a7000000ac");
        subject2.setIndex(17);
        fieldCfgLi2.add(subject2);

        BasedataFieldCfg period2 = new BasedataFieldCfg();
        period2.setKey("kingdee_period2");
        period2.setName(convert2LocaleName("会计期间2"));
        period2.setBaseEntityId("827b2b290000d5ac");
        period2.setIndex(18);
        fieldCfgLi2.add(period2);
        // The payee panel receives its 17 fields only now, after all of them have been created and
        // added in index order 1 to 17.
        fieldPanelCfg2.setFieldCfgLi(fieldCfgLi2);
        containerCfgLi.add(fieldPanelCfg2);

        // The third container is an AdvConApCfg rather than a fieldset panel, placed at index 3,
        // and repeats the payee panel's field types with "3" keys so that no key collides with the
        // second panel.
        AdvConApCfg advConApCfg3 = new AdvConApCfg();
        advConApCfg3.setKey("kingdee_tallybill");
        advConApCfg3.setName(convert2LocaleName("记账明细"));
        advConApCfg3.setIndex(3);

        List<FieldApCfg> fieldCfgLi3 = new ArrayList<>(20);

        TextFieldCfg text3 = new TextFieldCfg();
        text3.setKey("kingdee_text3");
        text3.setName(convert2LocaleName("收款人test3"));
        text3.setMaxLength(50);
        text3.setMustInput(true);
        text3.setIndex(1);
        fieldCfgLi3.add(text3);

        IntegerFieldCfg nt3 = new IntegerFieldCfg();
        nt3.setKey("kingdee_int23");
        nt3.setName(convert2LocaleName("整数3"));
        nt3.setIndex(2);
        fieldCfgLi3.add(nt3);

        CurrencyFieldCfg cur3 = new CurrencyFieldCfg();
        cur3.setKey("kingdee_cur3");
        cur3.setName(convert2LocaleName("币别3"));
        cur3.setMustInput(true);
        cur3.setIndex(3);
        fieldCfgLi3.add(cur3);

        AmountFieldCfg amt3 = new AmountFieldCfg();
        amt3.setKey("kingdee_amt3");
        amt3.setName(convert2LocaleName("付款金额3"));
        // This amount points at cur3, the currency field in this container, as amt2 does with
        // cur2 in the payee panel.
        amt3.setCurrencyFieldId(cur3.getId());
        amt3.setIndex(4);
        fieldCfgLi3.add(amt3);

        CheckBoxFieldCfg checkBox3 = new CheckBoxFieldCfg();
        checkBox3.setKey("Kingdee_box3");
        checkBox3.setName(convert2LocaleName("开关3"));
        checkBox3.setIndex(5);
        fieldCfgLi3.add(checkBox3);

        ComboFieldCfg combo3 = new ComboFieldCfg();
        combo3.setKey("kingdee_combo3");
        combo3.setName(convert2LocaleName("下拉列表3"));
        combo3.setIndex(6);
        List<ComboItem> items3 = combo3.getItems();
        items3.add(new ComboItem(1, convert2LocaleName("选项a"), "a"));
        items3.add(new ComboItem(2, convert2LocaleName("选项b"), "b"));
        items3.add(new ComboItem(3, convert2LocaleName("选项c"), "c"));
        fieldCfgLi3.add(combo3);

        CustomerFieldCfg cus3 = new CustomerFieldCfg();
        cus3.setKey("kingdee_cus3");
        cus3.setName(convert2LocaleName("客户3"));
        cus3.setIndex(7);
        fieldCfgLi3.add(cus3);

        DateFieldCfg date3 = new DateFieldCfg();
        date3.setKey("kingdee_date3");
        date3.setName(convert2LocaleName("日期3"));
        date3.setIndex(8);
        fieldCfgLi3.add(date3);

        DateTimeFieldCfg time3 = new DateTimeFieldCfg();
        time3.setKey("kingdee_time3");
        time3.setName(convert2LocaleName("长日期3"));
        time3.setRegionType(2);
        time3.setIndex(9);
        fieldCfgLi3.add(time3);

        DecimalFieldCfg decimal3 = new DecimalFieldCfg();
        decimal3.setKey("kingdee_decimal3");
        decimal3.setName(convert2LocaleName("小数3"));
        decimal3.setIndex(10);
        fieldCfgLi3.add(decimal3);

        LargeTextFieldCfg largeTxt3 = new LargeTextFieldCfg();
        largeTxt3.setKey("kingdee_ltxt3");
        largeTxt3.setName(convert2LocaleName("大文本3"));
        largeTxt3.setIndex(11);
        fieldCfgLi3.add(largeTxt3);

        MuliLangTextFieldCfg mulTxt3 = new MuliLangTextFieldCfg();
        mulTxt3.setKey("kingdee_multxt3");
        mulTxt3.setName(convert2LocaleName("多语言文本3"));
        mulTxt3.setMaxLength(255);
        mulTxt3.setIndex(12);
        fieldCfgLi3.add(mulTxt3);

        OrgFieldCfg org3 = new OrgFieldCfg();
        org3.setKey("kingdee_org3");
        org3.setName(convert2LocaleName("组织3"));
        org3.setOrgFuncs("12");
        org3.setIndex(13);
        fieldCfgLi3.add(org3);

        MaterielFieldCfg materiel3 = new MaterielFieldCfg();
        materiel3.setKey("kingdee_materiel3");
        materiel3.setName(convert2LocaleName("物料3"));
        materiel3.setIndex(14);
        fieldCfgLi3.add(materiel3);

        SupplierFieldCfg supplier3 = new SupplierFieldCfg();
        supplier3.setKey("kingdee_supplier3");
        supplier3.setName(convert2LocaleName("供应商3"));
        supplier3.setIndex(15);
        fieldCfgLi3.add(supplier3);

        UserFieldCfg user3 = new UserFieldCfg();
        user3.setKey("kingdee_user3");
        user3.setName(convert2LocaleName("用户3"));
        user3.setIndex(16);
        fieldCfgLi3.add(user3);

        BasedataFieldCfg subject3 = new BasedataFieldCfg();
        subject3.setKey("kingdee_subject3");
        subject3.setName(convert2LocaleName("科目表3"));
        subject3.setBaseEntityId("5e8441a7000000ac");
        subject3.setIndex(17);
        fieldCfgLi3.add(subject3);

        BasedataFieldCfg period3 = new BasedataFieldCfg();
        period3.setKey("kingdee_period3");
        period3.setName(convert2LocaleName("会计期间3"));
        period3.setBaseEntityId("827b2b290000d5ac");
        period3.setIndex(18);
        fieldCfgLi3.add(period3);
        // As with the two panels, the field list is attached to the container only after every
        // field has been added.
        advConApCfg3.setFieldCfgLi(fieldCfgLi3);
        containerCfgLi.add(advConApCfg3);

        // All three containers go to the bill config in list order: preset panel, payee panel,
        // advanced container.
        billConfig.setContainerCfgLi(containerCfgLi);

        // The builder receives the finished config; its createBillFormModel call is what actually
        // builds the form, and its result is not used here, so any exception it throws propagates
        // out of itemClick.
        BillFormModelBuilder builder = new BillFormModelBuilder(billConfig);
        builder.createBillFormModel();

    }

    /**
     * Accepts three shapes of name and always returns a LocaleString. A LocaleString is returned
     * as the same instance; an OrmLocaleValue is copied entry by entry; anything else is cast to
     * String and stored under the single locale "zh_CN". Every call in this class passes a string
     * literal, so only the last branch runs here, e.g. "日期2" becomes a LocaleString with zh_CN
     * mapped to "日期2". A non-String object that is neither locale type throws ClassCastException,
     * while null fails both instanceof tests and reaches the constructor as null text.
     */
    private LocaleString convert2LocaleName(Object objName) {
        LocaleString formName;
        if (objName instanceof LocaleString) {
            formName = (LocaleString) objName;
        } else if (objName instanceof OrmLocaleValue) {
            // Collects each locale id and its text from the OrmLocaleValue into a plain map so
            // LocaleString.fromMap can build the result from it.
            Map<String, String> localNameMap = new HashMap<>(16);
            for (String loId : ((OrmLocaleValue) objName).keySet()) {
                localNameMap.put(loId, ((OrmLocaleValue) objName).get(loId));
            }
            formName = LocaleString.fromMap(localNameMap);
        } else {
            // Only a zh_CN entry is created, so names given as plain strings carry no text for
            // other locales.
            formName = new LocaleString("zh_CN", (String) objName);
        }
        return formName;
    }
}
