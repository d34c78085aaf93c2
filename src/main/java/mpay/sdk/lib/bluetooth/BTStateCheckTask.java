/*
 * Runs at the end of a scan period and stops scanning first. In mode 0 it reports a failed connect
 * when a target name was being sought, or the end of the scan when a scan was running. In any
 * other mode it starts the scan again.
 */
package mpay.sdk.lib.bluetooth;

/**
 * 包內作用：
 * BT定segmentcallbacktask(用於通知bluetooth的各callstate)
 */
final class BTStateCheckTask implements Runnable {
    private BTdevice btDevice;

    /**
     * BT定segmentcallbacktask
     *
     * @param btDevice 設備controller(用於獲取callback通知)
     */
    BTStateCheckTask(BTdevice btDevice) {
        this.btDevice = btDevice;
    }

    @Override
    public final void run() {
        // Read before stopscanBTdevice so the later check sees whether a scan was running when
        // this task fired.
        boolean isscan = btDevice.scanning;
        btDevice.stopscanBTdevice();
        if (this.btDevice.targetName != null && this.btDevice.mScanMode == 0) {
            this.btDevice.targetName = null;
            try {
                if (this.btDevice.mListener == null) {
                    return;
                }
                this.btDevice.mListener.onBluetoothDeviceConnectFailed();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            if (isscan && this.btDevice.mScanMode == 0) {
                this.btDevice.targetName = null;
                try {
                    if (this.btDevice.mListener == null) {
                        return;
                    }
                    this.btDevice.mListener.onBluetoothDeviceScanOver();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }

        if (this.btDevice.mScanMode != 0) {
            this.btDevice.retryScan();
        }
    }
}
