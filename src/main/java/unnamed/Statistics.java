/*
 * Process-wide front for collecting status records. Static settings are kept in static fields and
 * copied into a single instance when init creates it: enabled, upload enabled, URL, interval and
 * credentials. Each static setter also forwards its value to that instance if it exists. Records
 * flow from saveStatus through the synchronized write into a StatsBuffer, which batches them into
 * StatsFiles. A separate thread running UploadTask periodically flushes the buffer and posts files
 * through StatsUploader. That thread runs only while both running and uploadActive are true, and
 * changing the URL or interval stops it and starts a new one.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

public class Statistics {

    static final String TAG = Statistics.class.getSimpleName();

    private static Statistics instance;
    private static boolean enabled = false;
    private static boolean uploadEnabled = false;
    private static String uploadUrl = "https://api.statslog.example/api/log/app";
    private static String devKey;
    private static String appId;
    /**
     * 1 × 5 × 60 × 1000 = 300,000 ms, which is five minutes.
     */
    private static long uploadIntervalMs = 1 * 5 * 60 * 1000L;
    private static String brandModel = "";

    public static synchronized void init(Context context) {

        if (context == null) {
            Logger.warn(TAG, "Please check parameters: context(" + context + ")");
            return;
        }

        // Each call builds a fresh instance and replays the stored static settings onto it, so
        // settings made before init still take effect.
        instance = new Statistics(context, "maa");
        // Each of these setters may start or restart the upload thread. Once they have run, a
        // thread is running only if both enabled and uploadEnabled are true.
        instance.setRunning(enabled);
        instance.setUploadActive(uploadEnabled);
        instance.setUploadInterval(uploadIntervalMs);
        instance.setUploadUrl(uploadUrl);
        instance.updateCredentials(devKey, appId);
    }

    public static void setEnabled(boolean enabled) {
        Statistics.enabled = enabled;
        if (instance != null) {
            instance.setRunning(enabled);
        }
    }

    public static void setUploadEnabled(boolean enabled) {
        Statistics.uploadEnabled = enabled;
        if (instance != null) {
            instance.setUploadActive(enabled);
        }
    }

    public static String getBrandModel() {
        // The value is built once and cached. It is rebuilt only while it is still empty, for
        // example after the build threw.
        if (TextUtils.isEmpty(brandModel)) {
            try {
                brandModel = Build.BRAND + "_" + Build.MODEL;
            } catch (Exception e) {
                Logger.debug(TAG, "Statistics getBrandModel", e);
            }
        }
        return brandModel;
    }


    public static void saveStatus(StatusRecord status) {
        if (instance != null && instance.running) {
            if (status == null) {
                Logger.warn(TAG, "saveStatus:: status is null");
                return;
            }
            // Records whose URL equals the upload URL, ignoring case, are dropped, which keeps
            // requests to the upload endpoint out of the statistics.
            if (status.url != null && status.url.equalsIgnoreCase(uploadUrl)) {
                Logger.warn(TAG, "url is upload url");
                return;
            }
            instance.write(status.toString());
        } else {
            Logger.warn(TAG, "statistics is null");
        }
    }

    public static void setCredentials(String devKey, String appId) {
        Statistics.devKey = devKey;
        Statistics.appId = appId;
        if (instance != null) {
            instance.updateCredentials(devKey, appId);
        }
    }

    StatsBuffer buffer;
    StatsUploader uploader;

    public Statistics(Context context, String dirName) {
        files = new StatsFiles(context, dirName);
        buffer = new StatsBuffer(files);
        uploader = new StatsUploader(files);
    }

    private UploadTask uploadTask;
    private StatsFiles files;

    private Thread uploadThread;
    /**
     * Starts true, so a directly constructed instance accepts writes; init overwrites it with the
     * stored enabled flag.
     */
    volatile boolean running = true;

    volatile boolean uploadActive;

    public void startUploadTask() {
        Logger.verbose(TAG, "startUploadTask: " + uploadInterval);
        if (running && uploadActive) {
            // Intervals under 30 seconds only produce a warning. They are not raised to a minimum.
            if (uploadInterval < 30 * 1000L) {
                Logger.warn(TAG, "Upload interval maybe is too short!!!");
            }
            // An existing thread is left alone, so a caller that needs new settings applied must
            // stop it first, as setUploadUrl and setUploadInterval do.
            if (uploadThread != null) {
                return;
            }
            uploadTask = new UploadTask(this);
            uploadThread = new Thread(uploadTask);
            uploadThread.start();
        }
    }

    public void stopUploadTask() {
        if (uploadThread != null) {
            // interrupt wakes the thread from its sleep, and stop() makes the loop exit at its
            // next check. An upload already under way is not cut short by stop().
            uploadThread.interrupt();
            uploadTask.stop();
            uploadThread = null;
            uploadTask = null;
        }
    }

    public void setRunning(boolean running) {
        this.running = running;
        if (this.running) {
            startUploadTask();
        } else {
            stopUploadTask();
        }
    }

    public void setUploadUrl(String url) {
        // Setting the same URL again does nothing. Any other URL, including the first one, while
        // the stored URL is still null, stops the upload thread and starts it again.
        if (uploader.getUploadUrl() != null && uploader.getUploadUrl().equals(url)) {
            return;
        }
        uploader.setUploadUrl(url);
        stopUploadTask();
        startUploadTask();
    }

    volatile long uploadInterval;

    public void setUploadInterval(long interval) {
        // The field starts at 0, so the first call with any nonzero interval stores it and
        // restarts the thread.
        if (uploadInterval == interval) {
            return;
        }
        uploadInterval = interval;
        stopUploadTask();
        startUploadTask();
    }

    public void setUploadActive(boolean active) {
        uploadActive = active;
        if (!active) {
            stopUploadTask();
        } else {
            startUploadTask();
        }
    }

    public void updateCredentials(String devKey, String appId) {
        this.uploader.setDevKey(devKey);
        this.uploader.setAppId(appId);
    }

    /**
     * Serialises writers on this instance before they reach the buffer's own lock, and drops
     * records entirely while not running.
     */
    public synchronized void write(String _stats) {
        if (!running) {
            return;
        }
        buffer.write(_stats);
    }
}
