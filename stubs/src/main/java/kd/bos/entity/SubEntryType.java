/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity;

public class SubEntryType extends EntryType {
    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}
