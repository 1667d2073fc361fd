/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.form;

public enum MessageBoxResult {
    None(0), OK(1), Cancel(2), Abort(3), Retry(4), Ignore(5), Yes(6), No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static MessageBoxResult fromValue(int value) {
        for (MessageBoxResult r : values()) {
            if (r.value == value) {
                return r;
            }
        }
        return None;
    }
}
