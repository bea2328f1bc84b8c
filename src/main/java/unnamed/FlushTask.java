/*
 * Timer job that flushes its StatsBuffer only after more than 5 seconds without a write or a
 * flush.
 */
package unnamed;

import java.util.TimerTask;

class FlushTask extends TimerTask {

    final StatsBuffer owner;

    FlushTask(StatsBuffer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (System.currentTimeMillis() - owner.lastWriteTime > 5 * 1000) {
            owner.flush();
        }
    }
}
