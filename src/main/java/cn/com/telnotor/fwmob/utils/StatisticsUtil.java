/*
 * Pushes transfer statistics to one registered Handler.Callback as Message objects: a running byte
 * total, the elapsed time since a start timestamp, a domain and a network type, each tagged with
 * one of the MSG_UPDATE codes. All state is static, so there is one counter and one callback per
 * process. When no callback is set, updates are dropped and the byte total does not grow. Two
 * formatting helpers turn byte counts and millisecond durations into display strings.
 */
package cn.com.telnotor.fwmob.utils;

import android.os.Handler.Callback;
import android.os.Message;

import cn.com.telnotor.fwmob.client.NetType;

import java.text.DecimalFormat;

public class StatisticsUtil {
    public static final int MSG_UPDATE_SIZE = 0x11;
    public static final int MSG_UPDATE_TIME = 0x12;
    public static final int MSG_UPDATE_DOMAIN = 0x13;
    public static final int MSG_UPDATE_NETTYPE = 0x14;

    /**
     * Running byte total; updateUI adds to it while holding the class lock.
     */
    public static volatile long size = 0;
    /**
     * Subtracted from the timestamp passed with TIME updates; if it is not set first, elapsed time
     * is measured from zero.
     */
    public static long beginTimestmp = 0;
    public static int testAcc = 100;
    public static NetType testNetType;
    public static String testDomain;

    private static Callback callBack;

    /**
     * @return the {@link #callBack}
     */
    public static Callback getCallBack() {
        return callBack;
    }

    /**
     * @param callBack
     *            the {@link #callBack} to set
     */
    public static void setCallBack(Callback callBack) {
        StatisticsUtil.callBack = callBack;
    }

    /**
     * 更新UI
     *
     * @param what what
     * @param data data
     */
    public synchronized static void updateUI(MSG_TYPE what, long data) {
        if (callBack != null) {
            Message msg = Message.obtain();
            // DOMAIN and NETTYPE fall to default, so the message goes out with what left at its
            // default and no obj; updateDomain and updateNetType are the paths that send those
            // codes.
            switch (what) {
            case SIZE:
                msg.what = MSG_UPDATE_SIZE;
                size += data;
                msg.obj = formetFlowSize(size);
                break;
            case TIME:
                msg.what = MSG_UPDATE_TIME;
                msg.obj = formetTime(data - beginTimestmp);
                break;

            default:
                break;
            }
            // The callback runs directly on the caller's thread, not through a Handler queue.
            callBack.handleMessage(msg);
        }
    }

    public static void updateDomain(String domain) {
        if (callBack != null) {
            Message msg = Message.obtain();
            msg.what = MSG_UPDATE_DOMAIN;
            msg.obj = domain;
            callBack.handleMessage(msg);
        }
    }

    public static void updateNetType(String nettype) {
        if (callBack != null) {
            Message msg = Message.obtain();
            msg.what = MSG_UPDATE_NETTYPE;
            msg.obj = nettype;
            callBack.handleMessage(msg);
        }
    }

    /**
     * 格式化流量单位
     *
     * @param length
     * @return
     */
    public static String formetFlowSize(long length) {
        // Picks the first unit the value stays under, dividing by 1024 per step; e.g. 1536 is
        // under 1048576, so it prints 1.500000K. The pattern always prints six decimals and drops
        // a leading zero, so 0 prints as .000000B. 1024*1024*1024 is 1073741824, which still fits
        // in an int.
        DecimalFormat df = new DecimalFormat("#.000000");
        String lengthStr = "";
        if (length < 1024) {
            lengthStr = df.format((double) length) + "B";
        } else if (length < 1024 * 1024) {
            lengthStr = df.format((double) length / 1024) + "K";
        } else if (length < 1024 * 1024 * 1024) {
            lengthStr = df.format((double) length / (1024 * 1024)) + "M";
        } else {
            lengthStr = df.format((double) length / (1024 * 1024 * 1024)) + "G";
        }
        return lengthStr;
    }

    /**
     * 格式化耗时
     *
     * @param time
     * @return
     */
    public static String formetTime(long time) {
        DecimalFormat df = new DecimalFormat("#.000");
        String timeStr = "";
        // Under one second prints raw milliseconds, e.g. 850ms; otherwise seconds with three
        // decimals, so 1500 becomes 1.500s. Negative values also take the ms branch.
        if (time < 1000) {
            timeStr = time + "ms";
        } else {
            timeStr = df.format((double) time / 1000) + "s";
        }
        return timeStr;
    }

    public static enum MSG_TYPE {
        SIZE, TIME, DOMAIN, NETTYPE
    }
}
