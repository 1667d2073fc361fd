/*
 * Serializable option bean for the shared-center drop-down; the id is kept as text in value, so a
 * numeric id must be turned into a string first.
 */
package kd.ssc.task.business.board.credit.pojo;

import java.io.Serializable;

/**
 * 下拉框选项：共享中心
 */
public class SscCombobox implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 共享中心id
     */
    private String value;
    /**
     * 共享中心名称
     */
    private String title;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
