/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.devportal.common.util;

import java.io.File;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import stubhost.Effects;
import stubhost.Store;

/** Developer-portal helpers: the current developer, app numbers, operation logs. */
public final class AppUtils {
    private AppUtils() {
    }

    public static void addLog(String entity, String operation, String message) {
        Effects.record("log", "entity", entity, "operation", operation, "message", message);
    }

    /** The current developer (isv) of this data centre. */
    public static String getDeveloperInfo() {
        return ISVService.getISVInfo() == null ? null : ISVService.getISVInfo().getId();
    }

    /** The developer of an application: its bos_devportal_bizapp row's isv, else the current developer. */
    public static String getIsvByAppId(String appId) {
        DynamicObject app = Store.find("bos_devportal_bizapp", appId);
        Object isv = app == null ? null : app.get("isv");
        if (isv instanceof DynamicObject) {
            isv = ((DynamicObject) isv).getPkValue();
        }
        return isv == null || String.valueOf(isv).isEmpty() ? getDeveloperInfo() : String.valueOf(isv);
    }

    /** An extension app's number: the app's number with "_ext" unless it already ends so. */
    public static String autoExtendedNumber(String number) {
        return number == null || number.endsWith("_ext") ? number : number + "_ext";
    }

    /** A number no stored app has yet: the number itself, else the number with 1, 2, ... after the suffix. */
    public static String autoAppNumber(String bizCloudId, String number, String suffix) {
        String candidate = number;
        int i = 1;
        while (taken(candidate)) {
            String base = suffix != null && number.endsWith(suffix) ? number : number + (suffix == null ? "" : suffix);
            candidate = base + i++;
        }
        return candidate;
    }

    private static boolean taken(String number) {
        return !Store.select("bos_devportal_bizapp", "id", new QFilter[] {new QFilter("number", "=", number)}, null,
                Integer.MAX_VALUE).isEmpty();
    }

    /** Deletes a file or a folder with everything in it. */
    public static void deleteKd(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteKd(c);
            }
        }
        if (!file.delete()) {
            file.deleteOnExit();
        }
    }
}
