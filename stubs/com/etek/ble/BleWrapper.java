/*
 * Replacement for the controller's BLE SDK, which can't be had: own code over android.bluetooth
 * with only the members that ComBleWrapper uses. It scans for LE devices, connects to one, and
 * turns its frames into G-sensor and key callbacks.
 */
package com.etek.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleWrapper {
    public enum eBleState { eBleState_Disconnect, eBleState_Connecting, eBleState_Connected, eBleState_ConnectFail }

    public enum eDataType { eDataType_12bit, eDataType_8bit, eDataType_rawdata }

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Activity mActivity;
    private final BleWrapperEvent mEvent;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Devices of the current scan, in the order they were reported. */
    private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    private eDataType mDataType = eDataType.eDataType_8bit;
    private int mScanSeconds;
    private int mScanTicks;
    private BluetoothGatt mGatt;
    private boolean mConnected;
    private BluetoothGattCharacteristic mWriteChar;

    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            for (BluetoothDevice known : mDevices) {
                if (known.getAddress().equals(device.getAddress()))
                    return;
            }
            mDevices.add(device);
            mEvent.onScanBleDev(device.getName(), device.getAddress());
        }
    };

    private final Runnable mScanTick = new Runnable() {
        @Override
        public void run() {
            mScanTicks++;
            if (mScanTicks >= mScanSeconds) {
                stopScan();
                return;
            }
            mEvent.onScaning(mScanTicks);
            mHandler.postDelayed(this, 1000);
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (gatt != mGatt)
                return;
            String address = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                mEvent.onBleDeviceState(eBleState.eBleState_Connected, address);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                boolean wasConnected = mConnected;
                forgetDevice();
                gatt.close();
                mEvent.onBleDeviceState(wasConnected ? eBleState.eBleState_Disconnect : eBleState.eBleState_ConnectFail, address);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic notifyChar = null;
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int props = c.getProperties();
                    if (notifyChar == null && (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                        notifyChar = c;
                    if (mWriteChar == null && (props & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
                        mWriteChar = c;
                }
            }
            if (notifyChar == null)
                return;
            gatt.setCharacteristicNotification(notifyChar, true);
            BluetoothGattDescriptor config = notifyChar.getDescriptor(CLIENT_CONFIG);
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            onFrame(gatt.getDevice().getAddress(), c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            onFrame(gatt.getDevice().getAddress(), value);
        }
    };

    public BleWrapper(Activity activity, BleWrapperEvent event) {
        mActivity = activity;
        mEvent = event;
    }

    public void checkBluetoothEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            mEvent.onInitBleWrapperFail();
        else if (!adapter.isEnabled())
            mActivity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    public void startScan(int seconds) {
        stopScan();
        mDevices.clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return;
        mScanSeconds = seconds;
        mScanTicks = 0;
        adapter.startLeScan(mScanCallback);
        mHandler.postDelayed(mScanTick, 1000);
    }

    public void stopScan() {
        mHandler.removeCallbacks(mScanTick);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
            adapter.stopLeScan(mScanCallback);
    }

    /** Connects to the device at this place of the current scan's list, counted from 0. */
    public void connectBleDevice(int index) {
        BluetoothDevice device = mDevices.get(index);
        mConnected = false;
        mEvent.onBleDeviceState(eBleState.eBleState_Connecting, device.getAddress());
        mGatt = device.connectGatt(mActivity, false, mGattCallback);
    }

    public void setGSensorData(eDataType type) {
        mDataType = type;
        write((byte) 0x02, (byte) (type.ordinal() + 1));
    }

    public void setVibratesEx(String address, boolean on) {
        if (mConnected && mGatt.getDevice().getAddress().equals(address))
            write((byte) 0x01, (byte) (on ? 1 : 0));
    }

    public void closeCurDevices() {
        BluetoothGatt gatt = mGatt;
        if (gatt == null)
            return;
        forgetDevice();
        gatt.disconnect();
        gatt.close();
        mEvent.onBleDeviceState(eBleState.eBleState_Disconnect, gatt.getDevice().getAddress());
    }

    private void forgetDevice() {
        mGatt = null;
        mConnected = false;
        mWriteChar = null;
    }

    private void write(byte... command) {
        if (!mConnected || mWriteChar == null)
            return;
        mWriteChar.setValue(command);
        mGatt.writeCharacteristic(mWriteChar);
    }

    private void onFrame(String address, byte[] frame) {
        if (frame[0] == 0x02) {
            mEvent.onKeyEevent(address, key(frame[1]), key(frame[2]), key(frame[3]), key(frame[4]), key(frame[5]));
        } else if (frame[0] == 0x01) {
            int seq = frame[1] & 0xFF;
            switch (mDataType) {
                case eDataType_8bit:
                    mEvent.OnGSensorInfo(address, frame[2], frame[3], frame[4], seq);
                    break;
                case eDataType_12bit:
                    mEvent.OnGSensorInfoTwelve(address, twelveBit(frame, 2), twelveBit(frame, 4), twelveBit(frame, 6), seq);
                    break;
                case eDataType_rawdata:
                    mEvent.onGSensorRawData(address, frame);
                    break;
            }
        }
    }

    /** A key's state byte; 0xFF means the key is not reported. */
    private static int key(byte b) {
        return b == (byte) 0xFF ? -1 : b & 0xFF;
    }

    /** The low 12 bits of the big-endian pair at i, read as a signed 12-bit number. */
    private static int twelveBit(byte[] frame, int i) {
        int v = ((frame[i] & 0x0F) << 8) | (frame[i + 1] & 0xFF);
        return v >= 0x800 ? v - 0x1000 : v;
    }
}
