/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.isv;

/** The developer (ISV) identity of this environment: system property "isv.id" (default "dev"). */
public class ISVService {
    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("isv.id", "dev"));
    }
}
