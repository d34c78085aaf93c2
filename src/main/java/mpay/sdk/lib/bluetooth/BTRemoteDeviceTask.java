/*
 * Re-fetches the remote device from the adapter by its address and starts a connect with the
 * stored timeout; with no adapter it does nothing. remoteDevice must already be set, since its
 * address is read first.
 */
package mpay.sdk.lib.bluetooth;

/**
 * 包內作用：
 * bluetooth的連線配對(連線)callbacktask
 */
final class BTRemoteDeviceTask implements Runnable {
    private BTdevice btDevice;

    /**
     * bluetooth的連線配對(連線)callbacktask
     *
     * @param btDevice 設備controller(連線操作)
     */
    BTRemoteDeviceTask(BTdevice btDevice) {
        this.btDevice = btDevice;
    }

    @Override
    public final void run() {
        if (this.btDevice.mBluetoothAdapter != null) {
            this.btDevice.remoteDevice = this.btDevice.mBluetoothAdapter.getRemoteDevice(
                    this.btDevice.remoteDevice.getAddress());
            this.btDevice.connectDevice(this.btDevice.remoteDevice, this.btDevice.timeoutMillis);
        }

    }
}
