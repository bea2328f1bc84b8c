package unnamed;

import static org.junit.Assert.*;

import android.app.Application;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Locale;

import cn.com.telnotor.fwmob.FWMobService;
import cn.com.telnotor.fwmob.client.FWMobHeaderCompressionType;
import stubs.EdgeNodeServer;

/**
 * Accelerated requests, behind the service check: AccessConfig is set as a successful check and
 * node lookup set it, and requests for the accelerated domain go through the edge-node stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AcceleratedRequestTest {
    private Application app;
    private HttpServer origin;
    private EdgeNodeServer node;
    private int originPort;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A connected WIFI network, which also gives the network type that appears in saved
        // records.
        TestSupport.network(app, ConnectivityManager.TYPE_WIFI, 0, "WIFI");
        origin = TestSupport.origin();
        originPort = origin.getAddress().getPort();
        // Port 0 gives the node a free port, read back through getPort for AccessConfig.
        node = new EdgeNodeServer(0);
        FWMobService.startService(app, "dev-key");
        // These are set after startService, so they replace whatever the service set while
        // starting.
        AccessConfig.accDomains.add("localhost");
        AccessConfig.setDomain("127.0.0.1");
        AccessConfig.cdnPort = node.getPort();
        // A ratio of 100 makes every draw a hit, so no localhost request reaches the origin
        // directly.
        AccessConfig.accRatio = 100;
    }

    @After
    public void tearDown() throws Exception {
        FWMobService.stopService();
        // The compression type and statistics flags are shared state, reset so the next test
        // starts from defaults.
        FWMobService.setHttpHeaderCompressionType(FWMobHeaderCompressionType.M);
        AccessConfig.statEnabled = false;
        Statistics.setEnabled(false);
        node.close();
        origin.stop(0);
    }

    /**
     * Sends a raw proxy-style request with an absolute URI; the X-Probe value holds a colon to
     * check that header coding keeps a colon inside a value.
     */
    private String get(String host, String path, String connection) throws Exception {
        return TestSupport.raw("GET http://" + host + ":" + originPort + path + " HTTP/1.1\r\nHost: " + host + ":"
                + originPort + "\r\nAccept-Language: zh-CN\r\nX-Probe: a:b\r\nConnection: " + connection + "\r\n\r\n");
    }

    @Test
    public void acceleratedRequestGoesThroughTheNodeWithEachHeaderCoding() throws Exception {
        // The URL the stat header is built from, so FWCI can be compared with buildStatHeader.
        String url = "http://localhost:" + originPort + "/echo";
        int connections = 0;
        // Each type is sent with Connection: close, so each request opens a fresh node connection
        // and the count rises by one per round.
        for (FWMobHeaderCompressionType type : FWMobHeaderCompressionType.values()) {
            FWMobService.setHttpHeaderCompressionType(type);
            String answer = get("localhost", "/echo", "close");
            assertEquals(++connections, node.connectionCount());
            assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
            String head = answer.substring(0, answer.indexOf("\r\n\r\n"));
            // The node codes its answer the way the request reached it.
            assertEquals(head, type != FWMobHeaderCompressionType.N, head.contains("\r\nFWO: " + type + "\r\n"));
            head = head.toLowerCase(Locale.ENGLISH);
            String body = answer.substring(answer.indexOf("\r\n\r\n") + 4);
            assertTrue(head, head.contains("fwsi: lzma"));
            // The answer's length header must equal the body actually received.
            assertTrue(head, head.contains("content-length: " + body.length()));
            // The node decoded the headers back to the client's, and FWCI carries the stat header.
            String echo = body.toLowerCase(Locale.ENGLISH);
            assertTrue(echo, echo.startsWith("get\n"));
            assertTrue(echo, echo.contains("accept-language: zh-cn\n"));
            assertTrue(echo, echo.contains("x-probe: a:b\n"));
            // The echoed headers come back lowercased, so case differences between client and node
            // do not matter.
            assertTrue(echo, echo.contains("fwci: " + AccessConfig.buildStatHeader(url).toLowerCase(Locale.ENGLISH)));
        }
    }

    @Test
    public void emptyBodyIsAnsweredWithItsHeaders() throws Exception {
        // A zero-length body still gets a full head ending in a blank line, through one node
        // connection.
        String answer = get("localhost", "/empty", "close");
        assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
        assertTrue(answer, answer.toLowerCase(Locale.ENGLISH).contains("\r\ncontent-length: 0\r\n"));
        assertTrue(answer, answer.endsWith("\r\n\r\n"));
        assertEquals(1, node.connectionCount());
    }

    @Test
    public void chunkedAnswerIsDecodedChunkByChunk() throws Exception {
        // The chunked answer must reach the client as the whole body, through one node connection.
        String body = TestSupport.viaProxy("http://localhost:" + originPort + "/chunked", null);
        assertEquals(TestSupport.chunkedBody(), body);
        assertEquals(1, node.connectionCount());
    }

    @Test
    public void keepAliveRequestsReuseAPooledNodeConnection() throws Exception {
        // Two keep-alive requests share one node connection, so the second uses the pooled one.
        assertTrue(get("localhost", "/page", "keep-alive").endsWith("hello"));
        assertTrue(get("localhost", "/page", "keep-alive").endsWith("hello"));
        assertEquals(1, node.connectionCount());
    }

    @Test
    public void otherHostsAndMissedDrawsGoStraightToTheOrigin() throws Exception {
        assertTrue(get("127.0.0.1", "/page", "close").endsWith("hello"));
        // With ratio 0 no draw hits, so even localhost goes to the origin and the node sees no
        // connection.
        AccessConfig.accRatio = 0;
        assertTrue(get("localhost", "/page", "close").endsWith("hello"));
        assertEquals(0, node.connectionCount());
    }

    @Test
    public void acceleratedRequestSavesAStatusRecord() throws Exception {
        // Statistics are enabled before init so the initializer turns them on.
        AccessConfig.statEnabled = true;
        StatisticsInitializer.init(app);
        assertTrue(get("localhost", "/page", "close").endsWith("hello"));
        File dir = new File(StatsUtils.getCacheDirectory(app, "maa"));
        // Flushed to a file after 5 s without new records.
        TestSupport.await(() -> TestSupport.lines(dir).toString().contains("localhost"));
        List<String> lines = TestSupport.lines(dir);
        // Exactly one record for one request, starting "0|" and holding "|WIFI|" from setUp and
        // "|Y|".
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("0|"));
        assertTrue(lines.get(0), lines.get(0).contains("|WIFI|"));
        assertTrue(lines.get(0), lines.get(0).contains("|Y|"));
    }
}
