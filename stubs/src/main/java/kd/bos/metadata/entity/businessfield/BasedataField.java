/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<Object> {
    private String baseEntityId;
    private String baseEntityNumber;
    private String numberProp;
    private String displayProp;
    private String editSearchProp;
    private int displayStyle;
    private boolean showUsed;
    private boolean viewDetail;
    private boolean openFuzzyQuery;
    private boolean showFrequent;
    private int basedataEditStyle;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityNumber() {
        return baseEntityNumber;
    }

    public void setBaseEntityNumber(String baseEntityNumber) {
        this.baseEntityNumber = baseEntityNumber;
    }

    public String getNumberProp() {
        return numberProp;
    }

    public void setNumberProp(String numberProp) {
        this.numberProp = numberProp;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getEditSearchProp() {
        return editSearchProp;
    }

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

    public boolean isViewDetail() {
        return viewDetail;
    }

    public void setViewDetail(boolean viewDetail) {
        this.viewDetail = viewDetail;
    }

    public boolean isOpenFuzzyQuery() {
        return openFuzzyQuery;
    }

    public void setOpenFuzzyQuery(boolean openFuzzyQuery) {
        this.openFuzzyQuery = openFuzzyQuery;
    }

    public boolean isShowFrequent() {
        return showFrequent;
    }

    public void setShowFrequent(boolean showFrequent) {
        this.showFrequent = showFrequent;
    }

    public int getBasedataEditStyle() {
        return basedataEditStyle;
    }

    public void setBasedataEditStyle(int basedataEditStyle) {
        this.basedataEditStyle = basedataEditStyle;
    }
}
