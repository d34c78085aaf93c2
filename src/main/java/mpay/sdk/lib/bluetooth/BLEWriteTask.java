/*
 * Runnable that sends one byte array to the peripheral by splitting it into chunks of at most 20
 * bytes. Each chunk is written to the last characteristic listed for the device type, with an 80
 * ms pause between chunks.
 */
package mpay.sdk.lib.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

/**
 * 包內作用：
 * BLE寫數據到mPOS的啟動封裝task
 */
final class BLEWriteTask implements Runnable {
    private BLEdevice bleDevice;
    private byte[] data;

    BLEWriteTask(BLEdevice bleDevice, byte[] data) {
        this.bleDevice = bleDevice;
        this.data = data;
    }

    @Override
    public final void run() {
        this.writeChunks();
    }

    /*
     * 傳送資料
     */
    private boolean writeChunks() {
        if (this.data == null) {
            if (BLEdevice.isDebugEnabled()) {
                Log.e("BLEdevice", "data is empty");
            }
            return false;
        }
        int length = this.data.length;
        int offset = 0;
        while (offset < length) {
            // Chunk size is 20 or the remainder: a 45-byte array goes out as 20, 20 and 5 bytes,
            // with two pauses between them.
            int sbuflen = (length - offset < 20) ? length - offset : 20;
            byte[] sbuf = new byte[sbuflen];
            System.arraycopy(this.data, offset, sbuf, 0, sbuflen);

            // The hex dump is built for every chunk but only logged when debug is on.
            StringBuilder sb = new StringBuilder(sbuf.length);
            for (byte b : sbuf) {
                sb.append(String.format("%02X ", Byte.valueOf(b)));
            }

            if (BLEdevice.isDebugEnabled()) {
                Log.i("BLEdevice", " :" + sb.toString());
            }
            BluetoothGattCharacteristic characteristic;
            try {
                if (this.bleDevice.gatt != null) {
                    // The write characteristic is the last UUID in the row for devType, so the
                    // order of that array matters.
                    int char_idx = this.bleDevice.characteristicUuids[this.bleDevice.devType].length - 1;
                    characteristic = this.bleDevice.gattService.getCharacteristic(
                            this.bleDevice.characteristicUuids[this.bleDevice.devType][char_idx]);
                    characteristic.setValue(sbuf);
                    this.bleDevice.gatt.writeCharacteristic(characteristic);
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
            offset += sbuflen;
            // Returning here skips the pause after the final chunk.
            if (offset >= length) {
                return true;
            }

            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

}
