/*
 * Receives each log call that passes Logger's level check, along with the calling thread's id.
 */
package unnamed;

import cn.com.telnotor.fwmob.logger.FWLogLevel;

public interface LogListener {
    public void onLog(long threadId, FWLogLevel level, String tag, String msg, Throwable tr);
}
