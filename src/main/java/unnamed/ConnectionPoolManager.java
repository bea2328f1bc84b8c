package unnamed;

import cn.com.telnotor.fwmob.client.NetType;

import java.net.URL;

public class ConnectionPoolManager {
	private static final String TAG = ConnectionPoolManager.class
			.getSimpleName();

	private static NetType netType = null;
	
	/**
	 * Volatile because recycle and reset read it without the class lock.
	 */
	private static volatile ConnectionPoolBase pool;

	public static synchronized void reset() {
		if (pool != null)
			pool.release();
		netType = null;
		pool = null;
	}

		
	/**
	 * Releasing the old pool closes its idle connections; connections still out are closed when
	 * recycled to it.
	 */
	private static void rebuildPool() {
		
		if (pool != null) {
			pool.release();
		}
		Logger.debug(TAG,"initConnectionPoolImp----  nettype is " + netType);
		// create the right type of connection pool given the current network
		switch (netType) {
		case WIFI:
			pool = new CachedConnectionPool(10);
			break;
		case HSDPA:
			pool = new CachedConnectionPool(10);
			break;
		case HSPAP:
			pool = new CachedConnectionPool(10);
			break;
		case EVDO_B:
			pool = new CachedConnectionPool(10);
			break;
		case LTE:
			pool = new CachedConnectionPool(10);
			break;
		
		// slow networks
		case GPRS:
			pool = new FixedConnectionPool(2);
			break;
		case EDGE:
			pool = new FixedConnectionPool(2);
			break;
		case CDMA1X:
			pool = new FixedConnectionPool(2);
			break;
		case RTT1X:
			pool = new FixedConnectionPool(2);
			break;
		case IDEN:
			pool = new FixedConnectionPool(2);
			break;		
		default:
			pool = new FixedConnectionPool(5);
		}
	}

	/**
	 * Rebuilds the pool if the network type has changed.
	 * 
	 * @param nt the current network type, null is taken as NA
	 */
	public static synchronized void setNetType(NetType nt) {
		if (nt==null)
			nt = NetType.NA;
		// Same type keeps the current pool, so repeated calls are cheap.
		if (netType != nt) {
			netType = nt;
			rebuildPool();
		}
	}

	/**
	 * Returns null when no pool has been built yet.
	 * 
	 * @param url
	 * @return
	 */
	public static synchronized PooledConnection getConnection(URL url) {
		// Callers must handle null before any setNetType call or after reset.
		if (pool != null) {
			return pool.getConnection(url);
		}
		return null;
	}

	/**
	 * Not synchronized; a pool swapped concurrently may receive the connection, where shutdown
	 * closes it.
	 */
	public static void recycle(PooledConnection connection) {
		if (pool != null) {
			pool.recycle(connection);
		} else {
			if (connection != null) {
				// pool not available, just close the connection
				connection.close();
			}
		}
	}

}
