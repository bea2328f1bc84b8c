/*
 * Runs a local HTTP proxy on the loopback address and routes the app's HTTP traffic through it.
 * startService creates one shared instance, which records network type, carrier and screen size.
 * It then opens a ServerSocket on an OS-chosen port served by an AcceptThread, and only after that
 * points the JVM http.* properties and the system proxy at that port. The static flags
 * serviceRunning and proxyBound plus the instance's HTTP and TCP statuses form the running state.
 * stopService undoes these steps, and state changes post a message to a handler while a weakly
 * held callback is alive.
 */
package cn.com.telnotor.fwmob;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import cn.com.telnotor.fwmob.client.Carrier;
import cn.com.telnotor.fwmob.client.CompressionLevel;
import cn.com.telnotor.fwmob.client.FWMobHeaderCompressionType;
import cn.com.telnotor.fwmob.client.NetType;
import cn.com.telnotor.fwmob.logger.FWLogLevel;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.util.Set;

import unnamed.AccessConfig;
import unnamed.AcceptThread;
import unnamed.ConnectionPoolManager;
import unnamed.EdgeNodeProvider;
import unnamed.ListenerImpl;
import unnamed.Logger;
import unnamed.NetworkUtils;
import unnamed.ServerAddresses;
import unnamed.ServiceCallback;
import unnamed.TransactionListener;
import unnamed.ServiceStatus;
import unnamed.StatisticsInitializer;
import unnamed.Statistics;
import unnamed.StatusCallback;
import unnamed.StatusHandler;
import unnamed.SystemProxy;

public final class FWMobService {

	private static final String logTag = FWMobService.class.getSimpleName();

	/**
	 * Null until startService and set back to null by stopService; both running checks report
	 * false while it is null.
	 */
	public static FWMobService instance = null;

	private ServerSocket serverSocket = null;

	/**
	 * Zero until startLocalProxy binds; stopLocalProxy leaves it unchanged, so getPort and
	 * getHttpProxy keep returning the last bound port after a stop.
	 */
	private static int proxyPort = 0;

	private AcceptThread acceptThread = null;
	// 本地代理服务标识，如果serviceRunning为true，则本地代理正在运行
	protected static volatile boolean serviceRunning = false;
	// 系统代理绑定标识，如果proxyBound为true，则系统代理已经绑定
	protected static volatile boolean proxyBound = false;

	/**
	 * Held weakly, so registering a callback does not keep it reachable; once it is collected,
	 * notifyCallback posts nothing.
	 */
	private static WeakReference<ServiceCallback> callbackRef = null;

	private Context appContext = null;

	private static WebView webView = null;

	private static Handler statusHandler = new StatusHandler();

	/**
	 * Built with this instance and handed out through getListener.
	 */
	private TransactionListener listener = new ListenerImpl(this);

	/**
	 * Both statuses are set to Init by startService, to Stopped by stopService, and otherwise only
	 * through setHttpStatus and setTcpStatus.
	 */
	private ServiceStatus httpStatus;

	private ServiceStatus tcpStatus;

	/**
	 * Only startService calls this, after its own null check, so the early return leaves
	 * appContext null only for direct misuse.
	 */
	private FWMobService(Context context) {
		if (context == null) {
			Logger.error(logTag, "Context shouldn't be null!");
			return;
		}

		appContext = context.getApplicationContext();

		webView = new WebView(appContext);

		// 初始化网络连接环境数据
		AccessConfig.netType = NetType.getNetWorkType(context);
		AccessConfig.carrier = Carrier.getMobileSP(context);
		AccessConfig.screenSize = getScreenSize(context);
		ConnectionPoolManager.setNetType(AccessConfig.netType);

		// 初始化统计模块
		Statistics.init(appContext);
	}

	/**
	 * 获取本地代理服务的HOST
	 */
	public static String getHost() {
		// Always the loopback address that startLocalProxy binds to.
		return "127.0.0.1";
	}

	/**
	 * 获取本地代理服务的端口
	 */
	public static int getPort() {
		return proxyPort;
	}

	/**
	 * 获取Http Proxy
	 */
	public static Proxy getHttpProxy() {
		// Builds a new Proxy from the current port on each call; before the first start the port
		// is 0.
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1",
				proxyPort));
	}

	/**
	 * 设置状态变化回调，在status变化后会调用
	 * 
	 * @param callback
	 *            回调实例
	 */
	public static void setServiceCallback(ServiceCallback callback) {
		callbackRef = new WeakReference<ServiceCallback>(callback);
		// Posts right away so a newly set callback is told the current state without waiting for
		// the next change.
		notifyCallback();
	}

	/**
	 * Http请求调度功能是否运行
	 */
	public static boolean isHttpServiceRunning() {
		// All four must hold: local proxy flag, system proxy bound, instance present and HTTP
		// status Successful; the TCP check below needs only the instance and its status.
		return serviceRunning && proxyBound && instance != null
				&& instance.httpStatus == ServiceStatus.FWMobServiceStatusSuccessful;
	}

	/**
	 * Tcp服务是否运行
	 */
	public static boolean isTcpServiceRunning() {
		return instance != null
				&& instance.tcpStatus == ServiceStatus.FWMobServiceStatusSuccessful;
	}

	/**
	 * 设置指定CompressionLevel
	 */
	public static void setCompressionLevel(CompressionLevel level) {
		AccessConfig.compressionLevel = level;
	}

	/**
	 * 设置Header压缩类型
	 */
	public static void setHttpHeaderCompressionType(
			FWMobHeaderCompressionType type) {
		AccessConfig.headerCompressionType = type;
	}

	/**
	 * 获取Header压缩类型
	 */
	public static FWMobHeaderCompressionType getHeaderCompressionType() {
		return AccessConfig.headerCompressionType;
	}

	/**
	 * Set the log level
	 */
	public static void enableDebug(boolean enable) {
		// true maps to VERBOSE and false to DISABLE, with no level in between.
		Logger.setLevel(enable ? FWLogLevel.VERBOSE : FWLogLevel.DISABLE);
	}

	/**
	 * Set the log level
	 */
	public static void setLogLevel(FWLogLevel level) {
		Logger.setLevel(level);
	}

	/**
	 * Get the log level
	 */
	public static FWLogLevel getLogLevel() {
		return Logger.getLevel();
	}

	/**
	 * Get the currently network type
	 */
	public static NetType getNetType() {
		return AccessConfig.getNetType();
	}

	/**
	 * check network status
	 */
	public static boolean isNetworkAvailable(Context context) {
		return NetworkUtils.isAvailable(context);
	}

	/**
	 * 设置模拟的网络类型用于测试
	 */
	public static void setMockNetType(NetType netType) {
		// Only the connection pool sees the mock type; AccessConfig.netType keeps the detected
		// value, so getNetType still reports it.
		ConnectionPoolManager.setNetType(netType);
	}

	/**
	 * 调度服务启动接口
	 * 
	 * @param context
	 * @param key
	 *            分配的DevKey
	 */
	public static synchronized void startService(Context context, String key) {
		// Invalid arguments are logged and the call returns without touching any state or status.
		if (context == null) {
			Logger.error(logTag, "Context shouldn't be null!");
			return;
		}

		if (key == null) {
			Logger.error(logTag, "Dev key shouldn't be null!");
			return;
		}

		// A repeated call reuses the existing instance, so network, carrier and screen data are
		// detected once per instance.
		if (instance == null) {
			instance = new FWMobService(context);
		}

		// Statuses return to Init on every call, even when already running, and the callback is
		// told before any start work.
		instance.httpStatus = ServiceStatus.FWMobServiceStatusInit;
		instance.tcpStatus = ServiceStatus.FWMobServiceStatusInit;
		notifyCallback();

		// If startLocalProxy fails it leaves serviceRunning false, which in turn skips binding
		// below.
		if (!serviceRunning) {
			instance.startLocalProxy();
		}

		// Binding reads proxyPort, so it waits for a running local proxy; otherwise the system
		// proxy would point at port 0 or at a closed port.
		if (!proxyBound && serviceRunning) {
			bindSystemProxy(context, key);
		}

		// Credentials are set whether or not the proxy started or bound.
		Statistics.setCredentials(key, context.getPackageName());

		// 只有在服务状态不是可用时再去探测
		if (instance.httpStatus != ServiceStatus.FWMobServiceStatusSuccessful
				|| instance.tcpStatus != ServiceStatus.FWMobServiceStatusSuccessful) {
			// Both statuses were reset to Init earlier in this call, so this fetch runs unless
			// both have been set to Successful since.
			EdgeNodeProvider.getInstance().fetch(context, key,
					new StatusCallback());
		}
	}

	/**
	 * 调度服务退出接口
	 */
	public static synchronized void stopService() {
		// Does nothing, not even notify, when no instance exists. Unbinding and stopping the local
		// proxy run before instance is cleared, because unbindSystemProxy skips its work when
		// instance is null.
		if (instance != null) {
			// shutdown statistics
			StatisticsInitializer.shutdown(instance.appContext);

			// clear AccessConfig
			AccessConfig.clear();

			// set the state to stop
			instance.httpStatus = ServiceStatus.FWMobServiceStatusStopped;
			instance.tcpStatus = ServiceStatus.FWMobServiceStatusStopped;

			// unbind
			unbindSystemProxy();

			// shutdown the local proxy service
			instance.stopLocalProxy();

			// reset connection pool
			ConnectionPoolManager.reset();

			// set the instance to null to GC
			instance = null;

			// Sent after instance is null, so running checks made while it stays null return
			// false.
			notifyCallback();
		}
	}

	/**
	 * 绑定系统代理
	 */
	protected synchronized static void bindSystemProxy(Context context,
			String key) {
		// Any exception is logged at debug level and swallowed, leaving proxyBound false.
		try {
			if (instance != null) {
				// JVM properties are set before the system-wide bind; the known hosts become
				// nonProxyHosts and bypass the local proxy.
				configureProxyProperties(ServerAddresses.knownHosts);
				SystemProxy.bind(context, "127.0.0.1", proxyPort);

				// Set once binding is done, so a bind that throws is tried again at the next start.
				proxyBound = true;
			} else {
				Logger.warn(logTag, "\u5f53\u524d\u670d\u52a1\u672a\u8fd0\u884c\uff0c\u7ed1\u5b9a\u5931\u8d25");
			}
		} catch (Exception e) {
			Logger.debug(logTag, "bindProxy error", e);
		}
	}

	/**
	 * 解绑系统代理
	 */
	protected synchronized static void unbindSystemProxy() {
		try {
			if (instance != null) {

				// Cleared first so that, even if unbinding throws, the next startService binds
				// again.
				proxyBound = false;

				clearProxyProperties();
				SystemProxy.unbind(instance.appContext, "127.0.0.1", proxyPort);
			} else {
				Logger.warn(logTag, "\u5f53\u524d\u670d\u52a1\u672a\u8fd0\u884c\uff0c\u89e3\u7ed1\u5931\u8d25");
			}
		} catch (Exception e) {
			Logger.debug(logTag, "unbindProxy error", e);
		}
	}

	private synchronized static void notifyCallback() {
		// Each call builds a fresh Message with what 1; nothing is sent when no callback was set
		// or it has been collected.
		if (callbackRef != null && callbackRef.get() != null) {
			Message message = new Message();
			message.what = 1;

			statusHandler.sendMessage(message);
		}
	}

	/**
	 * Joins hosts with "|", so {"a.com","b.com"} becomes "a.com|b.com", and an empty set clears
	 * the property; the join order follows the Set's iteration order. clearProxyProperties does
	 * not reset http.keepAlive, so it stays false after unbinding.
	 */
	private static void configureProxyProperties(Set<String> nonProxyHosts) {
		// 关闭http长连接
		System.setProperty("http.keepAlive", "false");

		System.setProperty("http.proxySet", "true");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", proxyPort + "");

		StringBuilder sb = new StringBuilder();

		for (String nonProxyHost : nonProxyHosts) {
			if (sb.length() > 0)
				sb.append("|");

			sb.append(nonProxyHost);
		}

		if (sb.length() > 0)
			System.setProperty("http.nonProxyHosts", sb.toString());
		else
			System.clearProperty("http.nonProxyHosts");
	}

	private static void clearProxyProperties() {
		System.clearProperty("http.proxySet");
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
	}

	protected void startLocalProxy() {
		try {
			// Raised before the socket exists and dropped again in the catch if any step throws
			// IOException.
			serviceRunning = true;
			serverSocket = new ServerSocket();
			// A timeout of 0 makes accept() block with no time limit.
			serverSocket.setSoTimeout(0);
			// Port 0 lets the OS pick a free port, read back into proxyPort once bound.
			InetSocketAddress rem = new InetSocketAddress("127.0.0.1", 0);
			serverSocket.bind(rem);

			proxyPort = serverSocket.getLocalPort();

			Logger.debug(logTag, "\u4ee3\u7406\u670d\u52a1\u5668\u5df2\u7ecf\u5f00\u542f\uff0c\u7aef\u53e3\uff1a" + proxyPort);

			// Daemon, so the accept thread alone does not keep the JVM alive.
			acceptThread = new AcceptThread(this, null);
			acceptThread.setName("MaaSDKProxyAcceptThread");
			acceptThread.setDaemon(true);
			acceptThread.start();
		} catch (IOException e) {
			serviceRunning = false;
			// Closes the socket that failed to bind.
			stopLocalProxy();

			// If bind failed, proxyPort still holds its earlier value, 0 on a first start.
			Logger.warn(logTag, "LocalProxy\u521d\u59cb\u5316\u5931\u8d25, port=" + proxyPort);
		}
	}

	/**
	 * The accept thread is stopped only by clearing its running flag and dropping the reference;
	 * closing the socket makes an accept() blocked on it throw SocketException.
	 */
	protected void stopLocalProxy() {
		serviceRunning = false;
		try {
			if (acceptThread != null) {
				acceptThread.running = false;
				acceptThread = null;
			}

			// The isClosed check makes repeat calls harmless; the closed socket object stays in
			// serverSocket.
			if (serverSocket != null && !serverSocket.isClosed()) {
				try {
					serverSocket.close();
					Logger.debug(logTag, "LocalProxy \u5173\u95ed\u6210\u529f");
				} catch (IOException e) {
					Logger.verbose(logTag, "serverSocket stop error", e);
				}
			}

		} catch (Exception e) {
			Logger.warn(logTag, "LocalProxy\u505c\u6b62\u5931\u8d25, port=" + proxyPort);
		}
	}

	private String getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		if (null != dm) {
			// Gives "width*height", e.g. 1080*1920, or "NA" when metrics are null.
			return dm.widthPixels + "*" + dm.heightPixels;
		}

		return "NA";
	}

	// 以下静态方法供同模块的其他类访问私有状态

	public static ServiceStatus setHttpStatus(FWMobService service, ServiceStatus status) {
		// Returns the status it was given; neither setter posts a notification, so callers use
		// postCallbackNotification. Every accessor here takes the instance explicitly and throws
		// NullPointerException on null.
		service.httpStatus = status;
		return status;
	}

	public static ServiceStatus setTcpStatus(FWMobService service, ServiceStatus status) {
		service.tcpStatus = status;
		return status;
	}

	public static Context getAppContext(FWMobService service) {
		return service.appContext;
	}

	public static void postCallbackNotification() {
		notifyCallback();
	}

	public static ServiceStatus getHttpStatus(FWMobService service) {
		return service.httpStatus;
	}

	/**
	 * Null until setServiceCallback is first called.
	 */
	public static WeakReference<ServiceCallback> getCallbackRef() {
		return callbackRef;
	}

	public static ServiceStatus getTcpStatus(FWMobService service) {
		return service.tcpStatus;
	}

	/**
	 * Null before the first start; after a stop it still holds the closed socket.
	 */
	public static ServerSocket getServerSocket(FWMobService service) {
		return service.serverSocket;
	}

	public static TransactionListener getListener(FWMobService service) {
		return service.listener;
	}

	public static String getLogTag() {
		return logTag;
	}
}
