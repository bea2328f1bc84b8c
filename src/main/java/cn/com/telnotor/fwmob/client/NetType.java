/*
 * Classifies the device's active network as one enum constant. A missing, unavailable or
 * not-connected network gives NONET. A type name of WIFI gives WIFI. Any other type is classified
 * by its subtype code, and unrecognized codes give NA.
 */
package cn.com.telnotor.fwmob.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.Locale;

import unnamed.Logger;

public enum NetType {

	/**
	 * NONET means no usable connection; NA means connected with an unknown or unmatched subtype.
	 */
	WIFI, GPRS, EDGE, CDMA1X, UMTS, EVDO_0, EVDO_A, EVDO_B, HSUPA, HSDPA, HSPA, LTE, RTT1X, IDEN, EHRPD, HSPAP, NA, NONET, TDSCDMA;

	/**
	 * Local subtype codes used as switch labels for the LTE, HSPAP and TD_SCDMA cases in place of
	 * TelephonyManager fields.
	 */
	public static final int NETWORK_TYPE_LTE = 13;

	public static final int NETWORK_TYPE_EHRPD = 14;

	public static final int NETWORK_TYPE_HSPAP = 15;

	public static final int NETWORK_TYPE_TD_SCDMA = 17;

	public static NetType getNetWorkType(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null result means no active network, so the NONET default stands.
		NetworkInfo info = conn.getActiveNetworkInfo();
		NetType netType = NetType.NONET;
		if (info != null) {
			if (info.isAvailable() && info.isConnected()) {
				if (info.getState() != NetworkInfo.State.CONNECTED) {
					return NetType.NONET;
				}
				// Upper-casing with Locale.ENGLISH makes "wifi" match and avoids locale-specific
				// case rules such as Turkish dotted I.
				if (info.getTypeName().toUpperCase(Locale.ENGLISH)
						.equals("WIFI")) {
					netType = NetType.WIFI;
				} else {
					Logger.debug("NetType",
							"::getNetWorkState :net work type: "
									+ info.getType()
									+ " work type: "
									+ info.getSubtype() + " name = "
									+ info.getTypeName() + " subname = "
									+ info.getSubtypeName());
					// Every non-WIFI type, not only mobile, goes through this switch; e.g. subtype
					// 13 gives LTE, while an unmatched code such as 99 falls to default and gives
					// NA.
					switch (info.getSubtype()) {
					case TelephonyManager.NETWORK_TYPE_EHRPD:
						netType = NetType.EHRPD;
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
						netType = NetType.EVDO_0;
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
						netType = NetType.EVDO_A;
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
						netType = NetType.EVDO_B;
						break;
					case TelephonyManager.NETWORK_TYPE_HSDPA:
						netType = NetType.HSDPA;
						break;
					case TelephonyManager.NETWORK_TYPE_HSPA:
						netType = NetType.HSPA;
						break;
					case TelephonyManager.NETWORK_TYPE_HSUPA:
						netType = NetType.HSUPA;
						break;
					case NetType.NETWORK_TYPE_HSPAP:
						netType = NetType.HSPAP;
						break;
					case TelephonyManager.NETWORK_TYPE_IDEN:
						netType = NetType.IDEN;
						break;
					case NetType.NETWORK_TYPE_LTE:
						netType = NetType.LTE;
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:
						netType = NetType.UMTS;
						break;
					case TelephonyManager.NETWORK_TYPE_EDGE:
						netType = NetType.EDGE;
						break;
					case TelephonyManager.NETWORK_TYPE_1xRTT:
						netType = NetType.RTT1X;
						break;
					case TelephonyManager.NETWORK_TYPE_CDMA:
						netType = NetType.CDMA1X;
						break;
					case TelephonyManager.NETWORK_TYPE_GPRS:
						netType = NetType.GPRS;
						break;
					case TelephonyManager.NETWORK_TYPE_UNKNOWN:
						netType = NetType.NA;
						break;
					case NetType.NETWORK_TYPE_TD_SCDMA:// td
						netType = TDSCDMA;
						break;
					default:
						netType = NetType.NA;
						break;
					}
				}
			}
		}
		Logger.debug("NetType", "::getNetWorkState: " + netType);
		return netType;
	}
}
