/*
 * Runs the service's local proxy on a Robolectric device and checks start and stop, the JVM proxy
 * properties, the status reports, plain HTTP forwarding, the CONNECT tunnel, ProxyHttpClient and
 * the network-based pool choice. In setUp the device is put on WIFI and an origin server from
 * TestSupport is started. Each test starts the service itself, and tearDown stops both the service
 * and the origin. Status reports reach the callback through the main looper, so tests idle that
 * looper or use TestSupport.await before reading them.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.com.telnotor.fwmob.FWMobService;
import cn.com.telnotor.fwmob.client.NetType;

/** Start, plain HTTP, the CONNECT tunnel, stop, settings and ProxyHttpClient. */
@RunWith(RobolectricTestRunner.class)
public class FWMobServiceTest {
    private Application app;
    private HttpServer origin;
    private String base;
    /**
     * Each entry is one report, written as the HTTP status and the TCP status joined by '/', in
     * the order the callback receives them.
     */
    private final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());
    private final ServiceCallback callback = (http, tcp) -> statuses.add(http + "/" + tcp);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // WIFI makes getNetType report WIFI and selects the cached pool, as
        // networkSettingsChooseTheConnectionPool checks.
        TestSupport.network(app, ConnectivityManager.TYPE_WIFI, 0, "WIFI");
        origin = TestSupport.origin();
        base = "http://127.0.0.1:" + origin.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Some tests have already stopped the service, so stopService is called here a second time
        // on a stopped service.
        FWMobService.stopService();
        origin.stop(0);
    }

    @Test
    public void startBindsProxyReportsCheckAndStopUndoesIt() throws Exception {
        FWMobService.setServiceCallback(callback);
        // Setting the callback triggers a report of the current state at once; before any start,
        // both services read Stopped.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FWMobServiceStatusStopped/FWMobServiceStatusStopped", statuses.get(0));
        // Clearing the list keeps only the reports caused by this start.
        statuses.clear();
        FWMobService.startService(app, "dev-key");

        int port = FWMobService.getPort();
        assertTrue(port > 0);
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        assertEquals(String.valueOf(port), System.getProperty("http.proxyPort"));
        // http.nonProxyHosts is the knownHosts list joined by '|', so the JVM sends those hosts
        // directly instead of through the proxy.
        assertEquals(String.join("|", ServerAddresses.knownHosts), System.getProperty("http.nonProxyHosts"));
        assertEquals(NetType.WIFI, FWMobService.getNetType());

        // The licence check cannot pass here: the service reports Failed, plain proxying still works.
        // Init is reported at the start, then the outcome; each report reads the statuses as they
        // are when the main looper delivers it.
        String failed = "FWMobServiceStatusFailed/FWMobServiceStatusFailed";
        // Waits for at least the Init report and the outcome, with Failed as the latest one.
        TestSupport.await(() -> statuses.size() >= 2 && failed.equals(statuses.get(statuses.size() - 1)));
        // Because each report reads the statuses only when it is delivered, an Init report may
        // already show Failed; the loop therefore checks only that every entry is one of the two.
        for (String status : statuses) {
            assertTrue(status, status.equals("FWMobServiceStatusInit/FWMobServiceStatusInit") || status.equals(failed));
        }
        // The check failed, so the HTTP service is not running, yet the next line shows the proxy
        // still forwarding the request to the origin.
        assertFalse(FWMobService.isHttpServiceRunning());
        assertEquals("hello", TestSupport.viaProxy(base + "/", null));

        FWMobService.stopService();
        shadowOf(Looper.getMainLooper()).idle();
        // After stop, the latest report is Stopped on both sides, and the proxy properties are
        // removed rather than left pointing at a closed port.
        assertEquals("FWMobServiceStatusStopped/FWMobServiceStatusStopped", statuses.get(statuses.size() - 1));
        assertNull(System.getProperty("http.proxyHost"));
        assertNull(System.getProperty("http.proxyPort"));
        // The accept thread may take one last connection while the close reaches it.
        TestSupport.await(() -> {
            try (Socket late = new Socket("127.0.0.1", port)) {
                return false;
            } catch (ConnectException refused) {
                return true;
            }
        });
    }

    @Test
    public void nullContextOrKeyStartsNothing() {
        FWMobService.startService(null, "dev-key");
        FWMobService.startService(app, null);
        // A null context or a null key leaves instance unset, and no proxy property is written.
        assertNull(FWMobService.instance);
        assertNull(System.getProperty("http.proxyHost"));
    }

    @Test
    public void plainHttpGoesThroughTheProxy() throws Exception {
        FWMobService.startService(app, "dev-key");
        assertEquals("hello", TestSupport.viaProxy(base + "/page", null));
        // The origin's /echo returns the method on the first line, then the headers, then the
        // body, so the test checks both ends of the answer.
        String echo = TestSupport.viaProxy(base + "/echo", "name=fw&mob=1");
        assertTrue(echo, echo.startsWith("POST\n"));
        assertTrue(echo, echo.endsWith("name=fw&mob=1"));
        // The origin sends five pieces in a chunked body; the client must get them joined in
        // order.
        assertEquals(TestSupport.chunkedBody(), TestSupport.viaProxy(base + "/chunked", null));

        // The origin keeps the connection open after a HEAD; the proxy reads no body for it.
        String head = TestSupport.raw("HEAD /page HTTP/1.1\r\nHost: 127.0.0.1:" + origin.getAddress().getPort()
                + "\r\n\r\n");
        assertTrue(head, head.startsWith("HTTP/1.1 200"));
        assertTrue(head, head.endsWith("\r\n\r\n"));
        // A request body sent chunked reaches the origin whole.
        String chunkedPost = TestSupport.raw("POST " + base + "/echo HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                + "Transfer-Encoding: chunked\r\nConnection: close\r\n\r\n5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n");
        assertTrue(chunkedPost, chunkedPost.endsWith("hello world"));
    }

    @Test
    public void failedForwardClosesTheOriginConnectionOnEachAttempt() throws Exception {
        FWMobService.startService(app, "dev-key");
        List<Object> ends = Collections.synchronizedList(new ArrayList<Object>());
        try (ServerSocket bad = new ServerSocket(0)) {
            // A fake origin that takes two connections: it reads the request head, answers with a
            // status line whose code is not a number, and then records what its next read returns.
            Thread server = new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket s = bad.accept()) {
                        s.setSoTimeout(5000);
                        while (!StreamUtil.readLine(s.getInputStream()).isEmpty()) {
                            // the request's head
                        }
                        // StatusLine.parse throws FWMobException on "abc" as a status code, so the
                        // proxy cannot forward this answer.
                        s.getOutputStream().write("HTTP/1.1 abc Bad\r\n\r\n".getBytes());
                        // -1 means the proxy closed its side; any exception is added instead, and
                        // the final list then no longer matches.
                        ends.add(s.getInputStream().read());
                    } catch (Exception e) {
                        ends.add(e);
                    }
                }
            });
            server.start();
            String answer = TestSupport.raw("GET http://127.0.0.1:" + bad.getLocalPort() + "/ HTTP/1.1\r\nHost: 127.0.0.1:"
                    + bad.getLocalPort() + "\r\n\r\n");
            // The proxy sends the client nothing for an answer it cannot parse; raw returns an
            // empty string once the proxy closes the socket.
            assertEquals("", answer);
            server.join(15000);
        }
        // The first attempt and the retry each close their connection to the origin.
        assertEquals(Arrays.<Object>asList(-1, -1), ends);
    }

    @Test
    public void connectTunnelRelaysBothWaysAndEndsCleanly() throws Exception {
        List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler collects exceptions from every thread, including the proxy's relay
        // threads, and the finally block puts the old handler back.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try (ServerSocket echo = new ServerSocket(0)) {
            // The echo server takes two connections: on the first it echoes and then reads until
            // the client closes, and on the second it echoes and closes first.
            Thread server = new Thread(() -> {
                for (int i = 0; i < 2; i++) {
                    try (Socket s = echo.accept()) {
                        byte[] buf = new byte[64];
                        int n = s.getInputStream().read(buf);
                        s.getOutputStream().write(buf, 0, n);
                        if (i == 1) {
                            continue; // the server closes first
                        }
                        while (s.getInputStream().read() >= 0) {
                            // until the client closes
                        }
                    } catch (Exception e) {
                        uncaught.add(e);
                    }
                }
            });
            server.start();
            FWMobService.startService(app, "dev-key");
            String target = "127.0.0.1:" + echo.getLocalPort();
            // Round 0 half-closes from the client, and the -1 read shows the close went through
            // the tunnel and came back as the server's close. Round 1 has the server close first,
            // and the proxy must pass that end of stream back to the client.
            for (int i = 0; i < 2; i++) {
                try (Socket client = new Socket("127.0.0.1", FWMobService.getPort())) {
                    client.setSoTimeout(10000);
                    client.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes());
                    InputStream in = client.getInputStream();
                    // The proxy answers CONNECT with this status line and a blank line before it
                    // relays any tunnel bytes.
                    assertEquals("HTTP/1.1 200 Connection established", StreamUtil.readLine(in));
                    assertEquals("", StreamUtil.readLine(in));
                    client.getOutputStream().write("ping".getBytes());
                    byte[] buf = new byte[4];
                    assertEquals(4, in.read(buf));
                    assertEquals("ping", new String(buf));
                    if (i == 0) {
                        client.shutdownOutput();
                    }
                    assertEquals(-1, in.read());
                }
            }
            server.join(10000);
            // Gives the relay threads time to finish and report any uncaught exception before the
            // list is checked.
            Thread.sleep(200);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // Comparing with an empty list makes a failure print the collected exceptions.
        assertEquals(new ArrayList<Throwable>(), uncaught);
    }

    @Test
    public void proxyHttpClientGoesThroughTheGivenProxy() throws Exception {
        FWMobService.startService(app, "dev-key");
        ProxyHttpClient client = new ProxyHttpClient();
        // The proxy's host and port come from the running service, so the client only works while
        // the service is started.
        client.setProxyHost(new HttpHost(FWMobService.getHost(), FWMobService.getPort()));
        HttpResponse response = client.execute(new HttpGet(base + "/page"));
        assertEquals("hello", EntityUtils.toString(response.getEntity()));
        // The local proxy, and not the origin, closes each connection.
        assertEquals("close", response.getFirstHeader("Connection").getValue());
    }

    @Test
    public void networkSettingsChooseTheConnectionPool() throws Exception {
        FWMobService.startService(app, "dev-key");
        assertTrue(FWMobService.isNetworkAvailable(app));
        assertTrue(pool() instanceof CachedConnectionPool);
        // setMockNetType overrides the detected type: GPRS selects the fixed pool, while WIFI and
        // LTE select the cached one.
        FWMobService.setMockNetType(NetType.GPRS);
        assertTrue(pool() instanceof FixedConnectionPool);
        FWMobService.setMockNetType(NetType.LTE);
        assertTrue(pool() instanceof CachedConnectionPool);

        // With no active network, isNetworkAvailable is false even though the service is still
        // running.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(FWMobService.isNetworkAvailable(app));
    }

    private static Object pool() throws Exception {
        // Reads the private static field named pool by reflection, so renaming that field breaks
        // this helper.
        Field field = ConnectionPoolManager.class.getDeclaredField("pool");
        field.setAccessible(true);
        return field.get(null);
    }
}
