/*
 * Process-wide logger that mirrors messages to Android logcat and to a log file under the app's
 * external files directory, filtered by the "logging.level" value of the current configuration.
 * initialize() must run before logging; until it succeeds, getInstance() returns null and every
 * d() or e() call does nothing and returns 0. Each call rereads the level, so a configuration
 * change applies from the next message on. File records are written by a java.util.logging
 * FileHandler using the nested formatter.
 */
package fr.zalteno.locatme.internal;

import android.content.Context;
import android.util.Log;

import fr.zalteno.locatme.config.Config;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONException;

public class AppLog {
    /**
     * Levels are ordered; a message passes when its own level is at or above the configured one.
     */
    public static final int LOG_DEBUG = 0;
    public static final int LOG_INFO = 1;
    public static final int LOG_WARN = 2;
    public static final int LOG_ERROR = 3;
    private static AppLog sInstance;

    private Logger mLogger;
    private String fileName;



    /**
     * Later calls return at once once an instance exists; an IOException from the file handler
     * leaves sInstance null and is logged only to logcat.
     */
    public static void initialize(Context context) {
        try {
            if (null != sInstance) {
                return;
            }

            File applicationFile = context.getExternalFilesDir(null);
            String logPath = applicationFile + "/locatme.log";

            sInstance = new AppLog(logPath, "fr.zalteno.locatme: " + context.getPackageName());
        } catch (IOException e) {
            Log.e(Config.TAG, "Could not create AppLog", e);
        }
    }

    public static AppLog getInstance() {
        return sInstance;
    }

    private AppLog(String logPath, String loggerName) throws IOException {
        this.fileName = logPath;
        // 20 * 2^20 = 20,971,520 bytes per file, with a single file that is appended to rather
        // than overwritten.
        final int maxFileSizeBytes = 20*(1 << 20);
        FileHandler fileHandler = new FileHandler(logPath, maxFileSizeBytes , 1, true);

        Log.d(Config.TAG, "Logging in " + logPath);

        mLogger = Logger.getLogger(loggerName);
        mLogger.addHandler(fileHandler);
        mLogger.setLevel(Level.ALL);
        fileHandler.setFormatter(new AppLogFormatter());
    }

    public File getLogFile(){
        return new File(this.fileName);
    }

    /**
     * A missing, unknown or unreadable value gives LOG_ERROR, so by default only e() messages
     * pass.
     */
    private int logLevel() {
        try {
            String loggingLevel = (String)Configuration.getManager().getCurrentJSONData().getValueForKeyPath("logging.level");

            if ("debug".equals(loggingLevel)) {
                return LOG_DEBUG;
            }

            if ("info".equals(loggingLevel)) {
                return LOG_INFO;
            }

            if ("warn".equals(loggingLevel)) {
                return LOG_WARN;
            }
        } catch (JSONException nothing) {
            /* Nothing to do. */
        }

        return LOG_ERROR;
    }

    /**
     * Debug messages pass only when the level is "debug" (0 >= 0); with "info" (1) they are
     * dropped. They go to the file at Level.INFO, and logcat always gets Config.TAG rather than
     * the tag argument.
     */
    public static int d(String tag, String msg, Throwable tr) {
        AppLog appLog = getInstance();
        if (appLog != null && LOG_DEBUG >= appLog.logLevel()) {
            appLog.mLogger.log(Level.INFO, msg, tr);
            Log.d(Config.TAG, msg, tr);
        }

        return 0;
    }

    public static int d(String tag, String msg) {
        AppLog appLog = getInstance();
        if (appLog != null && LOG_DEBUG >= appLog.logLevel()) {
            appLog.mLogger.log(Level.INFO, msg);
            Log.d(Config.TAG, msg);
        }
        return 0;
    }

    public static int e(String tag, String msg) {
        AppLog appLog = getInstance();
        // LOG_ERROR is the highest value logLevel() returns, so errors pass whenever an instance
        // exists.
        if (appLog != null && LOG_ERROR >= appLog.logLevel()) {
            appLog.mLogger.log(Level.SEVERE, msg);
            Log.e(Config.TAG, msg);
        }
        return 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        AppLog appLog = getInstance();
        if (appLog != null && LOG_ERROR >= appLog.logLevel()) {
            appLog.mLogger.log(Level.SEVERE, msg, tr);
            Log.e(Config.TAG, msg, tr);
        }
        return 0;
    }

    private static class AppLogFormatter extends Formatter {
        private static DateFormat sDateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);

        @Override
        public String format(LogRecord record) {
            StringBuilder builder = new StringBuilder();

            // The timestamp is taken when the record is formatted, not from the record itself.
            builder.append(sDateFormat.format(new Date()));
            builder.append(' ');
            builder.append(record.getSourceMethodName());
            builder.append("\n\n");
            builder.append(record.getLevel().getName())
                    .append(": ");
            builder.append(this.formatMessage(record));
            builder.append("\n\n\n");

            // A thrown exception's stack trace is printed into a string and appended after the
            // message.
            if (null != record.getThrown()) {
                builder.append("Throwable occurred: ");
                Throwable t = record.getThrown();
                PrintWriter pw = null;
                try {
                    StringWriter sw = new StringWriter();
                    pw = new PrintWriter(sw);
                    t.printStackTrace(pw);
                    builder.append(sw.toString());
                } finally {
                    pw.close();
                }
            }

            return builder.toString();
        }
    }
}
