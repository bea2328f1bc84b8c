/*
 * Collects record lines in memory and hands them to StatsFiles as newline-joined batches. A write
 * that finds 20 lines pending sends those lines plus its own, 21 in all, at once. A daemon timer
 * checks every 5 s and flushes whatever is pending once 5 s have passed without a write or a
 * flush. Both paths swap in a fresh list under the instance lock before writing, so a line is
 * never sent twice.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class StatsBuffer {
    private static final String TAG = StatsBuffer.class.getSimpleName();

    private StatsFiles files;

    private int maxBatch = 20;

    private Timer timer;

    private List<String> pending = new Vector<String>();

    private TimerTask flushTask = new FlushTask(this);

    public StatsBuffer(StatsFiles files) {
        this.files = files;
        // A daemon timer does not keep the process alive. Its first check runs after 5 s, and
        // later checks follow every 5 s.
        timer = new Timer("StatisticsDataDeamon", true);
        timer.schedule(flushTask, 5000, 5000);
    }

    long lastWriteTime;

    public synchronized void write(String _stat) {
        // FlushTask compares this timestamp with the clock, so a steady stream of writes holds off
        // timed flushes until the batch fills.
        lastWriteTime = System.currentTimeMillis();
        Logger.verbose(TAG, "writeStats:" + _stat);
        if (pending.size() < maxBatch) {
            pending.add(_stat);
        } else {
            List<String> old = new ArrayList<String>(pending);
            pending = new Vector<String>();
            old.add(_stat);
            files.writeContent(join(old));
        }
    }

    public synchronized void flush() {
        // Resetting the timestamp here also means an idle buffer is not flushed again until
        // another full 5 s have passed.
        lastWriteTime = System.currentTimeMillis();
        if (pending.size() == 0) {
            return;
        }
        List<String> old = new ArrayList<String>(pending);
        pending = new Vector<String>();
        files.writeContent(join(old));
    }

    private static String join(List<String> old) {
        StringBuilder builder = new StringBuilder();
        for (String s : old) {
            builder.append(s + "\n");
        }
        return builder.toString();
    }
}
