/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
    public UserProp() {
    }
}
