/*
 * Holds process-wide static state for routing requests through the acceleration service: the CDN
 * domain and port, the set of domains to accelerate, the client's carrier, network type and screen
 * size, and a running network speed estimate. The getters for the domain and network type prefer
 * test overrides held in StatisticsUtil and report the chosen value back to it. Transfer samples
 * feed addStreamSize, and its speed estimate goes into the stat header. The reset methods return
 * the state to its defaults, and clear chains all three.
 */
package unnamed;

import cn.com.telnotor.fwmob.client.Carrier;
import cn.com.telnotor.fwmob.client.CompressionLevel;
import cn.com.telnotor.fwmob.client.FWMobHeaderCompressionType;
import cn.com.telnotor.fwmob.client.NetType;
import cn.com.telnotor.fwmob.utils.StatisticsUtil;

import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class AccessConfig {
	public static final String TAG = AccessConfig.class.getSimpleName();
	private static Random random = new Random();
	public static String appKey = null;
	
	
	//////////////////////////////
	/////// 系统配置
	//////////////////////////////
	private static String domain;
	public static int cdnPort = 80;
	private static String cdnDomain;
	public static int defaultPort = 80;
	public static HashSet<String> accDomains = new HashSet<String>();
	public static String httpDomain;
	public static String tcpDomain;
	public static int tcpPort;
	/**
	 * 上次鉴权成功的时间(ms)
	 */
	public static long lastAuthTime = 0;
	//////////////////////////////
	
	//////////////////////////////
	//////// 客户端类型定义
	//////////////////////////////
	public static NetType netType = NetType.NA;
	public static Carrier carrier = Carrier.NA;
	public static String screenSize = "480*800";
	public static CompressionLevel compressionLevel = CompressionLevel.D;
	public static FWMobHeaderCompressionType headerCompressionType = FWMobHeaderCompressionType.M;
	//////////////////////////////
	
	
	
	public static String resolvedAddress;
	public static int timeLimit = 59;
	public static int sizeLimit = 98;
	/**
	 * Kilobytes per second, or -1 until addStreamSize has accumulated at least three seconds of
	 * transfer time.
	 */
	private static int networkSpeed = -1;
	/**
	 * Accumulated transfer time in nanoseconds, as the three-second threshold and the division by
	 * 1e9 in addStreamSize show.
	 */
	private static long totalTime = 0;
	private static long totalBytes = 0;
	public static int accRatio = 100;
	public static long trafficSize = 0;
	public static String primaryAddress = null;
	public static String secondaryAddress = null;
	
	/**
	 * 是否通过CDN请求内容统计信息
	 */
	public static boolean statEnabled = false;

	public static StatusRecord statusRecord;
	
	public static String buildStatHeader(String url) {
		final String separator = "|";
		StringBuilder sb = new StringBuilder();
		
		// Keeps only the last eight characters of the digest, and a null digest appends the text
		// null. The result reads key|carrier|netType|speed|screenSize|compressionLevel, with speed
		// -1 before enough data.
		String urlKey = StringUtil.digest(url+appKey);
		sb.append(urlKey==null?null:urlKey.substring(urlKey.length()-8, urlKey.length()));
		sb.append(separator).append(carrier);
		sb.append(separator).append(getNetType());
		sb.append(separator).append(networkSpeed);
		sb.append(separator).append(screenSize);
		sb.append(separator).append(compressionLevel);
		
		return sb.toString();
	}
	
	public static NetType getNetType() {
		NetType type = StatisticsUtil.testNetType == null ? AccessConfig.netType : StatisticsUtil.testNetType;
		if(type != null)
			StatisticsUtil.updateNetType(type.toString());
		return type;
	}
	
	/**
	 * 清理当前状态
	 */
	synchronized public static void resetState() {
		timeLimit = 59;
		sizeLimit = 98;
		domain = null;
		
		AccessConfig.trafficSize = 0;
		// A new set is assigned rather than the old one cleared, so code already holding the
		// previous set keeps seeing its old contents.
		AccessConfig.accDomains = new HashSet<String>();
	}
	
	/**
	 * 停止服务时清理状态，下次启动时重新鉴权
	 */
	synchronized public static void clear() {
		resetState();
		resetDomains();
		resetSpeed();
		lastAuthTime = 0;
	}

	synchronized public static void resetDomains() {
		AccessConfig.domain = null;
		AccessConfig.cdnDomain = null;
	}
	
	synchronized public static void resetSpeed() {
		AccessConfig.networkSpeed = -1;
		AccessConfig.totalTime = 0L;
		AccessConfig.totalBytes = 0L;
	}
	
	synchronized public static void addStreamSize(long time, long size) {
		if(time < 0 || size < 0) {
			Logger.error(TAG, "addNetWorkStreamSize错误，时间和大小都应该大于零");
			return;
		}
		
		totalTime += time; 
		totalBytes += size;
		
		// Example: 6,291,456 bytes over 4e9 ns gives 6144 KB times 1e9 divided by 4e9, that is
		// 1536 KB/s. Below three seconds the previous estimate is kept.
		if (AccessConfig.totalTime >= 3L * 1000 * 1000 * 1000) {
			AccessConfig.networkSpeed = (int) ((AccessConfig.totalBytes / 1024) * 1E9 / AccessConfig.totalTime);
		}
		
		String value = String.format(Locale.ENGLISH, "当前网速: %dK, 传输数据总量=%dK,  时间=%d秒", 
				AccessConfig.networkSpeed, AccessConfig.totalBytes/1024, (int)(AccessConfig.totalTime/1000000000));
		Logger.debug(TAG, value);
	}
	
	public static String getResolvedAddress() {
		return resolvedAddress;
	}
	
	public static String getDomain() {
		String domain = (StatisticsUtil.testDomain==null ? AccessConfig.domain : StatisticsUtil.testDomain);
		StatisticsUtil.updateDomain(domain);
		return domain;
	}

	public static void setDomain(String domain) {
		StatisticsUtil.updateDomain(domain);
		AccessConfig.domain = domain;
	}

	public static String getCdnDomain() {
		return cdnDomain;
	}

	public static void setCdnDomain(String domain) {
		AccessConfig.cdnDomain = domain;
	}
	
	public static Set<String> getAccDomains() {
		return accDomains;
	}
	
	/**
	 * 测试加速开关为100时返回加速比例，否则为0
	 */
	public static int getAccRatio() {
		if(StatisticsUtil.testAcc == 100)
			return accRatio;
		else
			return 0;
	}
	
	
	/**
	 * Returns true with a probability of rate percent. nextInt(100) yields 0 to 99 and hits when
	 * below rate, so 30 hits for 0..29, 0 or less never hits, and 100 always does.
	 */
	public static boolean isRandomHit(int rate) {
		if (rate == 100) {
			return true;
		}
		if (Math.abs(random.nextInt(100)) >= rate) {
			return false;
		}
		return true;
	}
}
