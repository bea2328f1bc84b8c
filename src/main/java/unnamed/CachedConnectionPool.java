/*
 * Connection pool that never blocks for a free slot. When the base pool finds no reusable
 * connection and has reached its creation limit, acquire opens an extra connection at once,
 * outside createdCount. isFull lets a recycled connection back into the queue only while fewer
 * than maxConnections are queued.
 */
package unnamed;

import java.io.IOException;
import java.net.URL;

public class CachedConnectionPool extends ConnectionPoolBase {
	
	private static String LOG_TAG = "CachedConnectionPool";
	
	CachedConnectionPool()
	{
		this( 98, 59, 2);
	}
	
	public CachedConnectionPool(int maxReuse,int idleTimeout,int max) {
		super(maxReuse, idleTimeout, max);
	}
	
	public CachedConnectionPool(int max) {
		// A zero sizeLimit or timeLimit in AccessConfig falls back to 98 or 59, so with both zero,
		// CachedConnectionPool(10) equals this(98, 59, 10).
		this(AccessConfig.sizeLimit==0?98:AccessConfig.sizeLimit,AccessConfig.timeLimit==0?59:AccessConfig.timeLimit,max);
	}

	@Override
	public PooledConnection acquire(URL url) {
		// no waiting: always open an extra connection
		synchronized (this) {
			PooledConnection con = null;
			try {
				 con = new PooledConnection(url);
				 con.setMaxReuse(this.maxReuse);
				 con.setIdleTimeout(this.idleTimeout);
			} catch (IOException e) {
				// On failure con stays null and is returned, and getConnection then falls through
				// to its last-resort open.
				Logger.warn(LOG_TAG, "get exceed connection io error::"+ url, e);
			}
			Logger.debug(LOG_TAG, "can't get connection from pool, generate a new pool::"+ con);
			return con;
		}
	}

	@Override
	public boolean isFull(PooledConnection connection) {
		
		synchronized (this) {
			if (connections.size() < maxConnections) {
				return false;
			}
		}
		return true;
	}

}
