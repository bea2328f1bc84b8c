/*
 * Picks the mobile carrier from the SIM's MCC+MNC operator code, with NA for anything not listed.
 */
package cn.com.telnotor.fwmob.client;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 移动运营商，由SIM卡的MCC+MNC判定
 */
public enum Carrier {
	NA, CMCC, CUCC, CTCC;

	public static Carrier getMobileSP(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// With no TelephonyManager or no operator code the result is NA; an empty or unlisted code
		// falls through to NA at the end.
		String operator = tm == null ? null : tm.getSimOperator();
		if (operator == null) {
			return NA;
		}
		if (operator.equals("46000") || operator.equals("46002") || operator.equals("46004")
				|| operator.equals("46007") || operator.equals("46008")) {
			return CMCC;
		}
		if (operator.equals("46001") || operator.equals("46006") || operator.equals("46009")) {
			return CUCC;
		}
		if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011")) {
			return CTCC;
		}
		return NA;
	}
}
