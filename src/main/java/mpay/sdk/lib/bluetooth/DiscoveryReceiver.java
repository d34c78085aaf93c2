/*
 * Turns classic discovery broadcasts into calls on the scan listener held by the shared CBdevice.
 * A found device becomes a DevItem and is reported only when addDevice accepts it. The end of
 * discovery is reported as scan over. Both events are dropped while no listener is set.
 */
package mpay.sdk.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mpay.sdk.lib.model.DevItem;

/**
 * 包內作用：
 * BT傳統掃描(discovery)的廣播receiver
 */
final class DiscoveryReceiver extends BroadcastReceiver {
    private CBdevice cbDevice;

    DiscoveryReceiver(CBdevice cbDevice) {
        this.cbDevice = cbDevice;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A broadcast without an RSSI extra yields Short.MIN_VALUE.
            int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
            // As for LE results, a device is reported only the first time it is added to the list.
            DevItem item = new DevItem(device.getName(), device.getAddress(), device.getBondState() == BluetoothDevice.BOND_BONDED, rssi);
            // Because of the short-circuit, no device is added to the list while the listener is
            // null.
            if (this.cbDevice.scanStateListener != null && this.cbDevice.addDevice(item)) {
                this.cbDevice.scanStateListener.onBluetoothDeviceFound(item);
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            if (this.cbDevice.scanStateListener != null) {
                this.cbDevice.scanStateListener.onBluetoothDeviceScanOver();
            }
        }
    }
}
