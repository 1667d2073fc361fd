/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    String getFieldName();

    void setEntityName(String entityName);

    void setHyperlink(boolean hyperlink);

    void setVisible(int visible);

    int getVisible();
}
