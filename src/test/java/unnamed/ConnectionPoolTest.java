/*
 * Tests CachedConnectionPool and FixedConnectionPool against two local server sockets that accept
 * only by backlog, except in the reset test. The tests cover reuse for the same node only,
 * discarding a reset connection, going past the cap or waiting at it, and closing on recycle once
 * the reuse limit or release is reached. The first constructor argument acts as the reuse limit,
 * as the last test shows, and the third as the cap.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

/** Reuse, cap and recycle rules of the edge-node connection pools. */
public class ConnectionPoolTest {
    private ServerSocket node;
    private ServerSocket other;
    private URL url;

    @Before
    public void setUp() throws Exception {
        // Port 0 gives each server a free port; connections finish in the backlog without accept.
        node = new ServerSocket(0);
        other = new ServerSocket(0);
        url = new URL("http://127.0.0.1:" + node.getLocalPort());
    }

    @After
    public void tearDown() throws Exception {
        node.close();
        other.close();
    }

    @Test
    public void recycledConnectionIsReusedForTheSameNodeOnly() throws Exception {
        CachedConnectionPool pool = new CachedConnectionPool(98, 59, 2);
        PooledConnection first = pool.getConnection(url);
        pool.recycle(first);
        // A recycled connection comes back for the same URL.
        assertSame(first, pool.getConnection(url));
        pool.recycle(first);

        // A request for another node gets a new connection; the idle one for the first node is
        // closed, and createdCount reads 1.
        PooledConnection elsewhere = pool.getConnection(new URL("http://127.0.0.1:" + other.getLocalPort()));
        assertNotSame(first, elsewhere);
        assertNull("the unmatched connection is closed", first.getConnection());
        assertEquals(1, pool.createdCount.get());
    }

    @Test
    public void connectionResetByTheNodeIsNotReused() throws Exception {
        CachedConnectionPool pool = new CachedConnectionPool(98, 59, 2);
        PooledConnection first = pool.getConnection(url);
        try (Socket peer = node.accept()) {
            // Linger 0 makes the close send a reset instead of a normal end.
            peer.setSoLinger(true, 0);
        }
        // Gives the reset time to arrive before recycle checks the connection.
        Thread.sleep(100);
        pool.recycle(first);
        assertNotSame(first, pool.getConnection(url));
        assertNull("the reset connection is closed", first.getConnection());
    }

    @Test
    public void cachedPoolOpensExtraConnectionsAtItsCapAndClosesThemWhenFull() throws Exception {
        // Cap 1: the second get opens an extra connection instead of waiting.
        CachedConnectionPool pool = new CachedConnectionPool(98, 59, 1);
        PooledConnection first = pool.getConnection(url);
        PooledConnection extra = pool.getConnection(url);
        assertNotSame(first, extra);
        pool.recycle(first);
        // With the pool full, the extra connection is closed on recycle and one stays pooled.
        pool.recycle(extra);
        assertEquals(1, pool.connections.size());
        assertNull(extra.getConnection());
    }

    @Test
    public void fixedPoolWaitsAtItsCapForARecycledConnection() throws Exception {
        // The fixed pool at cap 1 blocks a second get until a connection is recycled.
        FixedConnectionPool pool = new FixedConnectionPool(98, 59, 1);
        PooledConnection first = pool.getConnection(url);
        AtomicReference<PooledConnection> second = new AtomicReference<PooledConnection>();
        Thread waiter = new Thread(() -> second.set(pool.getConnection(url)));
        waiter.start();
        // After 200 ms the waiter must still be blocked; join is bounded at 5 s.
        Thread.sleep(200);
        assertTrue(waiter.isAlive());
        pool.recycle(first);
        waiter.join(5000);
        assertSame(first, second.get());
    }

    @Test
    public void recycleClosesWornOutConnectionsAndEverythingAfterRelease() throws Exception {
        // A reuse limit of 1 closes a connection when it is recycled after one use, leaving
        // createdCount at 0.
        FixedConnectionPool pool = new FixedConnectionPool(1, 59, 2);
        PooledConnection once = pool.getConnection(url);
        pool.recycle(once);
        assertNull("past its reuse limit", once.getConnection());
        assertEquals(0, pool.createdCount.get());

        PooledConnection held = pool.getConnection(url);
        // After release, any recycled connection is closed instead of being pooled.
        pool.release();
        pool.recycle(held);
        assertNull(held.getConnection());
    }
}
