/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
