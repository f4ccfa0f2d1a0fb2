/*
 * Tests ComBleWrapper's static entry points with Robolectric's Bluetooth shadows acting as the
 * adapter, the devices and their GATT links. Each test calls the entry points and then checks two
 * things: what the game received, read back from the "Unity" log tag, and what was started or
 * written on the Android side. The tests share one activity and one wrapper, and run in name
 * order. setUp turns Bluetooth back on before each test. The static helpers scan, accept and frame
 * are also used by UnityHostExample.
 */
package com.solvenex.belshooting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * ComBleWrapper's static entry points, called as the game calls them. ComBleWrapper
 * reads UnityPlayer.currentActivity once and builds its wrapper once, and Robolectric keeps one
 * sandbox for all these tests: the activity is started once, and the tests run in the game's
 * order, so that test2 is the one that builds the wrapper.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ComBleWrapperTest {
    /**
     * Every state message the game gets starts with NOTE; SEARCH is the first message of each
     * scan.
     */
    private static final String NOTE = "GSensorPlugin#.OnCONNECTNotificationEvent: ";
    private static final String SEARCH = NOTE + "unity Plugin  Search your Bluetooth !!!!";

    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // currentActivity is static, so only the first test to run creates the activity and later
        // tests reuse it.
        if (UnityPlayer.currentActivity == null)
            Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The activity outlives the test that started it: what it starts goes to this test's record.
        ReflectionHelpers.setField(UnityPlayer.currentActivity, "mInstrumentation", ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Each test starts with Bluetooth on, and tests that need it off switch it off themselves.
        shadowOf(adapter).setEnabled(true);
    }

    @Test
    public void test1_onGetBlueStateTellsWhetherBluetoothIsOn() {
        ComBleWrapper.onGetBlueState();
        shadowOf(adapter).setEnabled(false);
        ComBleWrapper.onGetBlueState();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ComBleWrapper.onGetBlueState();
        // The same BluetoothInNot arrives whether Bluetooth is off or not supported at all, so the
        // game cannot tell these two cases apart.
        assertEquals(Arrays.asList(NOTE + "BluetoothSuccessful", NOTE + "BluetoothInNot", NOTE + "BluetoothInNot"), sent());
    }

    @Test
    public void test2_initGSensorBuildsTheWrapperOnceAndAsksToEnableBluetooth() {
        shadowOf(adapter).setEnabled(false);
        ComBleWrapper.InitGSensor();
        // getNextStartedActivity hands out each started intent once, so a null on the second check
        // means the second InitGSensor started nothing.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, startedActivity().getAction());
        ComBleWrapper.InitGSensor();
        assertNull(startedActivity());
    }

    @Test
    public void test3_onsetBlueCheckAsksAgainOrReportsNoAdapter() {
        // As test2 shows, a later InitGSensor starts no activity, so the enable request asserted
        // next comes from onsetBlueCheck alone.
        ComBleWrapper.InitGSensor();
        shadowOf(adapter).setEnabled(false);
        ComBleWrapper.onsetBlueCheck();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, startedActivity().getAction());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ComBleWrapper.onsetBlueCheck();
        // Only the failure is expected, because the earlier onsetBlueCheck with Bluetooth off only
        // starts the enable request and sends the game nothing.
        assertEquals(Arrays.asList(NOTE + "onBleInitFail 初始化BLE失败 "), sent());
    }

    @Test
    public void test4_onUnityStartScanListsEachNewDeviceAndEndsAfterTwentySeconds() {
        ComBleWrapper.InitGSensor();
        // The address ending in 01 is reported twice, but it is listed only once, so devices are
        // kept apart by address.
        BluetoothDevice[] devices = scan("00:11:22:33:44:01", "00:11:22:33:44:02", "00:11:22:33:44:01");
        idleSeconds(1);
        assertEquals(Arrays.asList(SEARCH, listed(devices[0]), listed(devices[1]), NOTE + "扫描中 : 1"), sent());

        ShadowLog.clear();
        // A new scan starts its list and its tick count again, so the device ending in 02 is
        // listed first and the progress restarts at 1.
        scan("00:11:22:33:44:02");
        idleSeconds(20);
        List<String> sent = sent();
        assertEquals(Arrays.asList(SEARCH, listed(devices[1]), NOTE + "扫描中 : 1"), sent.subList(0, 3));
        // After twenty seconds the last progress is 19, because the twentieth tick ends the scan
        // instead of reporting.
        assertEquals(NOTE + "扫描中 : 19", sent.get(sent.size() - 1));
        // An empty list shows that the LE scan callback was unregistered when the scan ended.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void test5_onChoseToConnectDeviceConnectsTheListedDevice() {
        ComBleWrapper.InitGSensor();
        BluetoothDevice[] devices = scan("00:11:22:33:44:01", "00:11:22:33:44:02");
        ShadowLog.clear();
        // Index 1 is the second listed device, the one ending in 02, and devices[0] gets no GATT,
        // so indexes count the current scan's list from 0.
        ComBleWrapper.onChoseToConnectDevice(1);
        shadowOf(devices[1]).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(Arrays.asList(NOTE + "eBleState_Connecting", NOTE + "eBleState_Connected"), sent());
        assertTrue(shadowOf(devices[0]).getBluetoothGatts().isEmpty());

        ShadowLog.clear();
        shadowOf(devices[1]).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // A drop after a good connection is reported as Disconnect, not ConnectFail.
        assertEquals(Arrays.asList(NOTE + "eBleState_Disconnect"), sent());
    }

    /**
     * NAME_ASCENDING runs this test after test5_onChoseToConnectDevice…, because "o" sorts before
     * "r".
     */
    @Test
    public void test5_refusedConnectionFailsAndScanProgressStillComes() {
        ComBleWrapper.InitGSensor();
        BluetoothDevice device = scan("00:11:22:33:44:01")[0];
        ShadowLog.clear();
        ComBleWrapper.onChoseToConnectDevice(0);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Arrays.asList(NOTE + "eBleState_Connecting", NOTE + "eBleState_ConnectFail"), sent());
        // A refusal before any connection is reported as ConnectFail, and the refused GATT is
        // still closed.
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());

        ShadowLog.clear();
        ComBleWrapper.onUnityStartScan();
        idleSeconds(1);
        // A scan after a failed connection still sends SEARCH and its one-second progress.
        assertEquals(Arrays.asList(SEARCH, NOTE + "扫描中 : 1"), sent());
    }

    @Test
    public void test6_onsetGSensorDataChoosesWhichSamplesReachTheGame() {
        BluetoothGatt gatt = connect();
        ShadowLog.clear();
        ComBleWrapper.onsetGSensorData(1);
        // The mode goes to the device as the command 0x02 followed by the mode number.
        assertArrayEquals(new byte[] {0x02, 1}, shadowOf(gatt).getLatestWrittenBytes());
        frame(gatt, 0x01, 7, 0x0F, 0xFF, 0x07, 0xFF, 0x08, 0x00);
        ComBleWrapper.onsetGSensorData(2);
        frame(gatt, 0x01, 8, 0xFD, 4, 5);
        ComBleWrapper.onsetGSensorData(3);
        frame(gatt, 0x01, 9, 0x0A, 0xFF);
        ComBleWrapper.onsetGSensorData(4);
        frame(gatt, 0x01, 10, 1, 2, 3);
        String x = "GSensorPlugin#.OnXDegreeEvent: ";
        // Mode 1 reads signed 12-bit pairs: 0x0FFF gives -1, 0x07FF gives 2047 and 0x0800 gives
        // -2048 (note the trailing space). Mode 2 reads signed bytes, so 0xFD gives -3. Mode 3
        // sends the whole frame as hex. Mode 4's frame produces no message.
        assertEquals(Arrays.asList(x + "-1,2047,-2048 ", x + "-3,4,5", x + "01090AFF"), sent());
    }

    @Test
    public void test7_keysReachTheGameUnlessUnreported() {
        BluetoothGatt gatt = connect();
        ShadowLog.clear();
        frame(gatt, 0x02, 1, 0, 0xFF, 2, 0);
        String key = "GSensorPlugin#.OnKey";
        // Key 3's 0xFF means it is not reported, so no OnKey3 message comes. Key 4's byte 2
        // reaches the game as 1.
        assertEquals(Arrays.asList(key + "1ButtonEvent: 1", key + "2ButtonEvent: 0", key + "4ButtonEvent: 1",
                key + "5ButtonEvent: 0"), sent());
    }

    @Test
    public void test8_onUnityColiderEngineSendsTheVibrationCommand() {
        BluetoothGatt gatt = connect();
        ComBleWrapper.onUnityColiderEngine(true);
        assertArrayEquals(new byte[] {0x01, 1}, shadowOf(gatt).getLatestWrittenBytes());
        ComBleWrapper.onUnityColiderEngine(false);
        // Vibration goes to the device as the command 0x01 followed by 1 for on or 0 for off.
        assertArrayEquals(new byte[] {0x01, 0}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void test9_onUnityStopScanClosesOnlyAConnectedDevice() {
        BluetoothGatt gatt = connect();
        ShadowLog.clear();
        ComBleWrapper.onUnityStopScan();
        assertEquals(Arrays.asList(NOTE + "eBleState_Disconnect"), sent());
        assertTrue(shadowOf(gatt).isClosed());
        ShadowLog.clear();
        ComBleWrapper.onUnityStopScan();
        // The second stop finds nothing connected, so it sends nothing.
        assertTrue(sent().isEmpty());
    }

    /** Starts a scan in which the devices at these addresses are seen, in this order. */
    static BluetoothDevice[] scan(BluetoothAdapter adapter, String... addresses) {
        ComBleWrapper.onUnityStartScan();
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        BluetoothDevice[] devices = new BluetoothDevice[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            devices[i] = adapter.getRemoteDevice(addresses[i]);
            shadowOf(devices[i]).setName("Pad" + addresses[i].substring(15));
            callback.onLeScan(devices[i], -50, new byte[0]);
        }
        return devices;
    }

    private BluetoothDevice[] scan(String... addresses) {
        return scan(adapter, addresses);
    }

    /** Connects the one device of a new scan. */
    private BluetoothGatt connect() {
        ComBleWrapper.InitGSensor();
        // A fresh address with a single device in the scan, so index 0 always picks it.
        BluetoothDevice device = scan("00:11:22:33:44:03")[0];
        ComBleWrapper.onChoseToConnectDevice(0);
        return accept(device);
    }

    /** The device accepts the connection and offers a notify characteristic and a writable one. */
    static BluetoothGatt accept(BluetoothDevice device) {
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // frame() takes the first characteristic of the first service, so the notify
        // characteristic must be added before the writable one.
        BluetoothGattCharacteristic frames = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // 0x2902 is the standard client characteristic configuration descriptor, the one written
        // to switch notifications on.
        frames.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(frames);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // Without this, the shadow does not accept enabling notification on this characteristic.
        shadowOf(gatt).allowCharacteristicNotification(frames);
        // Services are added before the connection succeeds, so the discovery that follows the
        // connection finds them.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    /** The device sends these bytes on its notify characteristic. */
    static void frame(BluetoothGatt gatt, int... bytes) {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            frame[i] = (byte) bytes[i];
        BluetoothGattCharacteristic frames = gatt.getServices().get(0).getCharacteristics().get(0);
        // Uses the callback form that carries the value as its own argument, so the
        // characteristic's stored value is not needed.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, frames, frame);
    }

    private static String listed(BluetoothDevice device) {
        return "GSensorPlugin#.OnRceiveDeviceNameEvent: " + device.getAddress() + " | " + device.getName();
    }

    private static void idleSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static Intent startedActivity() {
        // Returns null when nothing more was started through the activity that ComBleWrapper
        // holds.
        return shadowOf(ComBleWrapper.sUnityActivity).getNextStartedActivity();
    }

    /** What the game received, as "gameObject.method: message". */
    private static List<String> sent() {
        List<String> sent = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            sent.add(item.msg);
        return sent;
    }
}
