package com.solvenex.belshooting;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

/**
 * Plays the Unity game's part, as Unity can't run here: starts Unity's activity and calls the
 * plug-in's entry points in a game's order, while a controller answers through Robolectric's
 * Bluetooth shadows. It prints what the game receives (tag Unity) and the plug-in's log.
 * Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void play() {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ComBleWrapper.onGetBlueState();
        ComBleWrapper.InitGSensor();
        BluetoothDevice[] devices = ComBleWrapperTest.scan(adapter, "00:11:22:33:44:01", "00:11:22:33:44:02", "00:11:22:33:44:01");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        ComBleWrapper.onChoseToConnectDevice(1);
        BluetoothGatt gatt = ComBleWrapperTest.accept(devices[1]);
        ComBleWrapper.onsetGSensorData(1);
        ComBleWrapperTest.frame(gatt, 0x01, 1, 0x00, 0x10, 0x0F, 0xF0, 0x07, 0xFF);
        ComBleWrapper.onsetGSensorData(2);
        ComBleWrapperTest.frame(gatt, 0x01, 2, 0x05, 0xFB, 0x40);
        ComBleWrapper.onsetGSensorData(3);
        ComBleWrapperTest.frame(gatt, 0x01, 3, 0x05, 0xFB, 0x40);
        ComBleWrapperTest.frame(gatt, 0x02, 1, 0, 0xFF, 0, 1);
        ComBleWrapper.onUnityColiderEngine(true);
        System.out.println("The device got " + Arrays.toString(shadowOf(gatt).getLatestWrittenBytes()));
        ComBleWrapper.onUnityStopScan();
    }
}
