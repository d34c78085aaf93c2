/*
 * Runs when a classic connect attempt has taken too long. On a dual-mode device it first asks
 * BTdevice to retry. Only if retryConnect returns false does it clear the connecting and connected
 * flags, drop the attempt and tell the listener the connect failed. Below API 18 getType is not
 * called, so type stays 0 and no retry is tried.
 */
package mpay.sdk.lib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;

/**
 * 包內作用：
 * bluetooth的連線timoutcallbacktask(連線時間過長則取消連線)
 */
final class BTConnectTimeoutTask implements Runnable {
    private BTdevice btDevice;

    /**
     * bluetooth的連線timoutcallbacktask(連線時間過長則取消連線)，為一個啟動封裝Task
     *
     * @param btDevice 設備controller(用於獲取連線狀態)
     */
    BTConnectTimeoutTask(BTdevice btDevice) {
        this.btDevice = btDevice;
    }

    @Override
    public final void run() {
        int type = 0;
        if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR2) {
            type = this.btDevice.remoteDevice.getType();
        }

        if (type == BluetoothDevice.DEVICE_TYPE_DUAL && this.btDevice.retryConnect()) {
            return;
        }

        this.btDevice.connecting = false;
        this.btDevice.connected = false;
        this.btDevice.dropConnectAttempt();
        if (this.btDevice.mListener != null) {
            this.btDevice.mListener.onBluetoothDeviceConnectFailed();
        }

    }
}
