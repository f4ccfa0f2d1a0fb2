/*
 * Replacement for the controller's BLE SDK, which can't be had: the callbacks that BleWrapper
 * reports to its user, named as ComBleWrapper overrides them.
 */
package com.etek.ble;

public interface BleWrapperEvent {
    void onInitBleWrapperFail();

    void onBleDeviceState(BleWrapper.eBleState state, String address);

    void onScaning(int times);

    void onGSensorRawData(String address, byte[] rawdata);

    void OnGSensorInfo(String address, int x, int y, int z, int nreo);

    void OnGSensorInfoTwelve(String address, int x, int y, int z, int nreo);

    void onScanBleDev(String name, String address);

    void onReadMacState(String address, boolean state, byte[] pBuff);

    void onWriteMacState(String address, boolean state);

    void onTestInfo(int i1, int i2, int j1, int h);

    void onKeyEevent(String address, int key1, int key2, int key3, int key4, int key5);
}
