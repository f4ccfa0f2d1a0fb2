/*
 * Bridges a Unity scene and a BLE sensor device through the BleWrapper library: Unity calls the
 * static entry points, and results go back to the Unity object "GSensorPlugin#" through
 * UnitySendMessage. InitGSensor has to run first, because it creates the single shared BleWrapper
 * that every other entry point uses, and until then that field is null. The wrapper's callbacks
 * update shared static state: the connection flag, the last connected address and the list of
 * scanned devices. The other entry points start or stop scans, connect, toggle vibration and
 * choose a sensor data format, and most of them post their work to the Unity activity's UI thread.
 * The chosen format, stored in NumBits, decides which of the three sensor callbacks forwards
 * readings to Unity as OnXDegreeEvent.
 */
package com.solvenex.belshooting;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import com.etek.ble.BleWrapper;
import com.etek.ble.BleWrapperEvent;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class ComBleWrapper extends UnityPlayerActivity {
    /**
     * Captured once when the class is initialized; the BleWrapper constructor and every UI-thread
     * post use this activity.
     */
    public static final Activity sUnityActivity = UnityPlayer.currentActivity;
    private static BleWrapper mBLeWrapper = null;
    /**
     * Selected data format set by onsetGSensorData: 1, 2 or 3 enables forwarding from the 12-bit,
     * 8-bit or raw callback respectively, and any other value forwards nothing.
     */
    static int NumBits=0;
    /**
     * Address from the latest Connected or Connecting state, used as the target of vibration
     * commands.
     */
    private static String mac_address = "";
    /**
     * True after Connected or Connecting, false after Disconnect or ConnectFail; it gates scan
     * progress messages and onUnityStopScan.
     */
    private static boolean bConnected = false;
    private static boolean bSendOnOff = false;
    /**
     * Entries of the form "address | name" in discovery order, cleared at the start of each scan.
     */
    private static List<String> mBleLists = new ArrayList<String>();

    private static void initBleService()
    {
        Log.d("BleMessageOuput", "OnAndroid initBleService() ");
        // The guard makes initialization happen once; later calls neither rebuild the wrapper nor
        // recheck Bluetooth.
        if (mBLeWrapper == null) {
            // The callbacks below report to Unity through OnCONNECTNotificationEvent,
            // OnXDegreeEvent, OnRceiveDeviceNameEvent and the five OnKeyNButtonEvent methods.
            mBLeWrapper = new BleWrapper(sUnityActivity, new BleWrapperEvent() {

                @Override
                public void onInitBleWrapperFail() {
                    Log.d("BleMessageOuput", "OnAndroid onBleInitFail ");
                    String strInfo = "onBleInitFail 初始化BLE失败 ";
                    UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnCONNECTNotificationEvent", strInfo);
                }
                @Override
                public void onBleDeviceState(BleWrapper.eBleState state, String address) {
                    String strInfo = "";
                    switch (state)
                    {
                        case eBleState_Disconnect:
                            bConnected = false;
                            strInfo = "eBleState_Disconnect";
                            break;
                        case eBleState_Connected:
                            mac_address = address;
                            bConnected = true;
                            strInfo = "eBleState_Connected";
                            break;
                        // Connecting is handled like Connected: the address is stored and the flag
                        // set, which already stops scan progress messages.
                        case eBleState_Connecting:
                            mac_address = address;
                            bConnected = true;
                            strInfo = "eBleState_Connecting";
                            break;
                        case eBleState_ConnectFail:
                            bConnected = false;
                            strInfo = "eBleState_ConnectFail";
                            break;
                    }
                    // Any state not matched by the switch leaves strInfo empty, so nothing is sent
                    // to Unity.
                    if (!strInfo.isEmpty())
                        UnityPlayer.UnitySendMessage("GSensorPlugin#","OnCONNECTNotificationEvent", strInfo);
                }

                @Override
                public void onScaning(int times) {
                    // Progress messages stop once a device is connected or connecting.
                    if(!bConnected) {
                        String strTemp = "扫描中 : " + times;
                        UnityPlayer.UnitySendMessage("GSensorPlugin#","OnCONNECTNotificationEvent", strTemp);
                    }
                }

                @Override
                public void onGSensorRawData(String address, byte[] rawdata) {
                    final char[] hexArray = "0123456789ABCDEF".toCharArray();
                    // Each byte becomes two uppercase hex digits, high nibble first, so bytes
                    // {0x01, 0xAB} give "01AB"; masking with 0xFF turns a negative byte such as -1
                    // into 255, which gives "FF".
                    char[] hexChars = new char[rawdata.length * 2];
                    for ( int j = 0; j < rawdata.length; j++ ) {
                        int v = rawdata[j] & 0xFF;
                        hexChars[j * 2] = hexArray[v >>> 4];
                        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
                    }
                    String  display = new String(hexChars);
                    Log.d("BleMessageOuput", "OnAndroid OnGSensorInfo onGSensorRawDat  "+display);
                    // Raw data goes to Unity only when format 3 is selected; otherwise it is only
                    // logged.
                    if(NumBits==3)
                        UnityPlayer.UnitySendMessage("GSensorPlugin#","OnXDegreeEvent",display);

                }
                @Override
                public void OnGSensorInfo(String address,int x, int y, int z,int nreo) {
                    // Sent as comma-separated "x,y,z", for example "12,-4,63", and only when
                    // format 2 is selected.
                    String  display = String.format("%d,%d,%d",x,y,z);
                    Log.d("BleMessageOuput", "OnAndroid OnGSensorInfo "+display+" "+NumBits);
                    if(NumBits==2)
                        UnityPlayer.UnitySendMessage("GSensorPlugin#","OnXDegreeEvent",display);
                }
                @Override
                public void OnGSensorInfoTwelve(String address,int x, int y, int z,int nreo) {
                    // Unlike the 8-bit callback, this string ends with a space, so the output
                    // looks like "10,-3,256 ".
                    String  display = String.format("%d,%d,%d ",x, y, z);
                    Log.d("BleMessageOuput", "OnAndroid OnGSensorInfoTwelve "+display+"  "+NumBits);
                    if(NumBits==1)
                        UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnXDegreeEvent", display);
                }

                @Override
                public void onScanBleDev(String name, String address) {
                    // The new entry is read back and sent at once, so Unity receives one "address
                    // | name" string per discovered device.
                    mBleLists.add(address +" | "+name);
                    String temp = mBleLists.get(mBleLists.size() -1);
                    UnityPlayer.UnitySendMessage("GSensorPlugin#","OnRceiveDeviceNameEvent",temp);
                }

                @Override
                public void onReadMacState(String address, boolean state, byte[] pBuff)
                {

                }

                @Override
                public void onWriteMacState(String address,boolean state)
                {

                }
                @Override
                public void onTestInfo(int i1, int i2, int j1, int h)
                {

                }
                @Override
                public void onKeyEevent(String address,final int key1, final int key2, final int key3, final int key4, final int key5) {
                    // A negative value means this key is not reported and nothing is sent. Zero
                    // sends "0" and any other value sends "1", so 2 sends "1" and -1 sends
                    // nothing. The same rule applies to each of the five keys.
                    if(key1 > -1)
                    {
                        if(key1 != 0)
                            UnityPlayer.UnitySendMessage("GSensorPlugin#","OnKey1ButtonEvent","1");
                        else
                            UnityPlayer.UnitySendMessage("GSensorPlugin#","OnKey1ButtonEvent","0");
                    }
                    if(key2 > -1)
                    {
                        if(key2 != 0)
                            UnityPlayer.UnitySendMessage("GSensorPlugin#","OnKey2ButtonEvent","1");
                        else
                            UnityPlayer.UnitySendMessage("GSensorPlugin#","OnKey2ButtonEvent","0");
                    }
                    if(key3 > -1)
                    {
                        if(key3 != 0)
                            UnityPlayer.UnitySendMessage("GSensorPlugin#","OnKey3ButtonEvent","1");
                        else
                            UnityPlayer.UnitySendMessage("GSensorPlugin#","OnKey3ButtonEvent","0");
                    }
                    if(key4 > -1)
                    {
                        if(key4 != 0)
                            UnityPlayer.UnitySendMessage("GSensorPlugin#","OnKey4ButtonEvent","1");
                        else
                            UnityPlayer.UnitySendMessage("GSensorPlugin#","OnKey4ButtonEvent","0");
                    }
                    if(key5 > -1)
                    {
                        if(key5 != 0)
                            UnityPlayer.UnitySendMessage("GSensorPlugin#","OnKey5ButtonEvent","1");
                        else
                            UnityPlayer.UnitySendMessage("GSensorPlugin#","OnKey5ButtonEvent","0");
                    }

                }

            });

            // Runs only on first creation, right after the wrapper is built.
            mBLeWrapper.checkBluetoothEnable();
        }
    }

    public static void InitGSensor()
    {
        Log.d("BleMessageOuput", "OnAndroid InitGSensor ");
        // Creation is posted to the UI thread, so the wrapper may not exist yet when InitGSensor
        // returns.
        sUnityActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                initBleService();
            }

        });
    }

    public static void onUnityStartScan()
    {
        Log.d("BleMessageOuput", "OnAndroid onUnityStartScan() ");
        // This notice is sent on the calling thread before the UI-thread work below starts.
        UnityPlayer.UnitySendMessage("GSensorPlugin#","OnCONNECTNotificationEvent", "unity Plugin  Search your Bluetooth !!!!");
        sUnityActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Any running scan and the current device are closed and the old list is cleared
                // before the new scan starts, so the list holds only devices found by this scan.
                mBLeWrapper.stopScan();
                mBLeWrapper.closeCurDevices();
                mBleLists.clear();
                mBLeWrapper.startScan(20);
            }
        });
    }

    public static void onUnityStopScan()
    {
        // When no device is connected or connecting, the call does nothing.
        if(bConnected) {
            sUnityActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mBLeWrapper.closeCurDevices();
                }
            });
        }
    }

    public static void onUnityColiderEngine(boolean bVibrate)
    {
        // The flag goes into a static field that is read when the posted task runs, so a second
        // call made before then makes both tasks send the later value.
        bSendOnOff = bVibrate;
        sUnityActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mBLeWrapper.setVibratesEx(mac_address, bSendOnOff);
            }
        });
    }

    public static void onChoseToConnectDevice(int nNum)
    {
        Log.d("BleMessageOuput", "OnAndroid onChoseToConnectDevice "+nNum);
        // Unlike most entry points, this calls the wrapper directly on the caller's thread.
        mBLeWrapper.connectBleDevice(nNum);
    }
    public static void onsetGSensorData(int chose)
    {
        Log.d("BleMessageOuput", "OnAndroid OnGSensorInfo  onsetGSensorData "+chose);
        // NumBits is updated even for values outside 1 to 3; such a value switches off all sensor
        // forwarding and leaves the wrapper's format unchanged.
        NumBits = chose;
        switch(chose)
        {
            case 1:
                mBLeWrapper.setGSensorData(BleWrapper.eDataType.eDataType_12bit);
                break;
            case 2:
                mBLeWrapper.setGSensorData(BleWrapper.eDataType.eDataType_8bit);
                break;
            case 3:
                mBLeWrapper.setGSensorData(BleWrapper.eDataType.eDataType_rawdata);
                break;
        }
    }
    public static void onsetBlueCheck()
    {
        sUnityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reruns the Bluetooth enable check that initBleService performs only once.
                mBLeWrapper.checkBluetoothEnable();
            }
        });
    }
    public static void onGetBlueState()
    {
        sUnityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reports "BluetoothInNot" both when the device has no adapter and when the
                // adapter is disabled, and "BluetoothSuccessful" otherwise.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (null == bluetoothAdapter) {
                    UnityPlayer.UnitySendMessage("GSensorPlugin#","OnCONNECTNotificationEvent", "BluetoothInNot");
                   return;
                }
                else {
                    if (!bluetoothAdapter.isEnabled()) {
                        UnityPlayer.UnitySendMessage("GSensorPlugin#","OnCONNECTNotificationEvent", "BluetoothInNot");
                        return;
                    }
                    else
                    {
                        UnityPlayer.UnitySendMessage("GSensorPlugin#","OnCONNECTNotificationEvent", "BluetoothSuccessful");
                    }
                }

            }

        });
    }
}
