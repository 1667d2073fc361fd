/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.logging;

public class BizLog {
    private static final Log LOG = new Log("BizLog");

    public static void log(String msg) {
        LOG.info(msg);
    }
}
