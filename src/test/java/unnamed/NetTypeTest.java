/*
 * Checks how the device's active network and its SIM operator are turned into a NetType and a
 * Carrier on a Robolectric device. TestSupport.network installs a connected network of a given
 * type and subtype before each mapping is read.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.telnotor.fwmob.client.Carrier;
import cn.com.telnotor.fwmob.client.NetType;

/** The network type and carrier that choose the pool and go into the stat header. */
@RunWith(RobolectricTestRunner.class)
public class NetTypeTest {

    @Test
    public void networkInfoMapsToNetType() {
        Application app = RuntimeEnvironment.getApplication();
        // The type name is lower-case here and upper-case in the other calls; only the type and
        // subtype differ between the expected results.
        TestSupport.network(app, ConnectivityManager.TYPE_WIFI, 0, "wifi");
        assertEquals(NetType.WIFI, NetType.getNetWorkType(app));
        TestSupport.network(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "MOBILE");
        assertEquals(NetType.LTE, NetType.getNetWorkType(app));
        TestSupport.network(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS, "MOBILE");
        assertEquals(NetType.GPRS, NetType.getNetWorkType(app));
        // A mobile subtype that is not mapped gives NA instead of an error.
        TestSupport.network(app, ConnectivityManager.TYPE_MOBILE, 99, "MOBILE");
        assertEquals(NetType.NA, NetType.getNetWorkType(app));
        // With no active network the result is NONET, which is different from NA.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(NetType.NONET, NetType.getNetWorkType(app));
    }

    @Test
    public void simOperatorMapsToCarrier() {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // The expected Carrier for each operator code comes only from these assertions; an
        // operator code that is not mapped gives NA.
        shadowOf(tm).setSimOperator("46001");
        assertEquals(Carrier.CUCC, Carrier.getMobileSP(app));
        shadowOf(tm).setSimOperator("31026");
        assertEquals(Carrier.NA, Carrier.getMobileSP(app));
    }
}
