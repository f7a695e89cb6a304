package unnamed;

import android.util.Log;

/**
 * Static logging in the linphone style: each call takes any number of objects, joins them into
 * one line and hands it to Logger2 (so it reaches the planted trees, the log file among them).
 * A Throwable among the objects adds its stack trace to the line.
 */
public final class Logger {
    private Logger() {
    }

    private static String toMessage(Object... objects) {
        StringBuilder builder = new StringBuilder();
        Throwable throwable = null;
        if (objects != null) {
            for (Object o : objects) {
                if (o instanceof Throwable) {
                    throwable = (Throwable) o;
                } else {
                    builder.append(o);
                }
            }
        }
        if (throwable != null) {
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append(Log.getStackTraceString(throwable));
        }
        return builder.toString();
    }

    public static void debug(Object... objects) {
        Logger2.debug(toMessage(objects));
    }

    public static void info(Object... objects) {
        Logger2.info(toMessage(objects));
    }

    public static void warn(Object... objects) {
        Logger2.warn(toMessage(objects));
    }

    public static void error(Object... objects) {
        Logger2.error(toMessage(objects));
    }

    public static void log(Object... objects) {
        Logger2.log(toMessage(objects));
    }
}
