/*
 * Runnable that hands one byte array to the current CBSocketThread's write. It does nothing when
 * no thread exists and only prints any exception, so no result reaches the caller.
 */
package mpay.sdk.lib.bluetooth;

/**
 * 包內作用：
 * BT寫數據到mPOS的啟動封裝task
 */
final class CBWriteTask implements Runnable {
	private CBdevice cbDevice;
    private byte[] data = null;

    CBWriteTask(CBdevice cbDevice, byte[] data) {
    	this.cbDevice = cbDevice;
        this.data = data;
    }

    @Override
    public final void run() {
        try {
            if (this.cbDevice.connectThread == null) {
                return;
            }

            this.cbDevice.connectThread.write(this.data);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
