/*
 * Drives the Bluetooth plug-in features through Page against Robolectric's shadow adapter and the
 * devices Device provides. It checks the status tips a link goes through and that written hex
 * commands come back on the data callback. It also checks how switching, polling, closing and new
 * searches open and close GATT links. Helpers register the callbacks "s" and "d", collect tips
 * from the status messages, and inspect the shadows for a running LE scan, a closed link or
 * notifications on the newest link. A device's links are counted by their index in its list of
 * GATT connections, so index 0 is its first link.
 */
package cn.veltatra.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import host.Device;
import host.Page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * The final tip of a link; awaiting a status that contains it marks the link as complete.
     */
    private static final String LINKED = "数据通知成功，已经完成链接";
    /**
     * Every tip a first link goes through, in order; tips() must equal this list exactly, so any
     * extra status message fails the test.
     */
    private static final List<String> HANDSHAKE = Arrays.asList("正在扫描中,已经发现了Apitor设备", "设备已链接，开始发现服务",
            "设备已链接，已经发现了服务，开始验证密码", "密码验证成功", LINKED);

    private final Page page = new Page();
    private BluetoothDevice a1;
    private BluetoothDevice toy;
    private BluetoothDevice b2;

    @Before
    public void setUp() {
        Device.setUp();
        a1 = Device.robots.devices.get(0);
        // Where a test checks the device at index 1, it must never get a GATT link; only the
        // devices at indices 0 and 2 are ever linked.
        toy = Device.robots.devices.get(1);
        b2 = Device.robots.devices.get(2);
    }

    /** Init, open, and the status and data callbacks "s" and "d" registered with their flag. */
    private void openAndRegister(String feature) throws Exception {
        // The feature reports not initialised before Plugin_Init, so each test begins with a
        // plug-in that has not been set up.
        assertEquals("false", page.call(feature, "Plugin_IsInit"));
        assertEquals("true", page.call(feature, "Plugin_Init"));
        assertEquals("true", page.call(feature, "Plugin_Open"));
        assertEquals("true", page.call(feature, "Plugin_IsInit"));
        assertEquals("true", page.call(feature, "Plugin_IsEnable"));
        // The trailing true is the flag that lets the callback reach the page;
        // callbacksNeedTheirFlag shows that without it nothing arrives.
        page.call(feature, "Plugin_RegOnStatusChanged", "s", true);
        page.call(feature, "Plugin_RegOnNewDataReceived", "d", true);
    }

    private List<String> tips() throws Exception {
        List<String> tips = new ArrayList<>();
        for (String message : page.callbacks("s")) {
            // Each status message is JSON, and only its statusTip is kept, in arrival order.
            tips.add(new JSONObject(message).getString("statusTip"));
        }
        return tips;
    }

    /** Discovery connects Apitor-A1 with the whole handshake, in the class's order. */
    private void assertLinksFirstRobot(String feature) throws Exception {
        assertEquals("true", page.call(feature, "Plugin_StartDiscovering"));
        // Awaiting from message 0, the first linked status must contain the expected robot name.
        assertTrue(page.await("s", LINKED, 0).contains("Apitor-A1"));
        assertEquals(HANDSHAKE, tips());
    }

    /** Switching gives true and links that robot anew. */
    private void assertSwitchLinks(String feature, String robot) throws Exception {
        // The count of status messages so far is the starting point handed to await, so a linked
        // status from before the switch does not count.
        int since = page.callbacks("s").size();
        assertEquals("true", page.call(feature, "Plugin_SwitchNextDevice"));
        assertTrue(page.await("s", LINKED, since).contains(robot));
    }

    private void assertEchoes(String feature, String robot) throws Exception {
        // the link is complete once the descriptor write is answered
        Thread.sleep(100);
        // The same starting-point count is taken for the data callback, so an older echo cannot
        // satisfy the await.
        int since = page.callbacks("d").size();
        // The command is hex text, and the data message must carry the same hex and the name of
        // the robot that answered.
        assertEquals("true", page.call(feature, "Plugin_WriteValue", "a1b2"));
        String data = page.await("d", "a1b2", since);
        assertEquals(robot, new JSONObject(data).getString("deviceName"));
    }

    private static boolean scanning() {
        // A registered LE scan callback on the shadow adapter means a scan is running.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    /** Once the classic discovery that StartDiscovering began is over, a poll may start a scan. */
    private static void awaitEndOfDiscovery() throws InterruptedException {
        Page.waitFor("end of discovery", () -> !BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    private static boolean closed(BluetoothDevice device, int link) {
        // link is the index in the device's GATT list, in order of connection.
        return shadowOf(shadowOf(device).getBluetoothGatts().get(link)).isClosed();
    }

    private static boolean notifying(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // True once the newest link's latest written bytes equal the enable-notification value.
        return !gatts.isEmpty() && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes());
    }

    @Test
    public void bluetoothConnectsTheStrongestRobotAfterItsSearch() throws Exception {
        openAndRegister("ApitorBluetooth");
        assertEquals("true", page.call("ApitorBluetooth", "Plugin_StartDiscovering"));
        String linked = page.await("s", LINKED, 0);
        assertEquals("Apitor-A1", new JSONObject(linked).getString("deviceName"));
        // Only the device at index 0 is linked, and the other two never get a GATT connection.
        assertTrue(shadowOf(toy).getBluetoothGatts().isEmpty());
        assertTrue(shadowOf(b2).getBluetoothGatts().isEmpty());

        assertEchoes("ApitorBluetooth", "Apitor-A1");
        page.await("s", "有数据", 0);
        // commands queued in a row all reach the robot, one write at a time
        int since = page.callbacks("d").size();
        // Both writes are sent back to back, and the two awaits share one starting count, so they
        // accept the echoes in either order.
        page.call("ApitorBluetooth", "Plugin_WriteValue", "c3d4");
        page.call("ApitorBluetooth", "Plugin_WriteValue", "e5f6");
        page.await("d", "c3d4", since);
        page.await("d", "e5f6", since);

        assertEquals("true", page.call("ApitorBluetooth", "Plugin_Close"));
        // Close disconnects the link; whether the GATT object itself is closed is checked only
        // after the next search.
        assertFalse(shadowOf(shadowOf(a1).getBluetoothGatts().get(0)).isConnected());
        // a new search closes the old link
        page.call("ApitorBluetooth", "Plugin_StartDiscovering");
        assertTrue(closed(a1, 0));
    }

    @Test
    public void bluetoothBackWorksThroughTheAppsCore() throws Exception {
        openAndRegister("ApitorBluetoothBack");
        assertLinksFirstRobot("ApitorBluetoothBack");
        // This feature's status poll returns the last status message, which still holds the linked
        // tip.
        assertTrue(((String) page.call("ApitorBluetoothBack", "Plugin_GetCurStatus")).contains(LINKED));
        assertEchoes("ApitorBluetoothBack", "Apitor-A1");
        // while Apitor-A1, which sent the data, stays linked, a poll gives the last status and scans for no other
        awaitEndOfDiscovery();
        assertTrue(((String) page.call("ApitorBluetoothBack", "Plugin_GetCurStatus")).contains(LINKED));
        assertFalse(scanning());

        // the only robot found is connected again, on a new link
        assertSwitchLinks("ApitorBluetoothBack", "Apitor-A1");
        // The switch made a new GATT link to the same device and closed link 0.
        assertTrue(closed(a1, 0));
        // once it is gone, a poll scans again
        List<BluetoothGatt> links = shadowOf(a1).getBluetoothGatts();
        // Simulates the newest link dropping, so the next poll has no linked robot and starts an
        // LE scan.
        shadowOf(links.get(links.size() - 1)).notifyDisconnection(a1.getAddress());
        page.call("ApitorBluetoothBack", "Plugin_GetCurStatus");
        assertTrue(scanning());
        assertEquals("true", page.call("ApitorBluetoothBack", "Plugin_StopDiscovering"));
        assertEquals("true", page.call("ApitorBluetoothBack", "Plugin_Close"));
    }

    @Test
    public void bluetooth2SwitchesToAnotherRobotAndNeverConnectsOthers() throws Exception {
        openAndRegister("ApitorBluetooth2");
        assertLinksFirstRobot("ApitorBluetooth2");
        assertEchoes("ApitorBluetooth2", "Apitor-A1");

        // on the link page a new search lists the other robot but links it not while Apitor-A1 is linked
        awaitEndOfDiscovery();
        // The extra true makes this poll start a new search, unlike the plain polls in the other
        // tests.
        page.call("ApitorBluetooth2", "Plugin_GetCurStatus", "true");
        Page.waitFor("the search to stop at Apitor-B2", () -> !scanning());
        assertTrue(tips().contains("正在扫描中,发现非Apitor设备"));
        assertTrue(shadowOf(b2).getBluetoothGatts().isEmpty());

        // Apitor-B2 is linked by indication
        assertSwitchLinks("ApitorBluetooth2", "Apitor-B2");
        // Switching away both disconnects and closes the old link.
        assertFalse(shadowOf(shadowOf(a1).getBluetoothGatts().get(0)).isConnected());
        assertTrue(closed(a1, 0));
        assertEchoes("ApitorBluetooth2", "Apitor-B2");
        assertTrue(shadowOf(toy).getBluetoothGatts().isEmpty());

        // a search stopped at once ends its scan and its discovery
        awaitEndOfDiscovery();
        // Start and stop with nothing in between, after which both the LE scan and classic
        // discovery must be over.
        page.call("ApitorBluetooth2", "Plugin_StartDiscovering");
        assertEquals("true", page.call("ApitorBluetooth2", "Plugin_StopDiscovering"));
        assertFalse(scanning());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals("true", page.call("ApitorBluetooth2", "Plugin_Close"));
    }

    @Test
    public void bluetoothUnder21ConnectsAndReconnectsTheOnlyRobot() throws Exception {
        openAndRegister("ApitorBluetoothUnder21");
        assertLinksFirstRobot("ApitorBluetoothUnder21");
        assertTrue(((String) page.call("ApitorBluetoothUnder21", "Plugin_GetCurStatus")).contains(LINKED));

        assertSwitchLinks("ApitorBluetoothUnder21", "Apitor-A1");
        assertTrue(closed(a1, 0));
        assertEquals("true", page.call("ApitorBluetoothUnder21", "Plugin_StopDiscovering"));
    }

    @Test
    public void bluetoothOver21ConnectsTheFirstRobotItScans() throws Exception {
        openAndRegister("ApitorBluetoothOver21");
        // with Bluetooth switched off (and no LE scans while it is off) there is no search
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("false", page.call("ApitorBluetoothOver21", "Plugin_StartDiscovering"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(true);
        assertEquals("true", page.call("ApitorBluetoothOver21", "Plugin_StartDiscovering"));
        // Notifications being enabled on the first device's newest link shows it was linked.
        Page.waitFor("notifications from Apitor-A1", () -> notifying(a1));
        // This feature's poll answers true rather than a JSON status.
        assertEquals("true", page.call("ApitorBluetoothOver21", "Plugin_GetCurStatus"));
        assertEquals("true", page.call("ApitorBluetoothOver21", "Plugin_SwitchNextDevice"));
        // The switch reconnects the only robot on a second link and closes the first one.
        assertEquals(2, shadowOf(a1).getBluetoothGatts().size());
        assertTrue(closed(a1, 0));
        // A second switch answers false, and the device at index 1 has still never been linked.
        assertEquals("false", page.call("ApitorBluetoothOver21", "Plugin_SwitchNextDevice"));
        assertTrue(shadowOf(toy).getBluetoothGatts().isEmpty());
        assertEquals("true", page.call("ApitorBluetoothOver21", "Plugin_StopDiscovering"));
    }

    @Test
    public void callbacksNeedTheirFlag() throws Exception {
        page.call("ApitorBluetoothBack", "Plugin_Init");
        page.call("ApitorBluetoothBack", "Plugin_Open");
        // Status is registered without a flag and data with false, so neither callback may reach
        // the page.
        page.call("ApitorBluetoothBack", "Plugin_RegOnStatusChanged", "s");
        page.call("ApitorBluetoothBack", "Plugin_RegOnNewDataReceived", "d", false);
        page.call("ApitorBluetoothBack", "Plugin_StartDiscovering");
        Page.waitFor("notifications from Apitor-A1", () -> notifying(a1));
        Thread.sleep(100);
        assertEquals("true", page.call("ApitorBluetoothBack", "Plugin_WriteValue", "a1b2"));
        // The written command is seen directly on link 0, so the write happened even though no
        // callback is delivered.
        Page.waitFor("echo", () -> Arrays.equals(new byte[]{(byte) 0xa1, (byte) 0xb2},
                shadowOf(shadowOf(a1).getBluetoothGatts().get(0)).getLatestWrittenBytes()));
        // Gives any callback time to arrive before checking that none did.
        Thread.sleep(300);
        assertTrue(page.webview.callbacks.isEmpty());
        // The status remains readable by polling even with no callbacks.
        assertEquals(1, new JSONObject((String) page.call("ApitorBluetoothBack", "Plugin_GetCurStatus")).getInt("statusCode"));
    }
}
