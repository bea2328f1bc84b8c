package unnamed;

import java.net.URL;

public class FixedConnectionPool extends ConnectionPoolBase {
	
	
	private static String LOG_TAG = "FixedConnectionPool";
	FixedConnectionPool()
	{
		this( 98, 59, 2);
	}
	
	public FixedConnectionPool(int maxReuse,int idleTimeout,int max) {
		super(maxReuse, idleTimeout, max);
	}
	
	//default value if maxReuse is 0 , we will set 98
	public FixedConnectionPool(int max) {
		this(AccessConfig.sizeLimit==0?98:AccessConfig.sizeLimit,AccessConfig.timeLimit==0?59:AccessConfig.timeLimit,max);
	}
	

	@Override
	public PooledConnection acquire( URL url) {
		// Blocks until recycle or release notifies, then retries; waiting holds no other lock than
		// this pool's monitor.
		synchronized (this) {
			Logger.debug(LOG_TAG, "Connection limited, please wait other connection...");
			// wait for another thread to recycle a connection, then try again
			 try { wait(); } catch (InterruptedException e)
			 {Logger.error(LOG_TAG,"thread cant' wait::"+ url, e);
			  // Keeps the interrupt and gives up the wait instead of trying again.
			  Thread.currentThread().interrupt();
			  return null;
			 }
			
			Logger.debug(LOG_TAG, Thread.currentThread()	+ "Other connection's back re-get connection...");
			// After release the retry may open a connection on a shut-down pool.
			return getConnection(url);
		}
	}

	@Override
	public boolean isFull(PooledConnection connection) {
		
		// Never closes on recycle for being full; the cap is enforced only when creating.
		return false;
	}

}
