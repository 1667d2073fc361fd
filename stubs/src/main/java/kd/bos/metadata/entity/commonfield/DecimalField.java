/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field<Object> {
    private boolean zeroShow;

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
