/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.sdk.fi.ssc.extpoint.disRebuild.disenum;

/** Kinds of distribution; the value is stored on distribution records ("distype"). */
public enum DisTypeEnum {
    AUTO_DIS(1), MANUAL_DIS(2), MANUAL_GET(3), NOPASS_DIS(4);

    private final int value;

    DisTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
