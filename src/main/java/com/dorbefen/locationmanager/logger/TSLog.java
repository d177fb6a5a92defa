/*
 * Sets up one shared logback logger that writes to the console and to a daily rolling file, and
 * gives string helpers that format but do not log. The static block wires an encoder, a rolling
 * policy and a file appender together once, at class load. setLogLevel and setMaxHistory change
 * that shared logger and appender at run time, so every caller of TSLog sees the change.
 */
package com.dorbefen.locationmanager.logger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import org.slf4j.LoggerFactory;

/** The library's logger: the console, and a daily log file under java.io.tmpdir (the app's cache dir on Android). */
public class TSLog {
    public static final Logger logger = (Logger) LoggerFactory.getLogger(TSLog.class);

    /** Log levels 0 to 5: off, error, warn, info, debug, verbose. */
    private static final Level[] LEVELS = {Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};

    private static final String BAR = "+--------------------------------------------------------------------------";

    /**
     * Kept as static fields so setMaxHistory can stop, change and restart the same appender and
     * policy that the static block attached.
     */
    private static final RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
    private static final TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();

    static {
        LoggerContext context = logger.getLoggerContext();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%d{HH:mm:ss.SSS} %-5level %msg%n");
        encoder.start();
        fileAppender.setName("FILE");
        fileAppender.setContext(context);
        fileAppender.setEncoder(encoder);
        rollingPolicy.setContext(context);
        // The policy needs its parent appender before it starts. The policy is started before the
        // appender, which takes its active file name from the started policy.
        rollingPolicy.setParent(fileAppender);
        rollingPolicy.setFileNamePattern(System.getProperty("java.io.tmpdir") + "/tslocationmanager-%d{yyyy-MM-dd}.log");
        fileAppender.setRollingPolicy(rollingPolicy);
        rollingPolicy.start();
        fileAppender.start();
        logger.addAppender(fileAppender);
    }

    /**
     * Only builds the prefixed text; the caller still has to pass it to the logger.
     */
    public static String warn(String message) {
        return "WARNING: " + message;
    }

    public static String error(String message) {
        return "ERROR: " + message;
    }

    /**
     * For example, header("Settings") gives a blank line, the bar, "| Settings" and the bar again,
     * each ending in a newline.
     */
    public static String header(String title) {
        return "\n" + BAR + "\n| " + title + "\n" + BAR + "\n";
    }

    public static String boxRow(String text) {
        return "| " + text + "\n";
    }

    /**
     * The level must be 0 to 5, or the array lookup throws; for example, 2 picks LEVELS[2], which
     * is WARN.
     */
    public static void setLogLevel(int level) {
        logger.setLevel(LEVELS[level]);
    }

    /** Keeps the given number of days of log files. */
    public static void setMaxHistory(int days) {
        // The appender is stopped before the policy is restarted, so start() picks up the new
        // history limit. Restarting the appender then resumes file logging.
        fileAppender.stop();
        rollingPolicy.setMaxHistory(days);
        rollingPolicy.start();
        fileAppender.start();
    }
}
