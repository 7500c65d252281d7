/*
 * Checks the system feature against Robolectric shadows. Wi-Fi and location answers follow the
 * shadow services, the IP comes from the real host's network interfaces, and the settings actions
 * start activities whose intents the shadow application records.
 */
package cn.veltatra.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import host.Device;
import host.Page;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {

    private final Page page = new Page();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Device.setUp();
    }

    @Test
    public void wifiAndLocationFollowTheDevice() throws Exception {
        // Wi-Fi starts out connected, and replacing the Wi-Fi network info with a disconnected one
        // turns the answer to false.
        assertEquals("true", page.call("ApitorSystem", "Plugin_IsWifiConnected"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals("false", page.call("ApitorSystem", "Plugin_IsWifiConnected"));

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS on with the network provider off gives true, both off gives false, and only the
        // network provider on gives true again, so either provider alone is enough.
        assertEquals("true", page.call("ApitorSystem", "Plugin_IsLocationOpend"));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("false", page.call("ApitorSystem", "Plugin_IsLocationOpend"));
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals("true", page.call("ApitorSystem", "Plugin_IsLocationOpend"));
    }

    @Test
    public void ipIsANonLoopbackAddressOfThisMachine() throws Exception {
        // Robolectric runs on the host JVM, so the address must belong to one of this machine's
        // interfaces, which getByInetAddress confirms.
        InetAddress ip = InetAddress.getByName(Page.string(page.call("ApitorSystem", "Plugin_GetIP")));
        assertTrue(ip instanceof Inet4Address);
        assertFalse(ip.isLoopbackAddress());
        assertTrue(NetworkInterface.getByInetAddress(ip) != null);
    }

    @Test
    public void opensTheSettingsScreens() throws Exception {
        assertEquals("true", page.call("ApitorSystem", "Plugin_GotoBluetooth"));
        // Started activities queue up on the shadow application and are read back in order, one
        // per action.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals("true", page.call("ApitorSystem", "Plugin_GotoLocationSetting"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
