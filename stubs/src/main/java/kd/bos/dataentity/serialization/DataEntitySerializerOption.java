/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {
    private boolean includeComplexProperty = true;
    private boolean includeCollectionProperty = true;
    private boolean includeDataEntityState;
    private boolean includeType = true;
    private IDataEntityBinder dataEntityBinder;

    public boolean isIncludeComplexProperty() {
        return includeComplexProperty;
    }

    public void setIncludeComplexProperty(boolean v) {
        includeComplexProperty = v;
    }

    public boolean isIncludeCollectionProperty() {
        return includeCollectionProperty;
    }

    public void setIncludeCollectionProperty(boolean v) {
        includeCollectionProperty = v;
    }

    public boolean isIncludeDataEntityState() {
        return includeDataEntityState;
    }

    public void setIncludeDataEntityState(boolean v) {
        includeDataEntityState = v;
    }

    public boolean isIncludeType() {
        return includeType;
    }

    public void setIncludeType(boolean v) {
        includeType = v;
    }

    public IDataEntityBinder getDataEntityBinder() {
        return dataEntityBinder;
    }

    public void setDataEntityBinder(IDataEntityBinder dataEntityBinder) {
        this.dataEntityBinder = dataEntityBinder;
    }
}
