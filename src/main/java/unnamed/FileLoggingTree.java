/*
 * Logger2 tree that writes log messages to rolling, gzip-compressed files under the app's private
 * files directory through logback. The constructor sets up logback's root logger with that file
 * appender, then log forwards each message as "tag: message" at the matching logback level.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.StatusPrinter;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileLoggingTree extends Logger2.Tree {
    private Logger logger;

    public FileLoggingTree(Context context) {
        configureLogback(context.getFilesDir() + "/logs");

        logger = LoggerFactory.getLogger(FileLoggingTree.class);
    }

    private void configureLogback(String path) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset drops any configuration logback loaded before, so only the appender set up here
        // stays on the root.
        context.reset();

        RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
        rollingFileAppender.setContext(context);
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setFile(path + "/latest.log");

        SizeAndTimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new SizeAndTimeBasedRollingPolicy<>();
        // %d{yyyy-MM-dd} rolls daily, %i numbers the files within a day when one passes 2 MB, and
        // the .gz suffix makes rolled files compressed.
        rollingPolicy.setFileNamePattern(path + "/%d{yyyy-MM-dd}.%i.gz");
        // At most 5 periods of history and 10 MB in total are kept; older archives are removed.
        rollingPolicy.setTotalSizeCap(FileSize.valueOf("10mb"));
        rollingPolicy.setMaxHistory(5);
        rollingPolicy.setMaxFileSize(FileSize.valueOf("2mb"));
        rollingPolicy.setContext(context);
        // The policy needs its parent appender before it starts, and both policy and encoder are
        // started before the appender starts.
        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.start();

        PatternLayoutEncoder patternLayoutEncoder = new PatternLayoutEncoder();
        patternLayoutEncoder.setContext(context);
        patternLayoutEncoder.setCharset(Charset.forName("UTF-8"));
        patternLayoutEncoder.setPattern("%date %level [%thread] %msg%n");
        patternLayoutEncoder.start();

        rollingFileAppender.setRollingPolicy(rollingPolicy);
        rollingFileAppender.setEncoder(patternLayoutEncoder);
        rollingFileAppender.start();

        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
        // DEBUG on the root lets debug and higher levels reach the file.
        root.setLevel(Level.DEBUG);
        root.addAppender(rollingFileAppender);

        StatusPrinter.print(context);
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // VERBOSE is dropped here; ASSERT and any other priority fall through the switch and are
        // dropped too, and the Throwable is never written.
        if (priority == Log.VERBOSE) {
            return;
        }

        String msg = tag + ": " + message;
        switch (priority) {
            case Log.DEBUG:
                logger.debug(msg);
                break;
            case Log.INFO:
                logger.info(msg);
                break;
            case Log.WARN:
                logger.warn(msg);
                break;
            case Log.ERROR:
                logger.error(msg);
                break;
        }
    }
}
