/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.algo;

public class Field {
    private final String name;
    private String alias;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.alias = name;
        this.dataType = dataType == null ? DataType.AnyType : dataType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
