/*
 * Turns GATT callbacks from the Android stack into state on the shared BLEdevice and into messages
 * posted to the static handDataRecv handler on the main looper. A connect sets the connected flag
 * and starts service discovery. Discovery picks the first service UUID the peripheral offers and
 * starts enabling notifications, and each completed descriptor write moves that setup one step on.
 * Notification bytes and disconnects are forwarded as MESSAGE_READ and MESSAGE_DISCONNECTED, and a
 * failed or unmatched discovery is forwarded as MESSAGE_CONNECT_FAIL.
 */
package mpay.sdk.lib.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Message;
import android.util.Log;

/**
 * 包內作用：
 * BLE的數據通訊處理callback
 */
final class BLEGattCallback extends BluetoothGattCallback {
    /**
     * Owning device; the callbacks write its connected flag, gattService and stepIndex directly.
     */
    private BLEdevice bleDevice;

    BLEGattCallback(BLEdevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Message msg;
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            bleDevice.connected = true;
            if (BLEdevice.isDebugEnabled()) {
                Log.d("BLEdevice", "Connected from GATT server.");
            }
            // The discovery result arrives later in onServicesDiscovered, where notifications are
            // set up; a connect posts nothing to the handler here.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The previous flag is kept so a disconnect is reported only when a connection had
            // been up; a disconnect while connected was already false sends no message.
            boolean old = bleDevice.connected;
            bleDevice.connected = false;
            if (bleDevice.gatt != null) {
                gatt.close();
            }
            if (BLEdevice.isDebugEnabled()) {
                Log.d("BLEdevice", "Disconnected from GATT server.");
            }
            if (old) {
                msg = BLEdevice.handDataRecv.obtainMessage();
                msg.arg1 = device.MESSAGE_DISCONNECTED;
                BLEdevice.handDataRecv.sendMessage(msg);
            }
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        Message msg;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (BLEdevice.isDebugEnabled()) {
                Log.d("BLEdevice", "Discovered from GATT server.");
            }
            // Tries the five serviceUuids entries in order and stops at the first service found.
            // The index i is passed on: if only entry 2 matches, enableNotifications(2) runs and
            // the method returns without any message.
            for (int i = 0; i < 5; i++) {
                bleDevice.gattService = gatt.getService(bleDevice.serviceUuids[i]);
                Log.d("BLEdevice", "i-----" + i);
                if (bleDevice.gattService != null) {
                    Log.d("BLEdevice", "InitBledevice(i)" + i);
                    bleDevice.enableNotifications(i);
                    return;
                }
            }
            if (BLEdevice.isDebugEnabled()) {
                Log.d("BLEdevice", "Can't find valid service uuid-----");
            }
            // With no match the link is dropped and execution continues into the failure report
            // below.
            bleDevice.disconnect();
        }
        if (BLEdevice.isDebugEnabled()) {
            Log.d("BLEdevice", "onServicesDiscovered received: " + status);
        }
        msg = BLEdevice.handDataRecv.obtainMessage();
        // Sent when discovery failed or no service matched.
        msg.arg1 = device.MESSAGE_CONNECT_FAIL;
        BLEdevice.handDataRecv.sendMessage(msg);
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        String strUUIDForNotifyChar = characteristic.getUuid().toString();
        if (BLEdevice.isDebugEnabled()) {
            Log.i("BLEdevice", " strUUIDForNotifyChar " + strUUIDForNotifyChar);
        }
        // The array is posted to the handler as is; DeviceHandler turns it into hex and appends it
        // to the command buffer.
        byte[] buffer = characteristic.getValue();
        if (BLEdevice.isDebugEnabled()) {
            Log.i("BLEdevice", "----------character read buffer_len=" + buffer.length + "-----------");
        }
        Message msg = BLEdevice.handDataRecv.obtainMessage();
        // arg2 carries the byte count the handler converts.
        msg.arg1 = device.MESSAGE_READ;
        msg.obj = buffer;
        msg.arg2 = buffer.length;
        BLEdevice.handDataRecv.sendMessage(msg);
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Each completed descriptor write advances stepIndex, so notifications are enabled one
        // characteristic at a time in order.
        bleDevice.stepIndex += 1;
        Log.i("BLEdevice", "mIndex" + bleDevice.stepIndex);
        bleDevice.enableNotifyIndex(bleDevice.stepIndex);
        BLEdevice.setQppNextNotify(gatt, true);
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Failures are only logged in debug mode; no message reaches the handler.
        if (status != BluetoothGatt.GATT_SUCCESS) { //发送失败
            if (BLEdevice.isDebugEnabled()) {
                Log.e("BLEdevice", "Send failed!!!!");
            }
        }
    }
}
