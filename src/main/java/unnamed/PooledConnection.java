/*
 * Wraps one HttpSocket for a connection pool and tracks how often it was acquired and when it was
 * last used. acquire counts a use and resets the socket on every use after the first; release
 * stamps the idle clock and has the socket flush and release. isReusable combines an optional
 * reuse cap with an optional idle timeout, and a negative value disables each check. compareTo
 * orders by reuse count, most-reused first.
 */
package unnamed;

import java.io.IOException;
import java.net.URL;

public class PooledConnection implements Comparable<PooledConnection> {
    private volatile long maxReuse = -1;
    private volatile long idleTimeoutMs = -1;
    private volatile long reuseCount = 0;
    private volatile long lastUsedTime;
    private volatile boolean inUse = false;

    private HttpSocket connection;

    public PooledConnection(URL url) throws IOException {
        connection = new HttpSocket(url);
    }

    public void setMaxReuse(long max) {
        this.maxReuse = max;
    }

    public void setIdleTimeout(long timeout) {
        // Takes seconds and stores milliseconds, e.g. 30 becomes 30000; a negative argument keeps
        // the idle check off.
        this.idleTimeoutMs = timeout * 1000;
    }

    public HttpSocket getConnection() {
        return connection;
    }

    /**
     * 判断URL是否与此连接匹配
     * 
     * @param url
     * @return
     */
    public boolean matchesUrl(URL url) {
        if (connection == null)
            return false;
        return connection.canBeReused(url);
    }

    public boolean isReusable() {
        // With maxReuse 3, reuse is allowed while reuseCount is 0 to 2, so after three acquires
        // the connection is no longer reusable.
        boolean underReuseLimit = maxReuse < 0 ? true : maxReuse > reuseCount;

        // Before the first acquire or release, lastUsedTime is 0, so any non-negative timeout
        // reports the connection as expired.
        boolean idleExpired = idleTimeoutMs < 0 ? false : System.currentTimeMillis() - lastUsedTime > idleTimeoutMs;

        return underReuseLimit && !idleExpired;
    }

    public boolean isConnected() {
        if (connection == null)
            return false;
        return connection.isReadable();
    }

    @Override
    public String toString() {
        return "{" + "connection:" + "(" + this.hashCode() + ")" + connection + ", reuseCount:" + reuseCount + "}";
    }

    public int compareReuse(PooledConnection o) {
        // Returns 1 when this connection has fewer uses, so sorting ascending puts higher reuse
        // counts first.
        return reuseCount < o.reuseCount ? 1 : reuseCount > o.reuseCount ? -1 : 0;
    }

    /**
     * 标记释放此连接,使此连接变为可再次使用状态
     */
    public void release() {
        inUse = false;
        lastUsedTime = System.currentTimeMillis();
        connection.flushAndRelease();
    }

    /**
     * 标记占用此连接
     */
    public void acquire() {
        inUse = true;
        reuseCount++;
        lastUsedTime = System.currentTimeMillis();

        // The first acquire uses the fresh socket as is; later ones reset its state before reuse.
        if (connection != null && reuseCount != 1) {
            connection.reset();
        }
    }

    public void close() {
        release();
        connection.close();
        connection = null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Closes the socket if close was never called; after close, connection is null and this is
        // skipped.
        if (connection != null)
            connection.close();
    }

    @Override
    public int compareTo(PooledConnection o) {
        return compareReuse(o);
    }
}
