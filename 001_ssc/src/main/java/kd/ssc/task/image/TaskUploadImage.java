package kd.ssc.task.image;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;

/**
 * Image upload of shared-service tasks: maps the scanning user reported by the image system onto
 * a user of this system.
 */
public class TaskUploadImage {

    private static final Log log = LogFactory.getLog(TaskUploadImage.class);

    private TaskUploadImage() {
    }

    /**
     * The internal user id mapped to the external user id (integration mapping of external system
     * 1, data type bos_user); -1 when there is no mapping.
     */
    public static long getDataMapping(String externalUserId) {
        if (externalUserId == null || externalUserId.trim().isEmpty()) {
            return -1L;
        }
        try {
            Map<String, String> internal = SysIntegrationServiceHelper.getInternalData(1L, "bos_user",
                    externalUserId, null, null);
            if (internal == null || internal.get("id") == null) {
                return -1L;
            }
            return Long.parseLong(internal.get("id"));
        } catch (Exception e) {
            log.info("TaskUploadImage.getDataMapping: no mapping for " + externalUserId + ": " + e.getMessage());
            return -1L;
        }
    }
}
