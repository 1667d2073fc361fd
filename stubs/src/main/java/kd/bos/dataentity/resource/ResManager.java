/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/** Texts are handed back as written; the language is zh_CN. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        if (text.contains("{0}")) {
            return MessageFormat.format(text, args);
        }
        if (text.indexOf('%') >= 0) {
            // the values for the text's %s
            try {
                return String.format(text, args);
            } catch (java.util.IllegalFormatException e) {
                return text;
            }
        }
        return text;
    }

    public static String getLanguage() {
        return "zh_CN";
    }
}
