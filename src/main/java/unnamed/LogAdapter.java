/*
 * Adapts the Apache Commons Logging interface onto Android's logcat. Each logging method checks
 * its matching level flag, then forwards the message, with the throwable if given, to the
 * android.util.Log call for that level under one fixed tag. As written, every level flag returns
 * false, so no call reaches logcat.
 */
package unnamed;

import org.apache.commons.logging.Log;

class LogAdapter implements Log {
    /**
     * Set once in the constructor and passed as the logcat tag on every write.
     */
    private String tag;

    public LogAdapter(String tag) {
        this.tag = tag;
    }

    @Override
    public void trace(Object message) {
        // Checking the flag first skips the string conversion whenever the level is off.
        if(!isTraceEnabled()) {
            return;
        }

        // Appending "" turns a null message into the text "null" and otherwise uses toString, so
        // Android always receives a String.
        android.util.Log.v(tag, message + "");
    }

    @Override
    public void trace(Object message, Throwable throwable) {
        if(!isTraceEnabled()) {
            return;
        }

        android.util.Log.v(tag, message + "", throwable);
    }

    @Override
    public void debug(Object message) {
        if(!isDebugEnabled()) {
            return;
        }

        android.util.Log.d(tag, message + "");
    }

    @Override
    public void debug(Object message, Throwable throwable) {
        if(!isDebugEnabled()) {
            return;
        }

        android.util.Log.d(tag, message + "", throwable);
    }

    @Override
    public void info(Object message) {
        if(!isInfoEnabled()) {
            return;
        }

        android.util.Log.i(tag, message + "");
    }

    @Override
    public void info(Object message, Throwable throwable) {
        if(!isInfoEnabled()) {
            return;
        }

        android.util.Log.i(tag, message + "", throwable);
    }

    @Override
    public void warn(Object message) {
        if(!isWarnEnabled()) {
            return;
        }

        android.util.Log.w(tag, message + "");
    }

    @Override
    public void warn(Object message, Throwable throwable) {
        if(!isWarnEnabled()) {
            return;
        }

        android.util.Log.w(tag, message + "", throwable);
    }

    @Override
    public void error(Object message) {
        if(!isErrorEnabled()) {
            return;
        }

        android.util.Log.e(tag, message + "");
    }

    @Override
    public void error(Object message, Throwable throwable) {
        if(!isErrorEnabled()) {
            return;
        }

        android.util.Log.e(tag, message + "", throwable);
    }

    @Override
    public void fatal(Object message) {
        if(!isFatalEnabled()) {
            return;
        }

        // Fatal maps to Log.wtf, logcat's most severe level, rather than to Log.e.
        android.util.Log.wtf(tag, message + "");
    }

    @Override
    public void fatal(Object message, Throwable throwable) {
        if(!isFatalEnabled()) {
            return;
        }

        android.util.Log.wtf(tag, message + "", throwable);
    }

    @Override
    public boolean isTraceEnabled() {
        // Each is*Enabled method returns a constant, so whether a level writes is fixed here, not
        // configurable at runtime.
        return false;
    }

    @Override
    public boolean isDebugEnabled() {
        return false;
    }

    @Override
    public boolean isInfoEnabled() {
        return false;
    }

    @Override
    public boolean isWarnEnabled() {
        return false;
    }

    @Override
    public boolean isErrorEnabled() {
        return false;
    }

    @Override
    public boolean isFatalEnabled() {
        return false;
    }
}
