/*
 * Upload loop on Statistics' dedicated thread. While it is not stopped and the owner is running
 * with upload active, it flushes the buffer, uploads, and sleeps for the current interval. An
 * interrupt from stopUploadTask is swallowed, and the loop then rechecks its flags.
 */
package unnamed;

class UploadTask implements Runnable {

    final Statistics statistics;

    UploadTask(Statistics statistics) {
        this.statistics = statistics;
        stopped = false;
    }

    private volatile boolean stopped;

    public synchronized void stop() {
        stopped = true;
    }

    @Override
    public void run() {
        while (!stopped && statistics.running && statistics.uploadActive) {
            Logger.verbose(Statistics.TAG, "StatsUploadTask run");
            statistics.buffer.flush();
            statistics.uploader.upload();
            try {
                Thread.sleep(statistics.uploadInterval);
            } catch (Exception e) {
            }
        }
    }
}
