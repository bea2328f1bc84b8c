/*
 * Passes status changes from any thread to the app on the main thread. A message with what 1 makes
 * the handler read the registered callback and the current service, and report its HTTP and TCP
 * statuses.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.telnotor.fwmob.FWMobService;

import java.lang.ref.WeakReference;

/**
 * Delivers the service statuses to the app's ServiceCallback on the main looper.
 */
public class StatusHandler extends Handler {

    public StatusHandler() {
        // Bound to the main looper, so callbacks run on the main thread whichever thread sent the
        // message.
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        // Only what 1 triggers a report; other messages are dropped.
        if (msg.what != 1) {
            return;
        }
        // The callback is held weakly; once the app drops it, or none was set, nothing is
        // reported.
        WeakReference<ServiceCallback> ref = FWMobService.getCallbackRef();
        ServiceCallback callback = ref == null ? null : ref.get();
        if (callback == null) {
            return;
        }
        // Without a live service both statuses go out as Stopped.
        FWMobService service = FWMobService.instance;
        if (service != null) {
            callback.onStatusChanged(FWMobService.getHttpStatus(service), FWMobService.getTcpStatus(service));
        } else {
            callback.onStatusChanged(ServiceStatus.FWMobServiceStatusStopped, ServiceStatus.FWMobServiceStatusStopped);
        }
    }
}
