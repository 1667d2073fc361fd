/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        int i = getFieldIndex(name, false);
        return i < 0 ? null : fields[i];
    }

    public String[] getFieldNames() {
        String[] out = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            out[i] = fields[i].getName();
        }
        return out;
    }

    public DataType[] getDataTypes() {
        DataType[] out = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            out[i] = fields[i].getDataType();
        }
        return out;
    }

    public int getFieldIndex(String name) {
        int i = getFieldIndex(name, false);
        if (i < 0) {
            throw new IllegalArgumentException("field " + name + " not found in " + Arrays.toString(getFieldNames()));
        }
        return i;
    }

    /** Index of a field by name (exact, then ignoring case); -1 when absent unless failIfAbsent. */
    public int getFieldIndex(String name, boolean failIfAbsent) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failIfAbsent) {
            throw new IllegalArgumentException("field " + name + " not found in " + Arrays.toString(getFieldNames()));
        }
        return -1;
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
