/*
 * Passes the local proxy to the app's WebView without a system broadcast. By reflection it reads
 * the application's loaded-package receiver table and calls onReceive directly on each
 * proxy-change receiver there. bind sends the proxy, and unbind sends the same intent with no
 * proxy. Any failure along the way is logged and leaves nothing delivered.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Proxy;
import android.net.ProxyInfo;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Hands the local proxy to the app's WebView: the WebView registers the platform's proxy-change
 * receiver in the application, and each such receiver of the application's loaded package is given
 * a proxy-change intent.
 */
public class SystemProxy {
    private static final String TAG = SystemProxy.class.getSimpleName();

    public static void bind(Context context, String host, int port) {
        deliver(context, ProxyInfo.buildDirectProxy(host, port));
    }

    public static void unbind(Context context, String host, int port) {
        // The host and port are not used; the intent goes out without proxy info.
        deliver(context, null);
    }

    private static void deliver(Context context, ProxyInfo proxy) {
        try {
            Context app = context.getApplicationContext();
            // mLoadedApk is a hidden platform field; if it is absent, the exception is caught
            // below and nothing is delivered.
            Field apkField = Class.forName("android.app.Application").getDeclaredField("mLoadedApk");
            apkField.setAccessible(true);
            Object loadedApk = apkField.get(app);
            if (loadedApk == null) {
                return;
            }
            // The receivers map is read as a map of maps whose keys are the registered receivers.
            Field receiversField = loadedApk.getClass().getDeclaredField("mReceivers");
            receiversField.setAccessible(true);
            Map<?, ?> receivers = (Map<?, ?>) receiversField.get(loadedApk);
            if (receivers == null) {
                return;
            }
            // Sent only to the matched receivers in-process, on the calling thread, not through
            // the system.
            Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);
            if (proxy != null) {
                intent.putExtra(Proxy.EXTRA_PROXY_INFO, proxy);
            }
            for (Object contextReceivers : receivers.values()) {
                for (Object receiver : ((Map<?, ?>) contextReceivers).keySet()) {
                    // Receivers are matched by a class name containing "ProxyChangeListener"; any
                    // other receiver is left alone.
                    if (receiver.getClass().getName().contains("ProxyChangeListener")) {
                        ((BroadcastReceiver) receiver).onReceive(app, intent);
                    }
                }
            }
        } catch (Exception e) {
            // Reflection or casting errors end the delivery quietly, logged at debug level.
            Logger.debug(TAG, "deliver proxy error", e);
        }
    }
}
