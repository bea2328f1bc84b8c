/*
 * Proxies one HTTP request and decides for each request whether it goes to the acceleration CDN
 * node or to the origin server. execute drives the inherited handleRequest and retries once on
 * failure. resolveUrl sets the accelerated and accUrl flags, which describeRequest, connect,
 * closeSocket and collectStatistics then read, so the flags hold meaning only after resolveUrl has
 * run for the current request. Accelerated keep-alive requests borrow sockets from
 * ConnectionPoolManager, and LZMA-encoded responses are decoded before they reach the client.
 * closeSocket records statistics, returns or closes the socket and notifies the listener.
 */
package unnamed;

import cn.com.telnotor.fwmob.FWMobException;
import cn.com.telnotor.fwmob.client.Carrier;
import cn.com.telnotor.fwmob.client.FWMobHeaderCompressionType;
import cn.com.telnotor.fwmob.client.NetType;
import cn.com.telnotor.fwmob.client.http.HttpMethod;
import cn.com.telnotor.fwmob.utils.StatisticsUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Set;

public class MaaHttpTransaction extends ProxyHandler {
	private static final String TAG = MaaHttpTransaction.class.getSimpleName();
	
	protected StatusRecord stats;
	private TransactionListener listener;
	private PooledConnection pooledConnection;
	private FWMobHeaderCompressionType headerCompressionType;
	private boolean accelerated;
	private boolean accUrl;
	
	public MaaHttpTransaction(InputStream source, OutputStream destination) {
		super(source, destination);

		stats = new StatusRecord();
	}
	
	/**
	 * 设置HTTP HEADER压缩类型。
	 */
	public void setHeaderCompressionType(FWMobHeaderCompressionType type) {
		// m turns on both the proxied and compressed flags, M turns on only proxied, and any other
		// value, including null, turns both off.
		this.headerCompressionType = type;
		if(type == FWMobHeaderCompressionType.m) {
			proxied = true;
			compressed = true;
		} else if(type == FWMobHeaderCompressionType.M) {
			proxied = true;
			compressed = false;
		} else {
			proxied = false;
			compressed = false;
		}
	}
	
	/**
	 * run current request, retrying once on failure
	 */
	public void execute(TransactionListener listener) throws FWMobException {
		this.listener = listener;
		// Cleared on each run so a reused transaction does not keep the previous routing decision,
		// request or response.
		this.accelerated = false;
		this.accUrl = false;
		this.request = null;
		this.response = null;
		
		try {
			super.handleRequest();
		} catch (Exception e) {
			Logger.debug(TAG, this.url + "::the 1st time start request error", e);
			Logger.warn(TAG, "retry ... ...");
			
			// A null request means the failure came before the request was parsed, so the whole
			// handling is repeated and any second exception propagates unwrapped.
			if(request == null) {
				super.handleRequest();
			} else {
				if (socket != null) {
					socket.close();
				}
				// Resolving again rolls the random acceleration check anew, so the retry may take
				// a different route than the first attempt. A null result comes from an empty CDN
				// domain.
				URL url = resolveUrl(request);
				if(url == null)
					throw new FWMobException("Can't parsing the request: " + request);
				
				try {
					// A tunnel is tried again as a tunnel.
					if (url.getProtocol().startsWith("https") || request.getRequestLine().getMethod() == HttpMethod.CONNECT) {
						new HttpTunnel(request, clientOut).start(new ClientCloseListener(this));
						return;
					}
					forwardRequest(url);
				} catch (Exception e1) {
					Logger.debug(TAG, this.url + "::the 2nd time start request error", e1);
					throw new FWMobException(e1);
				}
			}
		}
	}
	
	/**
	 * 通过URL解析命中加速URL的命中判定，返回访问的目标URL
	 */
	@Override
	protected URL resolveUrl(RequestParser request) throws FWMobException {
		URL originUrl = request.getUrl();
		// HTTPS is returned unchanged, and the routing flags are left untouched.
		if (originUrl.getProtocol() != null && originUrl.getProtocol().equalsIgnoreCase("https")) {
			return originUrl;
		}
		URL nonPortUrl = null;
		try {
			nonPortUrl = new URL(originUrl.getProtocol(), originUrl.getHost(), -1, originUrl.getFile());
		} catch (MalformedURLException e1) {
			nonPortUrl = originUrl;
		}
		URL tarUrl = null;
		boolean isMaaUrl = isAccDomain(nonPortUrl.getHost()) || isMaaUrl(nonPortUrl.toString());
		boolean usingMaaService = AccessConfig.isRandomHit(AccessConfig.getAccRatio());
		// Acceleration needs both a matching domain and a random hit at the configured ratio. When
		// the test switch is not at 100 the ratio is 0, and nothing is accelerated.
		accelerated = isMaaUrl && usingMaaService;
		Logger.verbose(TAG, "isAccUrl = " + isMaaUrl + ", randomAccess = " + usingMaaService + ", isAcceleration = " + accelerated);
		accUrl = isMaaUrl;
		
		request.getHeaders().applyProxy(accelerated, url.toString());
		
		if (accelerated) {
			try {
				tarUrl = getCdnUrl();
			} catch (MalformedURLException e) {
				throw new FWMobException("Can't get CDN node url: " + AccessConfig.getDomain(), e);
			}
		} else {
			tarUrl = originUrl;
		}
		
		return tarUrl;
	}
	
	/**
	 * Uses the full request form when accelerated and the Host header
	 * carries a port other than 80
	 */
	@Override
	protected String describeRequest() {
		if(accelerated) {
			try {
				// Example: Host a.com:8080 gives port 8080 and the full request form. a.com or
				// a.com:80 keep the plain form, and an unparsable port also falls back to it.
				String hostHeader = request.getHeaders().getHost();
				if(hostHeader != null) {
					String[] hostGroup = hostHeader.split(":");
					if(hostGroup.length > 1) {
						int port = Integer.valueOf(hostGroup[1].trim());
						if(port > 0 && port != 80)
							return request.toFullRequest();
					}
				}
			} catch (Exception ignored) {}
		}
		return request.toString();
	}

	/**
	 * 加速且保持连接时从长连接池中获取连接，否则新建连接
	 */
	@Override
	protected void connect(URL nodeUrl) throws FWMobException {
		try {
			// Only accelerated keep-alive requests use the pool. Every other case opens a fresh
			// HttpSocket and clears pooledConnection, so closeSocket closes the socket rather than
			// recycling it.
			if(accelerated) {
				if(request.getHeaders().isKeepAlive()) {
					// A pooled connection is kept so closeSocket returns it to the pool instead of
					// closing it.
					pooledConnection = ConnectionPoolManager.getConnection(nodeUrl);
					socket = pooledConnection.getConnection();
				} else {
					pooledConnection = null;
					socket = new HttpSocket(nodeUrl);
				}
			} else {
				pooledConnection = null;
				socket = new HttpSocket(nodeUrl);
			}
		} catch (Exception e) {
			throw new FWMobException("Can't generate socket::", e);
		}
	}
	
	@Override
	protected void forwardResponse() throws FWMobException {
		try {
			boolean isLzma = response.getHeaders().isLzmaEncoded();
			boolean transChunked = response.getHeaders().isChunked();
			
			if (isLzma) {
				// Chunked LZMA bodies are handed to ChunkDecodingCopier right after the headers
				// are written.
				if (transChunked && request.getRequestLine().getMethod() != HttpMethod.HEAD) { 
					clientOut.write(response.toString().getBytes());
					new ChunkDecodingCopier(response.getBody(), clientOut).relay();
				} else {
					// HEAD has no body, so only the headers, which end in the blank line, are sent.
					if (request.getRequestLine().getMethod() == HttpMethod.HEAD) {
						clientOut.write(response.toString().getBytes());
					} else {
						// Otherwise the whole encoded body is buffered, up to Content-Length when
						// that is positive and to end of stream otherwise, because the decoded
						// size must be known before the headers are written.
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						long cl = response.getHeaders().getContentLength();
						if (cl > 0) {
							StreamUtil.copyStreamLimited(response.getBody(), bos, cl);
						} else {
							StreamUtil.copyStream(response.getBody(), bos);
						}
						
						LzmaInputStream lis = new LzmaInputStream(new ByteArrayInputStream(bos.toByteArray()));
						// Content-Length is rewritten to the decoded size before the headers go
						// out. An unknown size (-1) drops it, and the body then ends when the
						// connection closes.
						if(lis.getSize() >= 0) {
							response.getHeaders().setHeader(HeaderName.CONTENT_LENGTH.getValue(), String.valueOf(lis.getSize()));
						} else {
							response.getHeaders().removeHeader(HeaderName.CONTENT_LENGTH.getValue());
						}
						clientOut.write(response.toString().getBytes());
						lis.decodeTo(clientOut);
					}
				}
			} else {
				super.forwardResponse();
			}
		} catch (Exception e) {
			Logger.info(TAG, "handlerResponseData ERROR. url:(" + url + ")", e);
			throw new FWMobException(e);
		}
	}
	
	@Override
	protected void closeSocket() {
		if (accUrl) {
			StatisticsUtil.updateUI(StatisticsUtil.MSG_TYPE.TIME, System.currentTimeMillis());
			StatisticsUtil.updateUI(StatisticsUtil.MSG_TYPE.SIZE, socket.getInputBytes());
		}
		collectStatistics();
		Logger.debug(TAG, "load finish::" + url);
		
		// After recycling, socket is cleared so this transaction keeps no reference to the pooled
		// connection.
		if (pooledConnection != null) {
			ConnectionPoolManager.recycle(pooledConnection);
			pooledConnection = null;
			socket = null;
		} else {
			super.closeSocket();
		}
		// The listener is cleared after its call, so it is notified at most once per execute. A
		// missing response is reported as status 200.
		if(listener != null) {
			listener.onComplete(accelerated, response == null ? 200 : response.getStatusLine().getStatusCode());
			listener = null;
		}
	}
	
	/**
	 * Any exception, such as the one a null response causes when the request failed early, is
	 * logged and swallowed, so closeSocket still releases the socket and notifies the listener.
	 */
	protected void collectStatistics() {
		try {
			stats.dnsTime = socket.getLastDnsTime();
			stats.setConnectCost(socket.getLastConnectTime());
			stats.setRequestCost(response.getTimestamp());
			stats.setResponseCost(System.currentTimeMillis());
			stats.bytesSent = socket.getOutputBytes();
			stats.bytesReceived = socket.getInputBytes();
			stats.operator = AccessConfig.carrier!=null ? AccessConfig.carrier.toString() : Carrier.NA.toString();
			stats.url = request.getUrl().toString();
			stats.ip = AccessConfig.getDomain();
			stats.netType = AccessConfig.getNetType()!=null ? AccessConfig.getNetType().name() : NetType.NA.toString();
			stats.flag = accelerated ? 'Y' : 'N';
			stats.success = request.getHeaders().isProxied();
			stats.screenSize = AccessConfig.screenSize;
			stats.brandModel = Statistics.getBrandModel();
			Logger.debug(TAG, "usingMaaService("+accelerated+"), isMaaUrl("+accUrl+"), needStat("+AccessConfig.statEnabled+") status("+stats+")");
			
			// Records are saved only for accelerable URLs and only when statEnabled is set, though
			// they are gathered and logged for every request.
			if (accUrl && AccessConfig.statEnabled) {
				Statistics.saveStatus(stats);
			}
		} catch (Exception e) {
			Logger.debug(TAG, "MAAHttpTransaction::statistics", e);
		}
	}
	
	private URL getCdnUrl() throws MalformedURLException {
		if(StringUtil.isEmpty(AccessConfig.getDomain()))
			return null;
		
		String url = "http://"+AccessConfig.getDomain()+":"+AccessConfig.cdnPort;
		Logger.debug(TAG, "cdnurl = " + url);
		return new URL(url);
	}
	
	private boolean isAccDomain(String domain) {
		Set<String> accDomains = AccessConfig.getAccDomains();
		if (accDomains == null || accDomains.size() == 0) return false;
		// Only the host is lowercased, while isMaaUrl compares the whole URL prefix with its case
		// as given.
		return accDomains.contains(domain.toLowerCase(Locale.ENGLISH));
	}
	
	private boolean isMaaUrl(String wholeUrl) {
		Set<String> accDomains = AccessConfig.getAccDomains();
		if (accDomains == null || accDomains.size() == 0) return false;
		boolean result = false;
		
		// Locks the set instance while iterating. resetState swaps in a new set, so this lock
		// covers only the set read at the start.
		synchronized (accDomains) {
			for (String domain : accDomains) {
				if (wholeUrl.startsWith("http://"+domain+"/")) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
}
