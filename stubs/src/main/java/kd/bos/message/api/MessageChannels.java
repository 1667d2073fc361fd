/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.message.api;

public enum MessageChannels {
    MC("mc"), SMS("sms"), EMAIL("email"), YUNZHIJIA("yunzhijia"), WECHAT("wechat");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
