/*
 * Turns a configuration code into a default connection-parameter string, made by joining a
 * constant's ip, port and url with commas.
 */
package kd.ssc.enums;

public enum ImageDefaultConfigEnum {
    /**
     * DKWS 默认参数
     */
    DKWS("DKWS", "172.18.1.169", "80", ""),
    /**
     * FPY 默认参数
     */
    FPY("FPY", "1.1.1.1", "8080", "");

    private String number;

    private String ip;

    private String port;

    private String url;

    private ImageDefaultConfigEnum(String number, String ip, String port, String url) {
        this.number = number;
        this.ip = ip;
        this.port = port;
        this.url = url;
    }

    private String getNumber() {
        return this.number;
    }

    private String getParams() {
        // An empty url still leaves a trailing comma, so DKWS yields its ip followed by ",80,".
        return String.join(",", this.ip, this.port, this.url);
    }

    public static String getValue(String number) {
        ImageDefaultConfigEnum[] configEnums = ImageDefaultConfigEnum.values();
        for (ImageDefaultConfigEnum config : configEnums) {
            // The match is exact and case-sensitive; a null argument never matches.
            if (config.getNumber().equals(number)) {
                return config.getParams();
            }
        }
        // Returned for unknown or null codes.
        return null;
    }
}
