/*
 * Mutable bean holding the settings of a field that references a base data entity: which entity,
 * which of its properties to show, code and search by, plus display and editing flags. The
 * account, currency, customer, organisation, user and other base data configurations inherit all
 * of these. Defaults apply when a setter is never called: name is shown, and number is used for
 * both code and search. The used checkbox, detail view, fuzzy query and quick add are on, frequent
 * items are off, and both styles are 0.
 */
package kd.ssc.task.business.workbill.fieldcfg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.RefProp;

/**
 * 基础资料 字段配置
 *
 *
 */
public class BasedataFieldCfg extends FieldApCfg {
    /**
     * 基础资料ID
     */
    private String baseEntityId;
    /**
     * 显示属性
     */
    private String displayProp = "name";
    /**
     * 编码属性
     */
    private String numberProp = "number";

    /**
     * 编辑检索字段
     */
    private String editSearchProp = "number";

    /**
     * 显示样式
     */
    private int displayStyle = 0;
    /**
     * 显示复选框
     */
    private boolean showUsed = true;
    /**
     * 查看详情
     */
    private boolean viewDetails = true;

    // 关联显示字段
    private List<RefProp> refProps = new ArrayList<>();

    // 开启模糊查询
    private boolean openFuzzyQuery = true;

    // 显示常用
    private boolean showFrequent = false;

    // 基础资料录入展示方式
    private int baseDataEditStyle;

    // 允许快速新增
    private boolean quickAddNew = true;

    /**
     * Null until set; no default entity is assumed.
     */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getNumberProp() {
        return numberProp;
    }

    public void setNumberProp(String numberProp) {
        this.numberProp = numberProp;
    }

    /**
     * @return the editSearchProp
     */
    public String getEditSearchProp() {
        // Starts with the same property as numberProp but is stored separately, so changing
        // numberProp leaves it unchanged.
        return editSearchProp;
    }

    /**
     * @param editSearchProp the editSearchProp to set
     */
    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }

    public int getDisplayStyle() {
        return displayStyle;
    }

    public void setDisplayStyle(int displayStyle) {
        this.displayStyle = displayStyle;
    }

    public boolean isShowUsed() {
        return showUsed;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public boolean isViewDetails() {
        return viewDetails;
    }

    public void setViewDetails(boolean viewDetails) {
        this.viewDetails = viewDetails;
    }

    /**
     * Returns the held list itself, so callers that add to it change this configuration directly.
     */
    public List<RefProp> getRefProps() {
        return refProps;
    }

    /**
     * Stores the reference as given; passing null makes getRefProps return null instead of the
     * initial empty list.
     */
    public void setRefProps(List<RefProp> refProps) {
        this.refProps = refProps;
    }

    /**
     * @return the openFuzzyQuery
     */
    public boolean isOpenFuzzyQuery() {
        return openFuzzyQuery;
    }

    /**
     * @param openFuzzyQuery the openFuzzyQuery to set
     */
    public void setOpenFuzzyQuery(boolean openFuzzyQuery) {
        this.openFuzzyQuery = openFuzzyQuery;
    }

    public boolean isShowFrequent() {
        return showFrequent;
    }

    public void setShowFrequent(boolean showFrequent) {
        this.showFrequent = showFrequent;
    }

    /**
     * @return the quickAddNew
     */
    public boolean isQuickAddNew() {
        return quickAddNew;
    }

    /**
     * @param quickAddNew the quickAddNew to set
     */
    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }

    /**
     * Has no initializer, so it starts at the int default 0.
     */
    public int getBaseDataEditStyle() {
        return baseDataEditStyle;
    }

    public void setBaseDataEditStyle(int baseDataEditStyle) {
        this.baseDataEditStyle = baseDataEditStyle;
    }
}
