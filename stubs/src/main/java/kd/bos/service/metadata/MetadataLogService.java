/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.service.metadata;

import stubhost.Effects;

/** Metadata change log: each entry is recorded as a "log" effect. */
public class MetadataLogService {
    public void addMetaLog(String formId, String formNumber, String content, Object logType, long logId, Object metaType) {
        Effects.record("log", "kind", "metadata", "formId", formId, "formNumber", formNumber, "logType", logType,
                "logId", logId, "metaType", metaType, "size", content == null ? 0 : content.length());
    }
}
