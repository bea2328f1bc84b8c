/*
 * Checks how the HTTP and TCP node domains are resolved through local HTTP DNS servers, both
 * directly with queryEdgeNodes and through a full AuthThread refresh. Two servers start once for
 * the whole class: zone knows both test names, and empty knows none. Before each test, setUp
 * points every server entry at zone and sets AccessConfig as a passed check leaves it. The tests
 * then read the stored nodes back through getDomain and getCdnDomain.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stubs.HttpDnsServer;

/**
 * Edge-node lookup, behind the service check: a test sets what a successful check sets
 * (lastAuthTime and the node domains) and runs what follows, with every HTTP DNS server pointed at
 * a local stand-in.
 */
public class EdgeNodeLookupTest {
    private static HttpDnsServer zone;
    private static HttpDnsServer empty;

    @BeforeClass
    public static void startServers() throws Exception {
        Map<String, String> names = new HashMap<String, String>();
        names.put("http.node.test", "127.0.0.2;127.0.0.9");
        names.put("tcp.node.test", "127.0.0.3");
        zone = new HttpDnsServer(0, names);
        empty = new HttpDnsServer(0, Collections.<String, String>emptyMap());
    }

    @AfterClass
    public static void stopServers() throws Exception {
        zone.close();
        empty.close();
    }

    @Before
    public void setUp() {
        // Every entry points at zone, so any server index reaches it; the last test overrides some
        // of the entries.
        Arrays.fill(ServerAddresses.serverIps, "127.0.0.1:" + zone.getPort());
        AccessConfig.resetDomains();
        AccessConfig.lastAuthTime = System.currentTimeMillis();
        AccessConfig.httpDomain = "http.node.test";
        AccessConfig.tcpDomain = "tcp.node.test";
    }

    private static void refresh() throws InterruptedException {
        AuthThread thread = new AuthThread("app.id", "dev-key", null);
        thread.start();
        // The wait is bounded: a thread still running after 30 s leaves the asserts to fail
        // instead of hanging the run.
        thread.join(30000);
    }

    @Test
    public void queryEdgeNodesAsksTheResolverOrTheGivenServer() {
        HashMap<String, String> nodes = EdgeNodeProvider.queryEdgeNodes(4);
        assertEquals("127.0.0.2", nodes.get("http.node.test"));
        assertEquals("127.0.0.3", nodes.get("tcp.node.test"));

        AccessConfig.httpDomain = "localhost";
        AccessConfig.tcpDomain = "nowhere.invalid";
        assertEquals(Collections.singletonMap("localhost", "127.0.0.1"), EdgeNodeProvider.queryEdgeNodes(-1));
        // With 0 the map is empty; zone, which every server entry points at, knows neither of the
        // two names.
        assertEquals(Collections.emptyMap(), EdgeNodeProvider.queryEdgeNodes(0));
    }

    @Test
    public void refreshStoresBothNodes() throws Exception {
        refresh();
        assertEquals("127.0.0.2", AccessConfig.getDomain());
        assertEquals("127.0.0.3", AccessConfig.getCdnDomain());
    }

    @Test
    public void refreshWithOnlyTheHttpDomainStoresThatNode() throws Exception {
        AccessConfig.tcpDomain = null;
        refresh();
        assertEquals("127.0.0.2", AccessConfig.getDomain());
        assertNull(AccessConfig.getCdnDomain());
    }

    @Test
    public void refreshKeepsAskingTheNextServers() throws Exception {
        // Entries 0 to 6 now point at empty and only the later entries reach zone, so the nodes
        // appear only if the refresh moves past seven servers that have no answer.
        Arrays.fill(ServerAddresses.serverIps, 0, 7, "127.0.0.1:" + empty.getPort());
        refresh();
        assertEquals("127.0.0.2", AccessConfig.getDomain());
        assertEquals("127.0.0.3", AccessConfig.getCdnDomain());

        // Both domains must resolve before either node is stored.
        AccessConfig.resetDomains();
        AccessConfig.tcpDomain = "nowhere.invalid";
        refresh();
        assertNull(AccessConfig.getDomain());
        assertNull(AccessConfig.getCdnDomain());
    }
}
