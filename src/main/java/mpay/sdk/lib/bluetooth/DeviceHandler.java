/*
 * Handler on the main looper that receives the messages posted by the transport callbacks and
 * threads, and dispatches on arg1. Read messages are turned into hex, appended to the owner's
 * command buffer and signalled to the data listener. Connect, connect-fail and disconnect messages
 * update the static mIsConnect flag and call the matching connection listener method.
 */
package mpay.sdk.lib.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import mpay.sdk.lib.util.Util;

/**
 * 包內作用：
 * device的數據通訊處理handler
 */
final class DeviceHandler extends Handler {
    /**
     * Reads are appended to this object's buffer, whichever code posted the message.
     */
    private device owner;

    /**
     * 以device建立數據通訊處理器as主要數據通訊處理callback
     * @param owner device(通常為CBdevice/BLEdevice)
     * @param looper 外部mainloop
     */
    public DeviceHandler(device owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.arg1) {
            case device.MESSAGE_READ:
                byte[] buffer = (byte[]) msg.obj;
                // Only the first arg2 bytes are converted, so the unused tail of a larger buffer
                // is dropped.
                String cmd = Util.bytes2HexString(buffer, msg.arg2);
                if (device.isDebugEnabled()) {
                    Log.i("device", " :" + cmd);
                }
                // putCommand runs before onDataReceived so the listener can read the new data with
                // getCommand.
                owner.putCommand(cmd);
                if (owner.dataListener != null) {
                	owner.dataListener.onDataReceived();
                }
                break;
            case device.MESSAGE_CONNECTED:
                // mIsConnect changes only when a connection listener is set; with none, the
                // message has no effect.
                if (owner.connectStateListener != null) {
                	owner.connectStateListener.onBluetoothConnectSuccess();
                    device.mIsConnect = true;
                    if (device.isDebugEnabled()) {
                        Log.i("device", " :" + device.mIsConnect);
                    }
                }
                break;
            case device.MESSAGE_CONNECT_FAIL:
                if (owner.connectStateListener != null) {
                    device.mIsConnect = false;
                    owner.connectStateListener.onBluetoothConnectFailed();
                    if (device.isDebugEnabled()) {
                        Log.d("device", "Connecting Fail!!!");
                        Log.i("device", " :" + device.mIsConnect);
                    }
                }
                break;
            case device.MESSAGE_DISCONNECTED:
                if (owner.connectStateListener != null) {
                    device.mIsConnect = false;
                    owner.connectStateListener.onBluetoothDisconnected();
                    if (device.isDebugEnabled()) {
                        Log.i("device", " :" + device.mIsConnect);
                        Log.d("device", "Disconnected!!!");
                    }
                }
                break;
            default:
                break;
        }
    }
}
