/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    public QueryEntityType() {
    }

    public QueryEntityType(String name) {
        super(name);
    }
}
