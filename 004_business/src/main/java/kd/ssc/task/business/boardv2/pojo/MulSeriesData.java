/*
 * Mutable bean for one named chart series; its values are either replaced as a whole by setData or
 * appended one at a time by addData.
 */
package kd.ssc.task.business.boardv2.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述了图表的一个系列数据
 */
public class MulSeriesData {
    /**
     * 系列名称
     */
    private String name;

    /**
     * 系列数据，与x轴逐项对应
     */
    private List<Object> data;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Object> getData() {
        return data;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }

    public void addData(Object data) {
        // The list is created on the first append, so a series never given values stays null;
        // after setData, appends go into the caller's list, which must accept add.
        this.data = this.data == null ? new ArrayList<>() : this.data;
        this.data.add(data);
    }
}
