/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.entity.qing;

public enum QingFieldType {
    String(1), Number(2), Date(3), DateTime(4), Boolean(5), Int(6);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() {
        return number;
    }
}
