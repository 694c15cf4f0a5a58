// Stand-in for the Kingdee Cosmic platform class kd.bos.form.plugin.impt.ImportBillData (written from this project's calls).
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** One record of an import: its data (fields by name; base data as {"number": ..} or {"id": ..}; entries as arrays) and its first source row. */
public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data;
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
}
