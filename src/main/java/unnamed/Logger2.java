/*
 * Routes log calls to a set of registered Tree sinks and builds each finished line. plant and
 * uproot keep a list under a lock and publish a fresh array snapshot of it. The static methods
 * delegate to FOREST_TREE, which loops over that snapshot and calls the same method on each Tree.
 * Each Tree then runs prepareLog, which consumes any per-thread tag, checks isLoggable, formats
 * the text and passes it to its own log(priority, tag, message, t). DefaultTree is the logcat sink
 * and derives a tag from the caller's stack when none was set.
 */
package unnamed;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Timber-style logger: the static calls fan out to every planted Tree (DefaultTree writes to
 * logcat, FileLoggingTree to rolling files). A message with arguments is formatted with
 * String.format; a Throwable is appended as its stack trace. forTag sets the tag of the next call
 * on this thread; without it the tag is the calling class's simple name.
 * b and d log at DEBUG, c at INFO, w at WARN, e at ERROR; trace is VERBOSE and fatal is ASSERT.
 */
public final class Logger2 {

    /**
     * The planted trees in order of planting; it is only read or changed while holding its own
     * monitor, which is the lock that plant, uproot and forest share.
     */
    private static final List<Tree> FOREST = new ArrayList<Tree>();
    /**
     * A copy of FOREST, replaced whole on every plant and uproot; being volatile, it lets logging
     * threads iterate without the lock, and a call already iterating keeps the old array even if
     * the forest changes meanwhile.
     */
    private static volatile Tree[] forestAsArray = new Tree[0];

    private Logger2() {
    }

    /**
     * Adds the tree at the end with no duplicate check, so a tree planted twice appears twice in
     * the array and receives each call twice.
     */
    public static void plant(Tree tree) {
        if (tree == null) {
            throw new NullPointerException("tree == null");
        }
        // FOREST_TREE fans out to the planted trees, so planting it would make every call loop
        // back into itself.
        if (tree == FOREST_TREE) {
            throw new IllegalArgumentException("Cannot plant Logger2 into itself.");
        }
        synchronized (FOREST) {
            FOREST.add(tree);
            forestAsArray = FOREST.toArray(new Tree[FOREST.size()]);
        }
    }

    /**
     * List.remove drops only the first equal entry, so a tree planted twice needs two uproot
     * calls.
     */
    public static void uproot(Tree tree) {
        synchronized (FOREST) {
            if (!FOREST.remove(tree)) {
                throw new IllegalArgumentException("Cannot uproot tree which is not planted: " + tree);
            }
            forestAsArray = FOREST.toArray(new Tree[FOREST.size()]);
        }
    }

    /**
     * Returns a copy, so later plant or uproot calls do not change the list the caller holds.
     */
    public static List<Tree> forest() {
        synchronized (FOREST) {
            return Collections.unmodifiableList(new ArrayList<Tree>(FOREST));
        }
    }

    /** Sets a one-time tag for the next call on this thread and returns the logger to call. */
    public static Tree forTag(String tag) {
        // The tag goes only to trees planted at this moment and only for the current thread; each
        // tree clears it the next time its getTag runs on this thread, so it applies to the next
        // logging call made on this thread.
        for (Tree tree : forestAsArray) {
            tree.explicitTag.set(tag);
        }
        return FOREST_TREE;
    }

    /**
     * Logs at DEBUG, the same as debug.
     */
    public static void log(String message, Object... args) {
        FOREST_TREE.log(message, args);
    }

    public static void log(Throwable t, String message, Object... args) {
        FOREST_TREE.log(t, message, args);
    }

    /**
     * Same as error with a Throwable.
     */
    public static void logError(Throwable t, String message, Object... args) {
        FOREST_TREE.error(t, message, args);
    }

    public static void trace(String message, Object... args) {
        FOREST_TREE.trace(message, args);
    }

    public static void trace(Throwable t, String message, Object... args) {
        FOREST_TREE.trace(t, message, args);
    }

    public static void debug(String message, Object... args) {
        FOREST_TREE.debug(message, args);
    }

    public static void debug(Throwable t, String message, Object... args) {
        FOREST_TREE.debug(t, message, args);
    }

    public static void info(String message, Object... args) {
        FOREST_TREE.info(message, args);
    }

    public static void info(Throwable t, String message, Object... args) {
        FOREST_TREE.info(t, message, args);
    }

    public static void warn(String message, Object... args) {
        FOREST_TREE.warn(message, args);
    }

    public static void warn(Throwable t, String message, Object... args) {
        FOREST_TREE.warn(t, message, args);
    }

    public static void error(String message, Object... args) {
        FOREST_TREE.error(message, args);
    }

    public static void error(Throwable t, String message, Object... args) {
        FOREST_TREE.error(t, message, args);
    }

    /**
     * Logs at ASSERT; DefaultTree sends ASSERT through Log.wtf rather than Log.println.
     */
    public static void fatal(Throwable t, String message, Object... args) {
        FOREST_TREE.fatal(t, message, args);
    }

    public static void b(String message, Object... args) {
        FOREST_TREE.b(message, args);
    }

    public static void b(Throwable t, String message, Object... args) {
        FOREST_TREE.b(t, message, args);
    }

    public static void c(String message, Object... args) {
        FOREST_TREE.c(message, args);
    }

    public static void c(Throwable t, String message, Object... args) {
        FOREST_TREE.c(t, message, args);
    }

    public static void d(String message, Object... args) {
        FOREST_TREE.d(message, args);
    }

    public static void d(Throwable t, String message, Object... args) {
        FOREST_TREE.d(t, message, args);
    }

    public static void e(String message, Object... args) {
        FOREST_TREE.e(message, args);
    }

    public static void e(Throwable t, String message, Object... args) {
        FOREST_TREE.e(t, message, args);
    }

    public static void w(String message, Object... args) {
        FOREST_TREE.w(message, args);
    }

    public static void w(Throwable t, String message, Object... args) {
        FOREST_TREE.w(t, message, args);
    }

    /** A place logs go to. Subclasses write one finished line in log(priority, tag, message, t). */
    public abstract static class Tree {
        /**
         * Thread-local, so a forTag call on one thread does not change the tag used by logging on
         * other threads.
         */
        final ThreadLocal<String> explicitTag = new ThreadLocal<String>();

        /** The tag set by forTag for this call, cleared once read. */
        protected String getTag() {
            String tag = explicitTag.get();
            if (tag != null) {
                // Removing the value makes the tag one-shot; prepareLog calls getTag before
                // isLoggable, so the tag is consumed even when the message is then filtered out.
                explicitTag.remove();
            }
            return tag;
        }

        /** Whether a message of this tag and priority is written at all. */
        protected boolean isLoggable(String tag, int priority) {
            // Lets everything through; a subclass can override it to drop messages by tag or
            // priority, and the check runs before any formatting work.
            return true;
        }

        public void log(String message, Object... args) {
            prepareLog(Log.DEBUG, null, message, args);
        }

        public void log(Throwable t, String message, Object... args) {
            prepareLog(Log.DEBUG, t, message, args);
        }

        public void trace(String message, Object... args) {
            prepareLog(Log.VERBOSE, null, message, args);
        }

        public void trace(Throwable t, String message, Object... args) {
            prepareLog(Log.VERBOSE, t, message, args);
        }

        public void debug(String message, Object... args) {
            prepareLog(Log.DEBUG, null, message, args);
        }

        public void debug(Throwable t, String message, Object... args) {
            prepareLog(Log.DEBUG, t, message, args);
        }

        public void info(String message, Object... args) {
            prepareLog(Log.INFO, null, message, args);
        }

        public void info(Throwable t, String message, Object... args) {
            prepareLog(Log.INFO, t, message, args);
        }

        public void warn(String message, Object... args) {
            prepareLog(Log.WARN, null, message, args);
        }

        public void warn(Throwable t, String message, Object... args) {
            prepareLog(Log.WARN, t, message, args);
        }

        public void error(String message, Object... args) {
            prepareLog(Log.ERROR, null, message, args);
        }

        public void error(Throwable t, String message, Object... args) {
            prepareLog(Log.ERROR, t, message, args);
        }

        public void fatal(Throwable t, String message, Object... args) {
            prepareLog(Log.ASSERT, t, message, args);
        }

        public void b(String message, Object... args) {
            prepareLog(Log.DEBUG, null, message, args);
        }

        public void b(Throwable t, String message, Object... args) {
            prepareLog(Log.DEBUG, t, message, args);
        }

        public void c(String message, Object... args) {
            prepareLog(Log.INFO, null, message, args);
        }

        public void c(Throwable t, String message, Object... args) {
            prepareLog(Log.INFO, t, message, args);
        }

        public void d(String message, Object... args) {
            prepareLog(Log.DEBUG, null, message, args);
        }

        public void d(Throwable t, String message, Object... args) {
            prepareLog(Log.DEBUG, t, message, args);
        }

        public void e(String message, Object... args) {
            prepareLog(Log.ERROR, null, message, args);
        }

        public void e(Throwable t, String message, Object... args) {
            prepareLog(Log.ERROR, t, message, args);
        }

        public void w(String message, Object... args) {
            prepareLog(Log.WARN, null, message, args);
        }

        public void w(Throwable t, String message, Object... args) {
            prepareLog(Log.WARN, t, message, args);
        }

        /**
         * Shared path of every level method on a real tree: read the tag, filter, build the text,
         * then hand off to the subclass's log.
         */
        private void prepareLog(int priority, Throwable t, String message, Object... args) {
            String tag = getTag();
            if (!isLoggable(tag, priority)) {
                return;
            }
            // An empty message is treated like a missing one, so "" with a Throwable logs just the
            // stack trace.
            if (message != null && message.length() == 0) {
                message = null;
            }
            if (message == null) {
                if (t == null) {
                    // With neither a message nor a Throwable there is nothing to write, so the
                    // call is dropped.
                    return;
                }
                message = stackTraceString(t);
            } else {
                // Formatting happens only when arguments are given, so a plain message containing
                // % is written as is; with arguments, a pattern error from String.format is thrown
                // out of the call, and the fan-out loop does not reach later trees.
                if (args != null && args.length > 0) {
                    message = String.format(message, args);
                }
                if (t != null) {
                    // For example, message "open failed" with an exception becomes "open failed",
                    // a line break, then the trace, which starts with the exception's toString.
                    message += "\n" + stackTraceString(t);
                }
            }
            // The Throwable is passed on as well, even though its trace is already part of
            // message.
            log(priority, tag, message, t);
        }

        /**
         * Captures as a string what printStackTrace would print, including any "Caused by"
         * sections.
         */
        private static String stackTraceString(Throwable t) {
            StringWriter sw = new StringWriter(256);
            PrintWriter pw = new PrintWriter(sw, false);
            t.printStackTrace(pw);
            pw.flush();
            return sw.toString();
        }

        /** Writes one message; tag is null when none was set with forTag. */
        protected abstract void log(int priority, String tag, String message, Throwable t);
    }

    /** Writes to logcat, tagged with the calling class when no tag was set. */
    public static class DefaultTree extends Tree {
        /**
         * Messages of this length or more go through the splitting loop in log.
         */
        private static final int MAX_LOG_LENGTH = 4000;
        /**
         * Tags longer than this are cut to this many characters by createStackElementTag.
         */
        private static final int MAX_TAG_LENGTH = 23;
        /**
         * Matches trailing numeric segments such as $1 or $1$2 that anonymous classes carry in
         * their names.
         */
        private static final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");

        @Override
        protected String getTag() {
            String tag = super.getTag();
            if (tag != null) {
                return tag;
            }
            // Takes a stack trace here and picks the first frame whose class name does not start
            // with the Logger2 class name; the nested trees and FOREST_TREE all start with it and
            // are skipped. unnamed.Logger does not start with unnamed.Logger2, so calls through
            // that wrapper are tagged Logger.
            for (StackTraceElement element : new Throwable().getStackTrace()) {
                String className = element.getClassName();
                if (!className.startsWith(Logger2.class.getName())) {
                    return createStackElementTag(element);
                }
            }
            // Reached only if every frame on the stack belongs to Logger2 or its nested classes.
            return "Logger2";
        }

        /**
         * Example: unnamed.Foo$1$2 loses $1$2 to the regex, then everything up to the last dot,
         * giving Foo; a named nested class keeps its suffix, so unnamed.Foo$Bar gives Foo$Bar.
         */
        protected String createStackElementTag(StackTraceElement element) {
            String tag = element.getClassName();
            Matcher m = ANONYMOUS_CLASS.matcher(tag);
            if (m.find()) {
                tag = m.replaceAll("");
            }
            tag = tag.substring(tag.lastIndexOf('.') + 1);
            // A 30-character name keeps only its first 23 characters.
            return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
        }

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // The test is strictly less than 4000, so a message of exactly 4000 characters takes
            // the splitting path.
            if (message.length() < MAX_LOG_LENGTH) {
                if (priority == Log.ASSERT) {
                    Log.wtf(tag, message);
                } else {
                    Log.println(priority, tag, message);
                }
                return;
            }
            // Long messages are split at line breaks into chunks logcat can hold.
            for (int i = 0, length = message.length(); i < length; i++) {
                // Each pass of the for loop handles one line, up to the next line break or the end
                // of the message.
                int newline = message.indexOf('\n', i);
                newline = newline != -1 ? newline : length;
                do {
                    // A line longer than MAX_LOG_LENGTH is written in pieces of at most 4000
                    // characters; 9000 characters with no line break give pieces 0–4000, 4000–8000
                    // and 8000–9000.
                    int end = Math.min(newline, i + MAX_LOG_LENGTH);
                    String part = message.substring(i, end);
                    if (priority == Log.ASSERT) {
                        Log.wtf(tag, part);
                    } else {
                        Log.println(priority, tag, part);
                    }
                    // Leaves i on the line break or at the end; the for loop's i++ then steps past
                    // it, so the break character itself is not printed, and an empty line between
                    // two breaks is printed as an empty piece.
                    i = end;
                } while (i < newline);
            }
        }
    }

    /** Hands each call to every planted tree. */
    private static final Tree FOREST_TREE = new Tree() {
        // Each fan-out method calls the same public method on every planted tree, so that tree's
        // own prepareLog does the tag lookup and formatting; prepareLog never runs on FOREST_TREE
        // itself.
        @Override
        public void log(String message, Object... args) {
            for (Tree tree : forestAsArray) {
                tree.log(message, args);
            }
        }

        @Override
        public void log(Throwable t, String message, Object... args) {
            for (Tree tree : forestAsArray) {
                tree.log(t, message, args);
            }
        }

        @Override
        public void trace(String message, Object... args) {
            for (Tree tree : forestAsArray) {
                tree.trace(message, args);
            }
        }

        @Override
        public void trace(Throwable t, String message, Object... args) {
            for (Tree tree : forestAsArray) {
                tree.trace(t, message, args);
            }
        }

        @Override
        public void debug(String message, Object... args) {
            for (Tree tree : forestAsArray) {
                tree.debug(message, args);
            }
        }

        @Override
        public void debug(Throwable t, String message, Object... args) {
            for (Tree tree : forestAsArray) {
                tree.debug(t, message, args);
            }
        }

        @Override
        public void info(String message, Object... args) {
            for (Tree tree : forestAsArray) {
                tree.info(message, args);
            }
        }

        @Override
        public void info(Throwable t, String message, Object... args) {
            for (Tree tree : forestAsArray) {
                tree.info(t, message, args);
            }
        }

        @Override
        public void warn(String message, Object... args) {
            for (Tree tree : forestAsArray) {
                tree.warn(message, args);
            }
        }

        @Override
        public void warn(Throwable t, String message, Object... args) {
            for (Tree tree : forestAsArray) {
                tree.warn(t, message, args);
            }
        }

        @Override
        public void error(String message, Object... args) {
            for (Tree tree : forestAsArray) {
                tree.error(message, args);
            }
        }

        @Override
        public void error(Throwable t, String message, Object... args) {
            for (Tree tree : forestAsArray) {
                tree.error(t, message, args);
            }
        }

        @Override
        public void fatal(Throwable t, String message, Object... args) {
            for (Tree tree : forestAsArray) {
                tree.fatal(t, message, args);
            }
        }

        // The short names forward to the long ones of this tree, so planted trees receive them as
        // debug, info, error or warn calls, not as b, c, d, e or w.
        @Override
        public void b(String message, Object... args) {
            debug(message, args);
        }

        @Override
        public void b(Throwable t, String message, Object... args) {
            debug(t, message, args);
        }

        @Override
        public void c(String message, Object... args) {
            info(message, args);
        }

        @Override
        public void c(Throwable t, String message, Object... args) {
            info(t, message, args);
        }

        @Override
        public void d(String message, Object... args) {
            debug(message, args);
        }

        @Override
        public void d(Throwable t, String message, Object... args) {
            debug(t, message, args);
        }

        @Override
        public void e(String message, Object... args) {
            error(message, args);
        }

        @Override
        public void e(Throwable t, String message, Object... args) {
            error(t, message, args);
        }

        @Override
        public void w(String message, Object... args) {
            warn(message, args);
        }

        @Override
        public void w(Throwable t, String message, Object... args) {
            warn(t, message, args);
        }

        // Every public logging method is overridden above, so none of those calls reaches this
        // method through prepareLog.
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            throw new AssertionError("Missing override for log method.");
        }
    };
}
