/* Stand-in for the host platform: finds the control class a project line expects from getControl. */
package stubhost.views;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host builds each control from form metadata, which this stand-in does not have. When no type
 * is declared for a key, the calling project line is read (its source is next to the runner, under
 * 0xx/src/main/java, or in the directories of the system property stubhost.sources) and the class
 * it casts the control to, or declares its variable as, is taken.
 */
final class CallerTypes {
    private static final Map<String, List<String>> LINES = new ConcurrentHashMap<>();
    private static final Pattern CAST = Pattern.compile(
        "\\(\\s*([A-Z]\\w*(?:\\.[A-Z]\\w*)*)\\s*\\)\\s*\\(?\\s*(?:this\\s*\\.\\s*)?(?:[\\w$]+\\s*\\.\\s*)*(?:getView\\(\\)\\s*\\.\\s*)?getControl\\s*\\(");
    private static final Pattern DECL = Pattern.compile(
        "(?:^|[;{(\\s])([A-Z]\\w*(?:\\.[A-Z]\\w*)*)(?:<[^>]*>)?\\s+\\w+\\s*=\\s*(?:this\\s*\\.\\s*)?(?:[\\w$]+\\s*(?:\\(\\))?\\s*\\.\\s*)*getControl\\s*\\(");

    private CallerTypes() {
    }

    /** The fully qualified class the calling project code expects, or null. */
    static String expected() {
        for (StackTraceElement f : Thread.currentThread().getStackTrace()) {
            String c = f.getClassName();
            if (c.startsWith("kd.ssc.") && f.getLineNumber() > 0) {
                return fromLine(c, f.getLineNumber());
            }
            if (!(c.startsWith("kd.bos.") || c.startsWith("stubhost.") || c.startsWith("java.")
                || c.startsWith("jdk.") || c.startsWith("sun."))) {
                return null;
            }
        }
        return null;
    }

    private static String fromLine(String className, int line) {
        String top = className.indexOf('$') > 0 ? className.substring(0, className.indexOf('$')) : className;
        List<String> lines = source(top);
        if (lines == null || line > lines.size()) {
            return null;
        }
        String text = lines.get(line - 1);
        String prev = line >= 2 ? lines.get(line - 2) : "";
        String name = match(text);
        if (name == null) {
            name = match(prev.trim() + " " + text.trim());
        }
        return name == null ? null : resolve(name, lines, top);
    }

    private static String match(String text) {
        Matcher m = CAST.matcher(text);
        if (m.find()) {
            return m.group(1);
        }
        m = DECL.matcher(text);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    private static String resolve(String name, List<String> lines, String top) {
        if (name.indexOf('.') > 0 && Character.isLowerCase(name.charAt(0))) {
            return name;
        }
        String simple = name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : name;
        for (String l : lines) {
            String t = l.trim();
            if (t.startsWith("import ") && t.endsWith("." + simple + ";")) {
                String imp = t.substring(7, t.length() - 1).trim();
                return name.indexOf('.') > 0 ? imp + "$" + name.substring(name.indexOf('.') + 1).replace('.', '$') : imp;
            }
        }
        String pkg = top.substring(0, top.lastIndexOf('.'));
        try {
            Class.forName(pkg + "." + simple);
            return pkg + "." + name;
        } catch (ClassNotFoundException e) {
            return name;
        }
    }

    private static List<String> roots() {
        List<String> roots = new ArrayList<>();
        String prop = System.getProperty("stubhost.sources");
        if (prop != null) {
            for (String p : prop.split(File.pathSeparator)) {
                if (!p.isEmpty()) {
                    roots.add(p);
                }
            }
        }
        for (String base : new String[] {System.getProperty("user.dir")}) {
            File[] dirs = base == null ? null : new File(base).listFiles();
            if (dirs != null) {
                for (File d : dirs) {
                    File src = new File(d, "src/main/java");
                    if (d.getName().matches("0\\d\\d_.*") && src.isDirectory()) {
                        roots.add(src.getPath());
                    }
                }
            }
        }
        return roots;
    }

    private static List<String> source(String className) {
        return LINES.computeIfAbsent(className, c -> {
            String rel = c.replace('.', '/') + ".java";
            for (String root : roots()) {
                File f = new File(root, rel);
                if (f.isFile()) {
                    try {
                        return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
                    } catch (IOException e) {
                        return new ArrayList<>();
                    }
                }
            }
            return new ArrayList<>();
        });
    }
}
