/*
 * Stand-in for the platform's log: writes to standard error.
 */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO " + name + " " + message);
    }

    /** The message with each {} replaced by the next argument. */
    public void info(String message, Object... args) {
        for (Object arg : args) {
            message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        info(message);
    }

    public void error(Throwable e) {
        System.err.println("ERROR " + name + " " + e);
    }
}
