/*
 * Drives a Bluetooth Low Energy link: it scans with one shared LeScanCallback, opens a GATT
 * connection whose events go to a BLEGattCallback, then turns on notifications for the
 * characteristics of the chosen device type. The UUID tables are indexed first by devType and then
 * by a step index. Type 2 instead takes a static path that finds characteristics by their
 * properties and enables them one per call, keeping its progress in static fields shared by every
 * instance. Outgoing data is written on a new thread for each send, and finished setup is
 * signalled by a MESSAGE_CONNECTED message on handDataRecv.
 */
package mpay.sdk.lib.bluetooth;

import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mpay.sdk.lib.interfaces.DataListener;
import mpay.sdk.lib.interfaces.ScanStateListener;
import mpay.sdk.lib.util.BTUtil;

public class BLEdevice extends device {
    /**
     * True only between scan and stopscan, so stopscan calls stopLeScan and drops the listener
     * once per started scan.
     */
    private boolean scanning;
    /**
     * Row selector into the UUID tables, set by enableNotifications; only the values 0 to 4 have
     * rows.
     */
    int devType;
    int stepIndex;
    public static final int ServerBufferSize = 20;
    /**
     * Rows line up with characteristicUuids: entry [t][i] is the descriptor looked up on
     * characteristic [t][i], so both tables need the same row lengths, here 1, 6, 6, 1, 1.
     */
    private UUID[][] descriptorUuids = new UUID[][]{
            {UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")},
            {UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")},
            {UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")},
            {UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")},
            {UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")}
    };


    /**
     * One service per device type, in the same order as the table rows.
     */
    final UUID[] serviceUuids = new UUID[]{
            UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000cc01-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000bc01-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0000bc01-0000-1000-8000-00805f9b34fb")};

    UUID[][] characteristicUuids = new UUID[][]{
            {UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")},
            {UUID.fromString("0000ce01-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000ce02-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000ce03-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000ce04-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000ce05-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000ce06-0000-1000-8000-00805f9b34fb")},
            {UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000fff8-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000fff9-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000fffa-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000fffb-0000-1000-8000-00805f9b34fb")},
            {UUID.fromString("0000be01-0000-1000-8000-00805f9b34fb")},
            {UUID.fromString("0000be01-0000-1000-8000-00805f9b34fb")}
    };
    final UUID[][] notifyUuids = new UUID[][]{
            {UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")},
            {UUID.fromString("0000cd01-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000cd02-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000cd03-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000cd04-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000cd05-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000cd06-0000-1000-8000-00805f9b34fb")},
            {UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000fff8-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000fff9-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000fffa-0000-1000-8000-00805f9b34fb"),
                    UUID.fromString("0000fffb-0000-1000-8000-00805f9b34fb")},
            {UUID.fromString("0000bd01-0000-1000-8000-00805f9b34fb")},
            {UUID.fromString("0000bd01-0000-1000-8000-00805f9b34fb")}
    };

    private LeScanCallback scanCallback;
    BluetoothGatt gatt;
    BluetoothGattService gattService;

    public BLEdevice(Context context, DataListener dataListener) {
        super(context, dataListener);
        Handler handler = new Handler();
        scanning = false;
        devType = 0;
        stepIndex = 0;
        // Both callbacks are created once and reused, so startLeScan and stopLeScan get the same
        // object, and every connectGatt call gets the same callback.
        scanCallback = new BLEScanCallback(this);
        gattCallback = new BLEGattCallback(this);
    }

    /**
     * Does nothing without an adapter.
     */
    public void scan(ScanStateListener l) {
        if (this.bluetoothAdapter == null) {
            return;
        }
        this.stopscan();
        // Stored only after stopscan, because stopscan nulls the listener when a scan was running.
        this.scanStateListener = l;
        scanning = true;
        this.bluetoothAdapter.startLeScan(this.scanCallback);
    }

    public void stopscan() {
        if (this.bluetoothAdapter == null) {
            return;
        }
        if (this.scanning) {
            this.scanStateListener = null;
            this.scanning = false;
            this.bluetoothAdapter.stopLeScan(this.scanCallback);
        }
        // clear() runs even when no scan was active.
        this.clear();
    }

    /**
     * Always returns true; the outcome of the connection arrives later through gattCallback. Any
     * scan, any connected link and any attempt still pending are torn down first so only one
     * BluetoothGatt is held, and autoConnect is false.
     */
    public boolean connect(BluetoothDevice device) {
        this.close();
        handDataRecv = new DeviceHandler(this, context.getMainLooper());
        this.gatt = device.connectGatt(this.context, false, this.gattCallback);
        return true;
    }

    /**
     * disconnect acts only while connected is true, so this explicit close also releases a gatt
     * whose connection never completed.
     */
    public void close() {
        this.stopscan();
        this.disconnect();
        if (this.gatt != null) {
            this.gatt.close();
            this.gatt = null;
        }
    }

    /**
     * Clears connected before releasing gatt; a second call finds connected false and does
     * nothing.
     */
    public void disconnect() {
        if (this.connected) {
            this.connected = false;
            if (this.gatt != null) {
                this.gatt.disconnect();
                this.gatt.close();
                this.gatt = null;
            }
        }
    }

    // Stores the device type and starts enabling notifications for it.
    boolean enableNotifications(int type) {
        devType = type;
        stepIndex = 0;
        // Types 0, 1, 3 and 4 walk their table row from index 0; type 2 passes the static QPP
        // fields, so the stored UUIDs stay as they are. Any other type returns false with devType
        // already overwritten.
        switch (devType) {
            case 0:
            case 1:
            case 3:
            case 4:
                return enableNotifyIndex(0);
            case 2:
                return qppEnable(gatt, uuidQppService, uuidQppCharWrite);
            default:
                return false;
        }
    }

    /**
     * gatt and gattService must already be set, since both are used without checks. Inside the row
     * it enables characteristic [devType][index] and writes ENABLE_NOTIFICATION_VALUE to the
     * matching descriptor. Past the row end it posts MESSAGE_CONNECTED instead. Example:
     * devType 1 has six entries, so indexes 0 to 5 write descriptors and index 6 posts the
     * message.
     */
    boolean enableNotifyIndex(int index) {
        Log.d("BLEdevice", "index" + index + "_mDevType].length" + characteristicUuids[devType].length);
        if (index < characteristicUuids[devType].length) {
            BluetoothGattCharacteristic gattCharacteristics = this.gattService.getCharacteristic(characteristicUuids[devType][index]);
            // A characteristic or descriptor the device lacks stops the chain with false.
            if (gattCharacteristics == null) {
                return false;
            } else {
                this.gatt.setCharacteristicNotification(gattCharacteristics, true);
                List<BluetoothGattDescriptor> gattDescriptors = gattCharacteristics.getDescriptors();
                for (BluetoothGattDescriptor des:gattDescriptors) {
                    Log.e("BLEdevice", "BluetoothGattDescriptor: " + des.getUuid().toString());
                }
                BluetoothGattDescriptor descriptor = gattCharacteristics.getDescriptor(descriptorUuids[devType][index]);
                Log.d("BLEdevice", "gattCharacteristics.getDescriptor(desUuids[mDevType][index])" + devType + "_" + index);

                if (descriptor == null) {
                    return false;
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // The result of writeDescriptor is not checked, so true here means the write
                    // was issued.
                    this.gatt.writeDescriptor(descriptor);
                    return true;
                }
            }
        } else {
            Message connectMsg = handDataRecv.obtainMessage();
            connectMsg.arg1 = MESSAGE_CONNECTED;
            handDataRecv.sendMessage(connectMsg);
            return true;
        }
    }

    /**
     * Each call starts its own thread running BLEWriteTask with the data, so send
     * returns at once and does not order separate calls against each other.
     */
    @Override
    public void send(byte[] data) {
        (new Thread(new BLEWriteTask(this, data))).start();
    }

    /**
     * Static and shared by all instances: it resets the lists and counters, sorts every
     * characteristic of the service into writeChars or notifyChars, and enables the first notify
     * one. A null argument keeps the stored value; the parameters shadow the static fields, hence
     * the class-qualified names.
     */
    public static boolean qppEnable(BluetoothGatt bluetoothGatt, String uuidQppService, String uuidQppCharWrite) {
        writeChars.clear();
        notifyChars.clear();
        notifyIndex = 0;
        enableCount = 0;

        if(uuidQppService != null){
            BLEdevice.uuidQppService = uuidQppService;
        }
        if(uuidQppCharWrite != null){
            BLEdevice.uuidQppCharWrite = uuidQppCharWrite;
        }

        Log.i("BLEdevice", "uuidQppCharWrite " + uuidQppCharWrite);
        // Checks the stored fields after the update, so an empty string argument is stored and
        // then rejected.
        if ((bluetoothGatt == null) || (BLEdevice.uuidQppService.isEmpty() == true)
                || (BLEdevice.uuidQppCharWrite.isEmpty() == true)) {
            Log.e("BLEdevice", "invalid arguments");
            return false;
        }

        BluetoothGattService bgs = bluetoothGatt.getService(UUID.fromString(BLEdevice.uuidQppService));
        if (bgs == null) {
            Log.e("BLEdevice", "Qpp service not found");
            return false;
        }

        List characteristics = bgs.getCharacteristics();

        for (int i = 0; i < characteristics.size(); i++) {
            currentChar = (BluetoothGattCharacteristic)characteristics.get(i);
            Log.i("BLEdevice", " char is " + currentChar.getUuid().toString());

            int charaProp = currentChar.getProperties();
            Log.e("BLEdevice", "---->char getProperties:" + BTUtil.getCharPropertie(charaProp));

            // The write one must have PROPERTY_WRITE_NO_RESPONSE alone; a notify one may have other
            // bits too, e.g. notify plus read (0x12).
            if (currentChar.getProperties() == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) {
                Log.i("BLEdevice", "Wr Char UUID is : " + currentChar.getUuid().toString());
                writeChars.add(currentChar);
            } else if ((currentChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                Log.i("BLEdevice", "NotiChar UUID is : " + currentChar.getUuid().toString());
                notifyChars.add(currentChar);
            }
        }

        // If no characteristic has PROPERTY_NOTIFY, notifyChars is empty and get(0) throws
        // IndexOutOfBoundsException. After success notifyIndex is 1, pointing at the next entry for
        // setQppNextNotify.
        if (!enableNotification(bluetoothGatt, (BluetoothGattCharacteristic)notifyChars.get(0), true)) {
            return false;
        }
        ++notifyIndex;
        ++enableCount;

        return true;
    }

       /**
        * Enables the notify characteristic at notifyIndex and advances it; once notifyIndex equals
        * the list size it returns true and writes nothing. Example: with three notify
        * characteristics, qppEnable handles index 0, two calls here handle 1 and 2, and the next
        * call sees 3 and stops.
        */
       public static boolean setQppNextNotify(BluetoothGatt bluetoothGatt, boolean en) {
            if(notifyIndex == notifyChars.size()){
                return true;
            }

            if(enableNotification(bluetoothGatt, (BluetoothGattCharacteristic)notifyChars.get(notifyIndex++), en) == false){
                return false;
            }
            return true;
       }

    /**
     * Returns the result of writeDescriptor when the descriptor exists and false when it does not.
     * With a null gatt it writes nothing, posts MESSAGE_CONNECTED and returns true. A
     * NullPointerException or IllegalArgumentException in the descriptor step is printed and also
     * ends in true.
     */
    private static boolean enableNotification(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic gattCharacteristics, boolean enable) {
        if (bluetoothGatt != null) {
            bluetoothGatt.setCharacteristicNotification(gattCharacteristics, enable);
            List<BluetoothGattDescriptor> gattDescriptors = gattCharacteristics.getDescriptors();
            for (BluetoothGattDescriptor des:gattDescriptors) {
                Log.e("BLEdevice", "BluetoothGattDescriptor: " + des.getUuid().toString());
            }
            try {
                BluetoothGattDescriptor descriptor = gattCharacteristics.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    return bluetoothGatt.writeDescriptor(descriptor);
                } else {
                    Log.e("BLEdevice", "descriptor is null");
                    return false;
                }
            } catch (NullPointerException noti) {
                noti.printStackTrace();
            } catch (IllegalArgumentException noti) {
                noti.printStackTrace();
            }
        } else {
            Message connectMsg = handDataRecv.obtainMessage();
            connectMsg.arg1 = MESSAGE_CONNECTED;
            handDataRecv.sendMessage(connectMsg);
        }

        return true;
    }

    /**
     * Byte counters, so notifyIndex wraps to -128 after 127 and a list longer than that cannot be
     * walked.
     */
    private static byte notifyIndex = 0;
    private static byte enableCount = 0;

    private static BluetoothGattCharacteristic currentChar;
    /**
     * Raw lists of BluetoothGattCharacteristic, rebuilt on every qppEnable call and shared across
     * instances.
     */
    private static ArrayList notifyChars = new ArrayList();
    private static ArrayList writeChars = new ArrayList();

    /**
     * qppEnable falls back on these values; a non-null argument replaces them for all later calls.
     */
    protected static String uuidQppService = "0000fff0-0000-1000-8000-00805f9b34fb";
    protected static String uuidQppCharWrite = "0000fff6-0000-1000-8000-00805f9b34fb";
    /**
     * Assigned once in the constructor and passed to every connectGatt call.
     */
    private final BluetoothGattCallback gattCallback;
    private static boolean pendingFlag = false;
    public static final int qppServerBufferSize = 20;
}
