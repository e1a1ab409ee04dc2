/*
 * openSucc on success; onLoseConnect when the link ends, which PaymentExample also gets after
 * closeDevice.
 */
package smit.manager.impl;

import android.bluetooth.BluetoothDevice;

public interface OpenDeviceListener {

    void openSucc();

    void onLoseConnect(int type, BluetoothDevice device);

    void onError(int errCode, String errDesc);
}
