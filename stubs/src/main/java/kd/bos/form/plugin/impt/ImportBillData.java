/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** One bill of an import file: its row data and the file row it starts at. */
public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data == null ? new JSONObject() : data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }
}
