/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.logging;

import java.io.PrintStream;

/** A logger writing to stderr; "{}" placeholders are filled from the arguments, a trailing Throwable is printed. */
public class Log {
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Each level check gives true whatever level is configured, so guarded code always runs; a
     * real logger answers from its configured level.
     */
    public boolean isDebugEnabled() {
        return true;
    }

    public boolean isInfoEnabled() {
        return true;
    }

    public boolean isWarnEnabled() {
        return true;
    }

    public boolean isErrorEnabled() {
        return true;
    }

    public void debug(String msg) {
        write("DEBUG", msg, null);
    }

    public void debug(String format, Object... args) {
        write("DEBUG", format, args);
    }

    public void info(String msg) {
        write("INFO", msg, null);
    }

    public void info(String msg, Throwable t) {
        write("INFO", msg, new Object[] {t});
    }

    public void info(String format, Object... args) {
        write("INFO", format, args);
    }

    public void warn(String msg) {
        write("WARN", msg, null);
    }

    public void warn(String msg, Throwable t) {
        write("WARN", msg, new Object[] {t});
    }

    public void warn(String format, Object... args) {
        write("WARN", format, args);
    }

    public void warn(Throwable t) {
        write("WARN", String.valueOf(t), new Object[] {t});
    }

    public void error(String msg) {
        write("ERROR", msg, null);
    }

    public void error(String msg, Throwable t) {
        write("ERROR", msg, new Object[] {t});
    }

    public void error(String format, Object... args) {
        write("ERROR", format, args);
    }

    public void error(Throwable t) {
        write("ERROR", String.valueOf(t), new Object[] {t});
    }

    private void write(String level, String format, Object[] args) {
        StringBuilder sb = new StringBuilder();
        Throwable thrown = null;
        int used = 0;
        String text = String.valueOf(format);
        int from = 0;
        while (true) {
            int at = text.indexOf("{}", from);
            if (at < 0 || args == null || used >= args.length) {
                sb.append(text, from, text.length());
                break;
            }
            sb.append(text, from, at).append(args[used++]);
            from = at + 2;
        }
        if (args != null) {
            for (int i = used; i < args.length; i++) {
                if (args[i] instanceof Throwable && i == args.length - 1) {
                    thrown = (Throwable) args[i];
                } else {
                    sb.append(' ').append(args[i]);
                }
            }
        }
        // Output goes to stderr, locked so a message and its stack trace stay together, not to the
        // platform's configured log output.
        PrintStream err = System.err;
        synchronized (err) {
            err.println("[" + level + "] " + name + " - " + sb);
            if (thrown != null) {
                thrown.printStackTrace(err);
            }
        }
    }
}
