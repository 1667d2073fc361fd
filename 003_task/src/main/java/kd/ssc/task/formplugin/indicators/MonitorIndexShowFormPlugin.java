/*
 * Shows an entry grid whose columns come from the JSON custom parameter "columnInfo" and whose
 * rows come from the JSON custom parameter "rowData". The form events do the work in this order:
 * initialize adds runtime text fields and edit controls; getEntityType clones the main entity type
 * and adds one text property per column to "entryentity"; createNewData sends a column layout to
 * the client grid; afterCreateNewData expands a panel and adds one row per rowData entry. Each
 * column's columnNumber is the field key, property name and grid dataIndex, which ties these steps
 * together. No state is kept in fields; both parameters are parsed again from the show parameters
 * on every use.
 */
package kd.ssc.task.formplugin.indicators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.util.CollectionUtils;
import kd.ssc.enums.indicators.IndicatorsTypeEnum;

public class MonitorIndexShowFormPlugin extends AbstractFormPlugin {

    /**
     * Written to only when cloning the main entity type fails.
     */
    private static final Log logger = LogFactory.getLog(MonitorIndexShowFormPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // Builds the runtime controls early so the view already holds a control for each dynamic
        // column before data is created.
        intiColumnMeta();
    }

    /**
     * Only builds the client grid columns for the dynamic fields.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        //创建动态列
        buildColumnUI();
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        openFlex();
        // Rows are set by columnNumber, so this relies on getEntityType having added a property
        // with that name; both skip on the same empty-parameter check.
        fillData();

    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {

        List<Map<String, Object>> columnInfo = getColumnInfo();
        Map<Object, Object> rowData = getRowData();
        // With no columns or no rows the original entity type stays in use and no dynamic
        // properties exist.
        if (CollectionUtils.isEmpty(columnInfo) || rowData == null || rowData.isEmpty()) {
            return;
        }
        //克隆主实体
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // Changes go to the clone, which takes effect only through setNewEntityType below.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            if (logger.isErrorEnabled()) {
                logger.error("[FI-PA]MainType Clone Failure!", ex);
            }
        }
        if (Objects.isNull(newMainType)) {
            // If cloning failed the event is left unchanged and the form keeps the original type.
            return;
        }
        //构建运行态实体属性
        registerDynamicProps(newMainType, columnInfo, rowData);
        //重新构建索引
        newMainType.createPropIndexsNoCache();
        //更改实体模型
        e.setNewEntityType(newMainType);
    }

    /**
     * Adds one TextProp per column to the "entryentity" entry type, named by columnNumber and
     * shown with columnName, so the names match the field keys from intiColumnMeta and the keys
     * set in setFieldValue.
     */
    private void registerDynamicProps(MainEntityType newMainType, List<Map<String, Object>> columnInfo, Map<Object, Object> rowData) {
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
        for (Map<String, Object> map : columnInfo) {
            // Every column map must carry columnName and columnNumber; a missing one throws
            // NullPointerException on toString.
            String columnName = map.get("columnName").toString();
            String columnNumber = map.get("columnNumber").toString();
            TextProp newProperty = new TextProp();
            newProperty.setName(columnNumber);
            newProperty.setDisplayName(new LocaleString(columnName));
            entryType.addProperty(newProperty);
        }


    }

    private void openFlex() {
        // Expands the "flexpanelap" container when the form opens.
        Container con = (Container) getView().getControl("flexpanelap");
        con.setCollapse(false);
    }

    private void fillData() {
        List<Map<String, Object>> columnInfo = getColumnInfo();
        Map<Object, Object> rowData = getRowData();
        if (CollectionUtils.isEmpty(columnInfo) || rowData == null || rowData.isEmpty()) {
            return;
        }
        //填入对应行的数据
        fillDataRatio(columnInfo, rowData);
    }

    /**
     * Collects the columnNumbers and hands the current "entryentity" rows to setFieldValue, which
     * appends the new rows.
     */
    private void fillDataRatio(List<Map<String, Object>> columnInfo, Map<Object, Object> rowData) {
        List<String> fieldList = new ArrayList<>(columnInfo.size());
        for (Map<String, Object> param : columnInfo) {
            String columnField = param.get("columnNumber").toString();
            fieldList.add(columnField);
        }
        DynamicObjectCollection entry = getModel().getEntryEntity("entryentity");
        // 批量填写监控指标
        setFieldValue(columnInfo, entry, fieldList, rowData);
    }

    private void setFieldValue(List<Map<String, Object>> columnInfo, DynamicObjectCollection cols, List<String> fieldList, Map<Object, Object> rowData) {
        // Maps columnId to columnNumber; a duplicate columnId makes Collectors.toMap throw
        // IllegalStateException.
        Map<Object, Object> columnMap = columnInfo.stream().collect(Collectors.toMap(m -> m.get("columnId"), m -> m.get("columnNumber")));
        for (Map.Entry<Object, Object> entry : rowData.entrySet()) {
            // Each rowData value is itself a JSON string that maps columnId strings to cell
            // values, and its key becomes the row's "monitor" value.
            Map<Object, Object> map = SerializationUtils.fromJsonString((String) entry.getValue(), Map.class);
            DynamicObject dy = new DynamicObject(cols.getDynamicObjectType());
            dy.set("monitor", entry.getKey());
            for (Map.Entry<Object, Object> subEntry : map.entrySet()) {
                // Example: rowData {"m1": "{\"7\":\"5%\"}"} with a column whose columnId is 7 and
                // columnNumber is "c7" gives a row with monitor "m1" and c7 "5%". The key is
                // looked up as a Long, so columnId must deserialize to an equal Long.
                dy.set((String) columnMap.get(Long.parseLong((String) subEntry.getKey())), subEntry.getValue());
            }
            // Rows are appended after any existing rows, in rowData iteration order.
            cols.add(dy);
        }
    }


    /**
     * Builds the grid layout: a "#" row-number column first, then one text column per columnInfo
     * entry, all sent to the client grid in one call.
     */
    private void buildColumnUI() {
        List<Map<String, Object>> paramList = getColumnInfo();
        if (paramList == null || paramList.isEmpty()) {
            return;
        }
        Map<String, Object> entryEntityMap = new HashMap<>();
        entryEntityMap.put("rk", "rk");
        entryEntityMap.put("fseq", "fseq");
        List<Map<String, Object>> list = new ArrayList<>(paramList.size());
        // The row-number column always comes first, ahead of the dynamic columns.
        list.add(genRKColumn());

        int i = 0;
        // The "reportStatus" custom parameter is required here; a column is editable only when it
        // equals "A".
        String reportStatus = (String) getView().getFormShowParameter().getCustomParam("reportStatus");
        boolean isTempSave = reportStatus.equals("A");
        for (Map<String, Object> map : paramList) {
            Object columnName = map.get("columnName");
            Object columnNumber = map.get("columnNumber");
            Object columnType = map.get("columnType");
            // Example: with reportStatus "A" a column whose columnType equals
            // IndicatorsTypeEnum.MANUAL.getType() is editable and all others are read-only; with
            // any other status every column is read-only.
            boolean enable = isTempSave && StringUtils.equals(IndicatorsTypeEnum.MANUAL.getType(), columnType.toString());
            Map<String, Object> cssMap = genColumn(columnNumber.toString(), columnName.toString(), genTextEditor(enable));
            list.add(cssMap);
            i++;
        }
        entryEntityMap.put("columns", list);
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        // Passes the column list to the client "entryentity" grid through its createGridColumns
        // method.
        clientViewProxy.preInvokeControlMethod("entryentity", "createGridColumns", new Object[]{entryEntityMap});
    }

    /**
     * Text editor settings; "eb" carries the editable flag and input is capped at 50 characters.
     */
    private Map<String, Object> genTextEditor(boolean enable) {
        Map<String, Object> editor = new HashMap<>();
        editor.put("type", "text");
        editor.put("eb", enable);
        editor.put("showEditButton", false);
        editor.put("isshowtooltip", true);
        editor.put("maxlength", 50);
        return editor;
    }

    /**
     * One grid column bound to the field key through dataIndex, 100px wide, with the column name
     * as header.
     */
    private Map<String, Object> genColumn(String key, String name, Map<String, Object> editor) {
        Map<String, Object> map = new HashMap<>();
        map.put("dataIndex", key);
        map.put("filter", true);
        map.put("l", 0);
        map.put("vi", 63);
        map.put("sort", false);
        map.put("w", new LocaleString("100px"));
        map.put("header", new LocaleString(name));
        map.put("editor", editor);
        return map;
    }

    /**
     * "#" header bound to "seq", 50 wide.
     */
    private Map<String, Object> genRKColumn() {
        Map<String, Object> map = new HashMap<>();
        map.put("dataIndex", "seq");
        map.put("header", new LocaleString("#"));
        map.put("visible", true);
        map.put("width", 50);
        return map;
    }

    /**
     * Reads the runtime form metadata by the main entity's name and then its entity metadata, adds
     * a mandatory TextField per column to that metadata, builds a TextEdit for each, adds it to
     * the "entryentity" container, and registers all the new controls with the view.
     */
    private void intiColumnMeta() {
        List<Control> controlList = new ArrayList<>(16);
        Container entryContainer = (Container) getControl("entryentity");
        // 主实体
        MainEntityType mainType = getModel().getDataEntityType();
        // 表单Meta
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form),
                MetaCategory.Form);
        // 实体Meta
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        // 报表列信息
        List<Map<String, Object>> paramList = getColumnInfo();
        // When there are no columns, the metadata has been read but nothing is added.
        if (CollectionUtils.isEmpty(paramList)) {
            return;
        }
        // 构建EntryFieldAp与TextField
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        // One EntryFieldAp is reused; each pass resets its ids, key, name and field before
        // buildRuntimeControl, so each TextEdit takes the current column's settings.
        int i = 0;
        for (Map<String, Object> map : paramList) {
            String columnName = map.get("columnName").toString();
            String columnNumber = map.get("columnNumber").toString();
            Object columnType = map.get("columnType");
            // 创建运行时Field，并将其添加进entry的列中
            TextField textField = new TextField();
            textField.setId(Uuid8.generateShortUuid());
            textField.setKey(columnNumber);
            textField.setName(new LocaleString(columnName));
            // Each dynamic field is mandatory.
            textField.setMustInput(true);
            textField.setEntityMetadata(entityMeta);
            entityMeta.getItems().add(textField);

            // textEdit
            entryFieldAp.setId(Uuid8.generateShortUuid());
            entryFieldAp.setFieldId(Uuid8.generateShortUuid());
            entryFieldAp.setKey(columnNumber);
            entryFieldAp.setName(new LocaleString(columnName));
            entryFieldAp.setField(textField);

            entryFieldAp.setWidth(new LocaleString("100px"));
            // The built control is bound to this model, this view and the "entryentity" entry so
            // it edits that entry's column.
            TextEdit textEdit = (TextEdit) entryFieldAp.buildRuntimeControl();
            textEdit.setFieldKey(columnNumber);
            textEdit.setModel(getModel());
            textEdit.setView(getView());
            textEdit.setEntryKey("entryentity");
            entryContainer.getItems().add(textEdit);
            controlList.add(textEdit);
            i++;
        }
        if (!controlList.isEmpty()) {
            // Registers the new controls in the view's control index so they can be found by key.
            getView().createControlIndex(controlList);
        }
    }

    /**
     * Parses "columnInfo" from a JSON string into a list of maps; returns an empty list when the
     * parameter is absent. The value must be a String or the cast throws.
     */
    private List<Map<String, Object>> getColumnInfo() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object params = formShowParameter.getCustomParam("columnInfo");
        if (Objects.isNull(params)) {
            return Collections.emptyList();
        }
        return SerializationUtils.fromJsonString((String) params, List.class);
    }

    /**
     * Same as getColumnInfo for "rowData", returning an empty map when it is absent.
     */
    private Map<Object, Object> getRowData() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object params = formShowParameter.getCustomParam("rowData");
        if (Objects.isNull(params)) {
            return Collections.emptyMap();
        }
        return SerializationUtils.fromJsonString((String) params, Map.class);
    }
}
