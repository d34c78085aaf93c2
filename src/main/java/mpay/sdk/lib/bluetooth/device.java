/*
 * Abstract base shared by the Bluetooth transports. It holds the context, default adapter,
 * listeners and connected flag. It also keeps a list of scanned DevItem entries without
 * duplicates, and a string buffer that collects incoming hex data until the caller reads and
 * clears it. The constructor installs a new DeviceHandler on the main looper as the static
 * handDataRecv, and subclasses supply send.
 */
package mpay.sdk.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.ArrayList;

import mpay.sdk.lib.interfaces.ConnectStateListener;
import mpay.sdk.lib.interfaces.DataListener;
import mpay.sdk.lib.interfaces.ScanStateListener;
import mpay.sdk.lib.model.DevItem;

/**
 * 包內說明：
 * 為一般設備的通用控制物件，並提供其他設備類型的基礎功能
 */
public abstract class device {
    /**
     * These codes travel in Message.arg1, not in what; DeviceHandler switches on arg1.
     */
    public static final int MESSAGE_CONNECTED = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_CONNECT_FAIL = 3;
    public static final int MESSAGE_DISCONNECTED = 4;

    Context context;
    BluetoothAdapter bluetoothAdapter;
    DataListener dataListener = null;
    ConnectStateListener connectStateListener = null;
    ScanStateListener scanStateListener = null;
    boolean connected;
    private StringBuilder commandBuffer = null;
    /**
     * Duplicates are detected with contains, so DevItem equality decides what counts as the same
     * device.
     */
    private ArrayList devices;
    /**
     * Static: each new device, and each device that connects, takes over the handler used by all
     * code reading handDataRecv, so the answers reach the buffer of the transport in use.
     */
    public static DeviceHandler handDataRecv;
    private static boolean debugEnabled = false;
    /**
     * Static, so it tracks the last connection event handled for any device, not for this
     * instance.
     */
    public static boolean mIsConnect = false;

    /**
     * 一般設備的通用控制物件建構子
     *
     * @param context      呼叫的context
     * @param dataListener 數據接收callback(設備間的TL數據交換)
     */
    device(Context context, DataListener dataListener) {
        this.context = context;
        this.dataListener = dataListener;
        this.connected = false;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.commandBuffer = new StringBuilder();
        this.devices = new ArrayList();
        handDataRecv = new DeviceHandler(this, context.getMainLooper());
    }

    /**
     * 設定連線狀態的通知callback
     *
     * @param connectStateListener 設定連線狀態的通知callback
     */
    final void setConnectStateListener(ConnectStateListener connectStateListener) {
        this.connectStateListener = connectStateListener;
    }

    /**
     * 加入掃描到的設備，已存在則不加入
     */
    public boolean addDevice(DevItem item) {
        // Returns true only for a new item; the scan callbacks use this to report each device
        // once.
        if (!this.devices.contains(item)) {
            return this.devices.add(item);
        }
        return false;
    }

    /**
     * 清除掃描到的設備列表
     */
    public void clear() {
        this.devices.clear();
    }

    /**
     * 回傳掃描到的一般設備rcount
     */
    public int getCount() {
        return this.devices.size();
    }

    /**
     * @param cmd mPOS回覆的TL
     */
    public void putCommand(String cmd) {
        this.commandBuffer.append(cmd);
    }

    /**
     * @return mPOS回覆的TL
     */
    public String getCommand() {
        // The buffer grows across reads until clearCommand, and each call returns all of it
        // upper-cased: if ab and then 12 were appended, the call returns AB12.
        return this.commandBuffer.toString().toUpperCase();
    }

    /**
     * 清除TL數據以免污染
     */
    public void clearCommand() {
        this.commandBuffer.delete(0, this.commandBuffer.length());
    }

    public abstract void send(byte[] data);

    /**
     * 回傳是否輸出除錯log
     */
    static boolean isDebugEnabled() {
        return debugEnabled;
    }
}
