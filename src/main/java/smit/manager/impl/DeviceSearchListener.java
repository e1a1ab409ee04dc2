/*
 * discoverOneDevice fires for each device found, and discoverComplete fires once when the search
 * ends.
 */
package smit.manager.impl;

import android.bluetooth.BluetoothDevice;

public interface DeviceSearchListener {

    void discoverOneDevice(BluetoothDevice device);

    void discoverComplete();
}
