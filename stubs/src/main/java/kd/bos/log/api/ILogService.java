/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.log.api;

import stubhost.Effects;

/** The operation log: every entry is recorded as a "log" effect. */
public class ILogService {
    public void addLog(AppLogInfo info) {
        Effects.record("log", info.toMap());
    }

    public void addBatchLogs(java.util.List<AppLogInfo> infos) {
        for (AppLogInfo i : infos) {
            addLog(i);
        }
    }
}
