/*
 * Shared pool logic. getConnection first polls the queue for a reusable, connected connection that
 * matches the URL, closing each one that fails a check. Otherwise it creates a connection while
 * createdCount is below maxConnections, and past that limit it defers to the subclass's acquire.
 * recycle queues a returned connection unless the pool is shut down, the connection is not
 * reusable, or isFull says so; in those cases it closes the connection and lowers the count. Both
 * methods lock the pool, and recycle and release call notifyAll to wake threads waiting on it.
 */
package unnamed;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ConnectionPoolBase {
	
	private static String LOG_TAG = ConnectionPoolBase.class.getSimpleName();

	/**
	 * Connections this pool created and has not yet closed; decrementCount keeps it at zero or
	 * above.
	 */
	protected AtomicInteger createdCount = new AtomicInteger(0);
	
	protected ConcurrentLinkedQueue<PooledConnection> connections = new ConcurrentLinkedQueue<PooledConnection>();
	
	protected int maxReuse;
	protected int idleTimeout;
	protected int maxConnections;
	
	private volatile boolean shutdown = false;
	
	public boolean isShutdown() {
		
		return shutdown;
	}

	public ConnectionPoolBase(int maxReuse,int idleTimeout,int max) {
		this.maxReuse = maxReuse;
		this.idleTimeout = idleTimeout;
		this.maxConnections = max;
	}

	public void release() {
		Logger.debug(LOG_TAG, "ConnectionPoolBase::release");
		this.shutdown = true;
		// For each open connection, release it
		synchronized (this) {
			while (!connections.isEmpty()) {
				PooledConnection con = connections.poll();
				if (con != null) {
					con.close();
				}
			}
			// Then wake up connection waiters
			this.notifyAll();
		}
	}

	/**
	 * Attempt to clean up the connection count. Ensures the count does not go
	 * below zero
	 */
	protected synchronized void decrementCount() {		
		if (createdCount.get()> 0)
			createdCount.decrementAndGet();
	}
	
	protected synchronized PooledConnection pollConnection(URL url){
		PooledConnection connection=null;
		while(connections.size()>0){
			int size=connections.size();
			connection = connections.poll();
			// A null poll while size was positive means the queue emptied in between, so the count
			// is lowered and the loop checks size again.
			if (connection == null && size > 0) {
				// must be another thread took the last one, adjust
				// count appropriately
				decrementCount();
			} else if (!connection.isReusable()||!connection.isConnected()||!connection.matchesUrl(url)) {
				connection.close();
				decrementCount();
				Logger.info(LOG_TAG, "get a connection but can't use " +
						"(isAvalible:"+connection.isReusable()+") " +
						"(isReadable:"+connection.isConnected()+") " +
						"(canBeReused:" + connection.matchesUrl(url) + 
						") ::" + connection+", current url::" + url );					
				connection = null;
			}
			if(connection==null)
			{
				continue;
			}else{
				break;
			}
		}
		
		return connection;
	}

	public synchronized PooledConnection getConnection(URL url) {
		PooledConnection con = pollConnection(url);
		if (con == null) {
			// Pool is not full, let's create a new connection
			if (this.maxConnections > this.createdCount.get()) {
				try {
					// increment created count before connecting
					createdCount.incrementAndGet();
					con = new PooledConnection(url);
					con.setMaxReuse(this.maxReuse);
					con.setIdleTimeout(this.idleTimeout);
					Logger.info(LOG_TAG, "pool is not full generate direct::"+ con);
				} catch (IOException e) {
					decrementCount();
					Logger.warn(LOG_TAG, "new connection io error::"+ url, e);
				}
			} else {
				// At the limit the subclass decides whether to open an extra connection or to wait
				// for a recycled one.
				con = acquire( url);
			}
		} else {
			Logger.debug(LOG_TAG, "get reused connection::"+ con);
		}
		if (con != null) {
			// Each connection handed out gets acquire called on it, whether it was reused or new.
			con.acquire();
		} else {
			Logger.error(LOG_TAG, "Error, shouldn't reach here::" + url);
			try {
				// This open ignores maxConnections but is still counted, and con stays null if it
				// fails too.
				createdCount.incrementAndGet();
				con = new PooledConnection(url);
				con.setMaxReuse(this.maxReuse);
				con.setIdleTimeout(this.idleTimeout);
				con.acquire();
			} catch (IOException e) {
				decrementCount();
				Logger.error(LOG_TAG, "new connection io error::"+ url, e);
			}
		}
		return con;
	}

	public abstract PooledConnection acquire( URL url);

	public abstract boolean isFull(PooledConnection connection);

	public void recycle(PooledConnection connection) {
		synchronized (this) {
			if (connection == null) {
				decrementCount();
				Logger.debug(LOG_TAG, "recycle::a null connection, strange!");
			} else if (this.isShutdown() || !connection.isReusable() || isFull(connection)) {
				Logger.warn(LOG_TAG, "recycle:: should be released" +
						" (isShutDown:"+isShutdown()+") " +
						"(isAvalible:"+connection.isReusable()+") " +
						"(needReleaseByOtherCase:"+isFull(connection)+") " +
						"connection::" + connection);
				connection.close();
				decrementCount();
			} else {
				// release is the counterpart of the acquire call made when the connection was
				// handed out, and it runs before the connection is queued for pollConnection.
				connection.release();
				connections.add(connection);
				Logger.debug(LOG_TAG, "recycle::success and push to pool::"+ connection);
			}
			this.notifyAll();
		}
	}

}
