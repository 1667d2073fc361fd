/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

public class MainEntity extends AbstractElement {
    private boolean template;
    private String tableName;
    private String dbRoute;

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public void setdbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }
}
