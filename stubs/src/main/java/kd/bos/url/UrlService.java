/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.url;

/** Addresses of this host: the base comes from the system property "domain.contextUrl" (default loopback). */
public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://127.0.0.1:8080/ierp");
    }

    public static String getImageFullUrl(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return getDomainContextUrl() + (path.startsWith("/") ? "" : "/") + path;
    }

    public static String getAttachmentFullUrl(String path) {
        return getImageFullUrl(path);
    }

    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return getDomainContextUrl();
    }
}
