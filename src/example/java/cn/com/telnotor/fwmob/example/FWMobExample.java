/*
 * Runs FWMob end to end with Robolectric as the Android host. It fakes a connected WIFI network,
 * starts a local origin server, starts the service with a status callback, then sends a GET and a
 * form POST through the proxy from getHttpProxy and prints both answers. It then polls until the
 * service check leaves the Init status or about 10 s pass, and stops the service before the
 * origin. The main looper is idled after start, after the wait and after stop, so work posted to
 * it during those calls runs on the test thread.
 */
package cn.com.telnotor.fwmob.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import cn.com.telnotor.fwmob.FWMobService;
import unnamed.ServiceCallback;
import unnamed.ServiceStatus;

/**
 * The app's part, with Robolectric as the Android host: start FWMob, fetch a page and post a form
 * through its local proxy, and stop it. Run with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class FWMobExample {

    /**
     * Registered before startService so it can hear of each status change; it only prints the two
     * statuses.
     */
    private final ServiceCallback callback = new ServiceCallback() {
        @Override
        public void onStatusChanged(ServiceStatus httpStatus, ServiceStatus tcpStatus) {
            System.out.println("status: http=" + httpStatus + ", tcp=" + tcpStatus);
        }
    };

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The host device is on WIFI.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Sets the type name on the instance directly, so the network reports "WIFI" as its type
        // name.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // Makes it the active network, so a check such as NetworkUtils.isAvailable sees an
        // available, connected network.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);

        // Port 0 binds a free port, which is read back for the URL below; backlog 0 leaves the
        // system default.
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            // A POST gets its own body back after "form received: "; any other method gets the
            // fixed page.
            byte[] body = exchange.getRequestMethod().equals("POST")
                    ? ("form received: " + new String(read(exchange.getRequestBody()), "UTF-8")).getBytes("UTF-8")
                    : "<html><body>Hello from the origin</body></html>".getBytes("UTF-8");
            // The exact length is sent, so the client reads the body to its end and stops there.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        String site = "http://127.0.0.1:" + origin.getAddress().getPort();

        FWMobService.setServiceCallback(callback);
        FWMobService.startService(context, "example-dev-key");
        // Runs whatever startService posted to the main looper before the proxy is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("local proxy: " + FWMobService.getHttpProxy());

        // openConnection with the service's Proxy sends the request to the local proxy instead of
        // straight to the origin.
        HttpURLConnection page = (HttpURLConnection) new URL(site + "/index.html").openConnection(FWMobService.getHttpProxy());
        System.out.println("GET  " + page.getResponseCode() + ": " + new String(read(page.getInputStream()), "UTF-8"));

        HttpURLConnection form = (HttpURLConnection) new URL(site + "/form").openConnection(FWMobService.getHttpProxy());
        // setDoOutput turns the request into a POST; getResponseCode below sends the written form
        // before reading the answer.
        form.setDoOutput(true);
        form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        form.getOutputStream().write("name=fwmob&lang=java".getBytes("UTF-8"));
        System.out.println("POST " + form.getResponseCode() + ": " + new String(read(form.getInputStream()), "UTF-8"));

        // Wait for the service check to answer; without a valid dev key it is refused.
        for (int i = 0; i < 100 && !FWMobService.isHttpServiceRunning()
                && FWMobService.getHttpStatus(FWMobService.instance) == ServiceStatus.FWMobServiceStatusInit; i++) {
            // At most 100 rounds of 100 ms, about 10 s in all.
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();

        FWMobService.stopService();
        shadowOf(Looper.getMainLooper()).idle();
        origin.stop(0);
    }

    /**
     * Reads until read returns no more bytes and hands back everything read, so it suits bodies of
     * any length, including empty ones.
     */
    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
