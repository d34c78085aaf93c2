/*
 * Thread that owns one Bluetooth socket for CBdevice. run first connects and posts
 * MESSAGE_CONNECTED or MESSAGE_CONNECT_FAIL. It then loops, reading into a fresh 2048-byte buffer
 * and posting each read as MESSAGE_READ. The loop ends when cancel sets stopped, or when a read
 * throws, which posts MESSAGE_DISCONNECTED and closes the socket. write, used by CBWriteTask,
 * sends data in pieces over the same socket.
 */
package mpay.sdk.lib.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 包內作用：
 * BT通訊SocketThread，此Task創建時就會自動進行通訊行為，並在設置繼續時候接受持續的通訊數據
 */
final class CBSocketThread extends Thread {

	private CBdevice cbDevice;
    private final BluetoothSocket socket;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Checked once per loop pass, before each read; a read already blocked returns only when the
     * socket is closed, as cancel does.
     */
    private boolean stopped = false;

    public CBSocketThread(CBdevice cbDevice, BluetoothSocket socket) throws IOException {
    	this.cbDevice = cbDevice;
        this.socket = socket;

        try {
            this.inputStream = socket.getInputStream();
            this.outputStream = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so the caller gets no thread built without both streams.
            throw e;
        }
    }

    @Override
    public final void run() {
        if (this.socket != null) {
            try {
                if (CBdevice.DEBUG) {
                    Log.d("CBdevice", "try to connection");
                }
                // connect blocks until the link is up or fails, which is why it runs on this
                // thread.
                this.socket.connect();
                cbDevice.connected = true;
                Message msg = CBdevice.handDataRecv.obtainMessage();
                msg.arg1 = device.MESSAGE_CONNECTED;
                CBdevice.handDataRecv.sendMessage(msg);
            } catch (IOException connectException) {
                Message msg = CBdevice.handDataRecv.obtainMessage();
                msg.arg1 = device.MESSAGE_CONNECT_FAIL;
                CBdevice.handDataRecv.sendMessage(msg);

                try {
                    this.socket.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }

                return;
            }
        }

        while (true) {
            if (this.stopped) {
                return;
            }
            try {
                // A new buffer per read is needed because the array itself is posted to the main
                // looper and converted later; reusing one would let the next read overwrite bytes
                // not yet handled.
                byte[] buffer = new byte[2048];
                int bytes = 0;
                if (this.inputStream != null) {
                    bytes = this.inputStream.read(buffer);
                    Message msg = CBdevice.handDataRecv.obtainMessage();
                    msg.arg1 = device.MESSAGE_READ;
                    msg.obj = buffer;
                    // Tells the handler how many of the 2048 bytes are valid.
                    msg.arg2 = bytes;
                    CBdevice.handDataRecv.sendMessage(msg);
                } else {
                    return;
                }
            } catch (Exception exception) {
            	// Any read failure, including the one caused by the close in cancel, is reported
            	// as a disconnect.
            	cbDevice.connected = false;
                exception.printStackTrace();
                Message msg = CBdevice.handDataRecv.obtainMessage();
                msg.arg1 = device.MESSAGE_DISCONNECTED;
                CBdevice.handDataRecv.sendMessage(msg);

                try {
                    this.socket.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }

                return;
            }
        }
    }

    /**
     * 傳送資料到mPOS
     *
     * @param c byte資料流
     */
    public final boolean write(byte[] c) {
        if (c == null) {
            if (CBdevice.DEBUG) {
                Log.e("CBdevice", "data is empty");
            }
        } else {
            int len = c.length;
            if (CBdevice.DEBUG) {
                Log.e("CBdevice", "data.length" + c.length);
            }
            int offset = 0;

            while (offset < len) {
                // Pieces are at most 200 bytes: 450 bytes go out as 200, 200 and 50, each followed
                // by a 40 ms pause.
                int sbuflen = len - offset < 200 ? len - offset : 200;
                byte[] sbuf = new byte[sbuflen];
                System.arraycopy(c, offset, sbuf, 0, sbuflen);

                try {
                    // After cancel the pieces are skipped, yet the loop still walks the whole
                    // array and the method returns true.
                    if (!this.stopped && this.outputStream != null) {
                        this.outputStream.write(sbuf);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                offset += sbuflen;

                try {
                    Thread.sleep(40);
                } catch (InterruptedException err) {
                    err.printStackTrace();
                }
            }

            return true;
        }
        return false;
    }

    /**
     * 取消通訊
     */
    public final void cancel() {
        if (CBdevice.DEBUG) {
            Log.e("CBdevice", "try to close bt socket.....");
        }
        // Set before closing so the read loop ends on its next check.
        this.stopped = true;
        cbDevice.connected = false;
        try {
            if (this.socket == null) {
                return;
            }
            this.socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
