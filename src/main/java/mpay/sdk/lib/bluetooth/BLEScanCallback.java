package mpay.sdk.lib.bluetooth;

import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;

import mpay.sdk.lib.model.DevItem;

/**
 * 包內作用：
 * BLE掃描設備處理callback
 */
final class BLEScanCallback implements LeScanCallback {
    private BLEdevice bleDevice;

    BLEScanCallback(BLEdevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // The DevItem is built on every scan result; only a device the list did not already hold
        // reaches the listener, so repeated advertisements are reported once.
        DevItem item = new DevItem(device.getName(), device.getAddress(), device.getBondState() == BluetoothDevice.BOND_BONDED, rssi);
        if (bleDevice.scanStateListener != null && bleDevice.addDevice(item)) {
            bleDevice.scanStateListener.onBluetoothDeviceFound(item);
        }
    }
}
