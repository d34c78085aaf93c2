/*
 * Converts each scan result into a DevItem holding name, address, bonded flag and signal strength.
 * The item reaches the scan listener only when addDevice accepts it as new, so repeat results for
 * the same item are not reported again.
 */
package mpay.sdk.lib.bluetooth;

import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;

import mpay.sdk.lib.model.DevItem;

/**
 * 包內作用：
 * BT掃描設備處理callback
 */
final class CBScanCallback implements LeScanCallback {
    private CBdevice cbDevice;

    CBScanCallback(CBdevice cbDevice) {
        this.cbDevice = cbDevice;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        DevItem item = new DevItem(device.getName(), device.getAddress(), device.getBondState() == BluetoothDevice.BOND_BONDED, rssi);
        if (this.cbDevice.scanStateListener != null && this.cbDevice.addDevice(item)) {
            this.cbDevice.scanStateListener.onBluetoothDeviceFound(item);
        }
    }
}
