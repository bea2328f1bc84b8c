/*
 * Static, process-wide logging gate. A message goes to Android's Log at its own severity, and then
 * to an optional listener, only when its level number is not below the configured threshold's
 * number. The threshold starts at DISABLE and is changed through setLevel. The verbose, debug,
 * info, warn and error helpers only fill in the level and an optional throwable before calling
 * log. Because every field is static, a setLevel call affects all callers in the process.
 */
package unnamed;

import android.util.Log;

import cn.com.telnotor.fwmob.logger.FWLogLevel;

public class Logger {

    /**
     * Threshold compared by getLevel() numbers on every log call; it is read without locking.
     */
    private static FWLogLevel level = FWLogLevel.DISABLE;
    private static LogListener listener = null;

    /**
     * 设置日志级别
     */
    public final static void setLevel(FWLogLevel _level) {
        level = _level;
    }

    public final static FWLogLevel getLevel() {
        return level;
    }

    public final static void log(FWLogLevel _level, String tag, String msg, Throwable tr) {
        // A message is dropped only when the threshold's number is strictly greater than its own,
        // so a message at exactly the threshold level passes. For example, with the threshold at
        // WARN, WARN passes, and any level with a smaller number than WARN is dropped.
        if (level.getLevel() > _level.getLevel()) {
            return;
        }
        tag = "FWMOB";
        switch (_level) {
            case VERBOSE:
                Log.v(tag, msg, tr);
                break;
            case DEBUG:
                Log.d(tag, msg, tr);
                break;
            case INFO:
                Log.i(tag, msg, tr);
                break;
            case WARN:
                Log.w(tag, msg, tr);
                break;
            case ERROR:
                Log.e(tag, msg, tr);
                break;
            // A message logged at DISABLE writes nothing to Log, but it still reaches the listener
            // below if it passed the check above.
            case DISABLE:
            default:
                break;
        }
        if (listener != null) {
            listener.onLog(Thread.currentThread().getId(), FWLogLevel.VERBOSE, tag, msg, tr);
        }
    }

    public final static void verbose(String tag, String msg) {
        log(FWLogLevel.VERBOSE, tag, msg, null);
    }

    public final static void verbose(String tag, String msg, Throwable tr) {
        log(FWLogLevel.VERBOSE, tag, msg, tr);
    }

    public final static void debug(String tag, String msg) {
        log(FWLogLevel.DEBUG, tag, msg, null);
    }

    public final static void debug(String tag, String msg, Throwable tr) {
        log(FWLogLevel.DEBUG, tag, msg, tr);
    }

    public final static void info(String tag, String msg) {
        log(FWLogLevel.INFO, tag, msg, null);
    }

    public final static void info(String tag, String msg, Throwable tr) {
        log(FWLogLevel.INFO, tag, msg, tr);
    }

    public final static void warn(String tag, String msg) {
        log(FWLogLevel.WARN, tag, msg, null);
    }

    public final static void warn(String tag, String msg, Throwable tr) {
        log(FWLogLevel.WARN, tag, msg, tr);
    }

    public final static void error(String tag, String msg) {
        log(FWLogLevel.ERROR, tag, msg, null);
    }

    public final static void error(String tag, String msg, Throwable tr) {
        log(FWLogLevel.ERROR, tag, msg, tr);
    }
}
