/*
 * Controls a smart-card reader over Bluetooth Classic, BLE or both, on top of CommonLib's command
 * queue. The constructor checks which radios the phone has, creates the static BTdevice, settles
 * the radio mode, registers itself as data and timeout listener, and can start watching adapter
 * on/off broadcasts through BluetoothStateReceiver. A caller then runs btStart, connects by
 * address, name or scan, and issues cmd methods. Each cmd method fills a template from
 * Commands.COPMMANDS and enqueues it, and the queue later sends it through sendCommand to
 * btDevice. Replies return via onDataReceived, and expired commands via onCommandTimeout, which
 * posts a TimeoutResponder onto handler.
 */
package mpay.sdk.lib;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import mpay.sdk.lib.bluetooth.BTdevice;
import mpay.sdk.lib.bluetooth.device;
import mpay.sdk.lib.interfaces.BluetoothListener;
import mpay.sdk.lib.interfaces.DataListener;
import mpay.sdk.lib.interfaces.TimeoutListener;
import mpay.sdk.lib.util.Commands;
import mpay.sdk.lib.util.Util;

public class BTLib extends CommonLib
	implements DataListener, TimeoutListener
{

	/**
	 * Receiver for adapter state changes; it is non-null only between resumeListenBluetooth and a
	 * successful pauseListenBluetooth, and btStop unregisters it without clearing it.
	 */
	private BluetoothStateReceiver stateReceiver;
	/**
	 * Copy of the constructor's listen flag; it alone decides whether btStart reports an enabled
	 * adapter and whether btStop unregisters the receiver.
	 */
	private boolean listenState;

	public BTLib(Context context, boolean listen)
	{
		super(context);
		stateReceiver = null;
		listenState = false;
		try
		{
			// The device is chained as CommonLib's next listener before any mode is applied, since
			// setBTMode and getBTMode both call into it.
			setNextListener(btDevice = new BTdevice(context, true));
			SetCommandDelayTime(200L);
			int mode = 0;
			if (context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"))
			{
				supportsBle = true;
				// The mode bits are 1 for Classic and 2 for BLE, so mode ends as 1, 2 or 3 (both).
				mode = BT_MODE_BLE;
			} else
			{
				supportsBle = false;
			}
			if (context.getPackageManager().hasSystemFeature("android.hardware.bluetooth"))
			{
				supportsClassic = true;
				mode |= BT_MODE_CB;
			} else
			{
				supportsClassic = false;
			}
			if (!supportsBle && !supportsClassic)
			{
				// With neither radio present, this checked Exception leaves the constructor
				// through rethrow even though the constructor declares nothing.
				throw new Exception("no support BlueTooth!");
			}
			// With only Classic present, BLE is not tried first and the mode is Classic's.
			if (mode == BT_MODE_CB)
			{
				btDevice.setBLEFirst(false);
				btMode = mode;
			}
			// btMode starts at 2 (1 on a device without BLE), so setBTMode runs with it.
			if (btMode == 0)
			{
				btMode = getBTMode();
			} else
			{
				setBTMode(btMode);
			}
			// These two registrations route received data to onDataReceived and expired commands
			// to onCommandTimeout.
			btDevice.setDataListener(this);
			setCommandTimeoutListener(this);
			listenState = listen;
			// When listen is true the adapter state receiver is registered here, and btStop will
			// later unregister it.
			if (listen)
			{
				resumeListenBluetooth();
				return;
			}
		}
		catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	/**
	 * Start runs first even when btDevice is null, which then yields false. With listening on and
	 * the adapter already enabled, the listener is told so at once, because ACTION_STATE_CHANGED
	 * only arrives on a change. Any exception, such as getDefaultAdapter returning null on
	 * hardware without an adapter, is printed and the result is false.
	 */
	public boolean btStart()
	{
		Start();
		if (btDevice == null)
		{
			return false;
		}
		try
		{
			if (BluetoothAdapter.getDefaultAdapter().isEnabled() && bluetoothListener != null && listenState)
			{
				bluetoothListener.onBluetoothState(true);
			}
			btDevice.start();
			return true;
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		return false;
	}

	/**
	 * Unregistering happens only if listening was asked for at construction; a failing unregister
	 * is printed and ignored, and stateReceiver keeps its value.
	 */
	public void btStop()
	{
		Stop();
		if (btDevice != null)
		{
			btDevice.close();
		}
		if (listenState)
			try
			{
				context.unregisterReceiver(stateReceiver);
				return;
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
	}

	/**
	 * The listener is stored for BluetoothStateReceiver and btStart, and also forwarded so
	 * btDevice can report to it.
	 */
	public void setBTListener(BluetoothListener bluetoothlistener)
	{
		bluetoothListener = bluetoothlistener;
		btDevice.setBTListener(bluetoothlistener);
	}

	/**
	 * Each call unregisters the receiver that is still registered, then registers a new one.
	 */
	public void resumeListenBluetooth()
	{
		IntentFilter intentfilter;
		pauseListenBluetooth();
		stateReceiver = new BluetoothStateReceiver(this);
		intentfilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(stateReceiver, intentfilter);
		return;
	}

	/**
	 * A failing unregister is printed and swallowed and leaves stateReceiver set, so the next
	 * pause tries again.
	 */
	public void pauseListenBluetooth()
	{
		try
		{
			// The receiver is cleared once unregistered, so a second pause does nothing.
			if (stateReceiver == null)
			{
				return;
			}
			context.unregisterReceiver(stateReceiver);
			stateReceiver = null;
			return;
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * The first two checks compare for equality, so mode 3 passes them even when one radio is
	 * absent; the masking below then clears absent bits, for example 3 on a phone without BLE
	 * becomes 3 & ~2 = 1. Rejections and any other failure escape unwrapped through rethrow.
	 */
	public void setBTMode(int mode)
	{
		try
		{
			if(!context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le") && mode == BT_MODE_BLE)
	            throw new Exception("no support BLE!");	            
	        if(!context.getPackageManager().hasSystemFeature("android.hardware.bluetooth") && mode == BT_MODE_CB)
	            throw new Exception("no support Class BT!");	            
	        if(mode == 0)
	            throw new Exception("Invalid mode!!!");	        
	        if(!context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"))
	            mode &= ~BT_MODE_BLE;
	        if(!context.getPackageManager().hasSystemFeature("android.hardware.bluetooth"))
	            mode &= ~BT_MODE_CB;
	        btDevice.setBTMode(mode);
		}
		catch (Throwable throwable)
		{
			throw rethrow(throwable);
		}
	}

	public int getBTMode()
	{
		return btDevice.getBTMode();
	}

	/**
	 * Connection attempts get a fixed 10000 ms, which this method passes to btDevice along with
	 * the address.
	 */
	public boolean connectBTDeviceByAddress(String address)
	{
        return btDevice.connectBTdeviceByAddress(address, 10000L);
	}

	public boolean connectBTDeviceByName(String name)
	{
		return btDevice.connectBTdeviceByName(name, 10000L);
	}

	/**
	 * Scanning gets 20000 ms, doubled to 40000 ms when mode 3 asks for both Classic and BLE.
	 */
	public boolean scanBTDevice()
	{
		long timeout = 20000L;
		if(getBTMode() == 3)
			timeout = 40000L;
		return btDevice.connectBTdeviceByScan(timeout);
	}

	/**
	 * Queued commands are cancelled first, so the queue is emptied before btDevice drops the link.
	 */
	public void disconnectBTDevice()
	{
		cancelAllCommands();
		btDevice.disconnectBTdevice();
	}

	/**
	 * Reads a static flag on device, so it reports the shared connection rather than anything held
	 * by this BTLib.
	 */
	public boolean isConnectBTDevice()
	{
		return device.mIsConnect;
	}

	/**
	 * SendCommand passes its expectResponse flag here, and it reaches btDevice.send as the second
	 * argument unchanged.
	 */
	@Override
	public void sendCommand(String command, boolean addCRC)
	{
		btDevice.send(command, addCRC);
	}

	@Override
	public void sendCommand(String commands[])
	{
		btDevice.send(commands);
	}

	/**
	 * For example, version "1.0" becomes the payload 312E30, the ASCII codes of its three
	 * characters, and NDNN is filled from that hex string. NDNN is replaced before <DATA>, so the
	 * letters NDNN inside a payload are not touched.
	 */
	@Override
	public void cmdSetUseVersion(String version, long timeout)
	{
		SetCommandTimeout(timeout);
		// Each COPMMANDS entry is split on ";": field 0 is the template and field 2 the action
		// name. NDNN takes the length of the hex payload and <DATA> the payload itself.
		// replaceAll treats its replacement as a regex replacement, so a "$" or "\" in the hex
		// would be interpreted; plain hex digits are unaffected.
		enqueueCommand(Commands.COPMMANDS[3].split(";")[2], Commands.COPMMANDS[3].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(Util.asciiToHex(version))).replaceAll("<DATA>", Util.asciiToHex(version)), true, false);
	}

	@Override
	public void cmdGetVersion(long timeout)
	{
		SetCommandTimeout(timeout);
		// Commands with no placeholders send field 0 of their entry exactly as it stands.
		enqueueCommand(Commands.COPMMANDS[4].split(";")[2], Commands.COPMMANDS[4].split(";")[0], true, false);
	}

	/**
	 * The name goes through the same ASCII-to-hex conversion as the version string.
	 */
	@Override
	public void cmdSetBluetoothDeviceName(String name, long timeout)
	{
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[5].split(";")[2], Commands.COPMMANDS[5].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(Util.asciiToHex(name))).replaceAll("<DATA>", Util.asciiToHex(name)), true, false);
	}

	@Override
	public void cmdGetReaderSN(long timeout)
	{
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[6].split(";")[2], Commands.COPMMANDS[6].split(";")[0], true, false);
	}

	/**
	 * Unlike the name and version, the serial number is inserted as given, with no ASCII-to-hex
	 * step, and its length field is computed from that raw string.
	 */
	@Override
	public void cmdSetReaderSN(String serialNumber, long timeout)
	{
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[7].split(";")[2], Commands.COPMMANDS[7].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(serialNumber)).replaceAll("<DATA>", serialNumber), true, false);
	}

	@Override
	public void cmdDetectBattery(long timeout)
	{
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[8].split(";")[2], Commands.COPMMANDS[8].split(";")[0], true, false);
	}

	/**
	 * The time fills the TT slot via intToHex; this template has no length field or payload.
	 */
	@Override
	public void cmdSetSleepTimer(int time, long timeout)
	{
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[9].split(";")[2], Commands.COPMMANDS[9].split(";")[0].replaceAll("TT", Util.intToHex(time)), true, false);
	}

	@Override
	public void cmdICCStatus(long timeout)
	{
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[10].split(";")[2], Commands.COPMMANDS[10].split(";")[0], true, false);
	}

	@Override
	public void cmdICCPowerOn(long timeout)
	{
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[11].split(";")[2], Commands.COPMMANDS[11].split(";")[0], true, false);
	}

	@Override
	public void cmdICCPowerOff(long timeout)
	{
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[12].split(";")[2], Commands.COPMMANDS[12].split(";")[0], true, false);
	}

	/**
	 * The APDU string is inserted as given, like the serial number, and its length is computed
	 * from it.
	 */
	@Override
	public void cmdICCAccess(String apdu, long timeout)
	{
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[13].split(";")[2], Commands.COPMMANDS[13].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(apdu)).replaceAll("<DATA>", apdu), true, false);
	}

	@Override
	public void cmdGetCardInfo(long timeout)
	{
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[14].split(";")[2], Commands.COPMMANDS[14].split(";")[0], true, false);
	}

	@Override
	public void cmdPICCActivate(long timeout)
	{
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[15].split(";")[2], Commands.COPMMANDS[15].split(";")[0], true, false);
	}

	@Override
	public void cmdPICCDeactivate(long timeout)
	{
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[16].split(";")[2], Commands.COPMMANDS[16].split(";")[0], true, false);
	}

	@Override
	public void cmdPICCRate(long timeout)
	{
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[17].split(";")[2], Commands.COPMMANDS[17].split(";")[0], true, false);
	}

	@Override
	public void cmdPICCAccess(String apdu, long timeout)
	{
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[18].split(";")[2], Commands.COPMMANDS[18].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(apdu)).replaceAll("<DATA>", apdu), true, false);
	}

	/**
	 * Key type, block number in hex and key are joined with no separator into one payload.
	 */
	@Override
	public void cmdMifareAuth(String keyType, int block, String key, long timeout)
	{
		SetCommandTimeout(timeout);
		String data = keyType + Util.intToHex(block) + key;
		enqueueCommand(Commands.COPMMANDS[19].split(";")[2], Commands.COPMMANDS[19].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(data)).replaceAll("<DATA>", data), true, false);
	}

	@Override
	public void cmdMifareReadBlock(int block, long timeout)
	{
		SetCommandTimeout(timeout);
		String data = Util.intToHex(block);
		enqueueCommand(Commands.COPMMANDS[20].split(";")[2], Commands.COPMMANDS[20].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(data)).replaceAll("<DATA>", data), true, false);
	}

	/**
	 * The block number in hex precedes blockData; increment and decrement below build their value
	 * payloads the same way.
	 */
	@Override
	public void cmdMifareWriteBlock(int block, String blockData, long timeout)
	{
		SetCommandTimeout(timeout);
		String data = Util.intToHex(block) + blockData;
		enqueueCommand(Commands.COPMMANDS[21].split(";")[2], Commands.COPMMANDS[21].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(data)).replaceAll("<DATA>", data), true, false);
	}

	@Override
	public void cmdMifareIncrement(int block, String value, long timeout)
	{
		SetCommandTimeout(timeout);
		String data = Util.intToHex(block) + value;
		enqueueCommand(Commands.COPMMANDS[22].split(";")[2], Commands.COPMMANDS[22].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(data)).replaceAll("<DATA>", data), true, false);
	}

	@Override
	public void cmdMifareDecrement(int block, String value, long timeout)
	{
		SetCommandTimeout(timeout);
		String data = Util.intToHex(block) + value;
		enqueueCommand(Commands.COPMMANDS[23].split(";")[2], Commands.COPMMANDS[23].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(data)).replaceAll("<DATA>", data), true, false);
	}

	@Override
	public void cmdSetICCPort(int port, long timeout)
	{
		// Like the sleep timer, this one takes no length prefix.
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[24].split(";")[2], Commands.COPMMANDS[24].split(";")[0].replaceAll("II", Util.intToHex(port)), true, false);
	}

	/**
	 * The type string fills TT as given, whereas the port and sleep time pass through intToHex
	 * first.
	 */
	@Override
	public void cmdSelectMemoryCardType(String type, long timeout)
	{
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[25].split(";")[2], Commands.COPMMANDS[25].split(";")[0].replaceAll("TT", type), true, false);
	}

	@Override
	public void cmdMemoryCardPowerOn(long timeout)
	{
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[26].split(";")[2], Commands.COPMMANDS[26].split(";")[0], true, false);
	}

	@Override
	public void cmdMemoryCardGetType(long timeout)
	{
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[27].split(";")[2], Commands.COPMMANDS[27].split(";")[0], true, false);
	}

	/**
	 * The payload is data type, offset and length in hex; the write variants append the card data
	 * after these.
	 */
	@Override
	public void cmdMemoryCardReadData(String dataType, String offset, int length, long timeout)
	{
		SetCommandTimeout(timeout);
		String data = dataType + offset + Util.intToHex(length);
		enqueueCommand(Commands.COPMMANDS[28].split(";")[2], Commands.COPMMANDS[28].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(data)).replaceAll("<DATA>", data), true, false);
	}

	@Override
	public void cmdMemoryCardWriteData(String dataType, String offset, int length, String cardData, long timeout)
	{
		SetCommandTimeout(timeout);
		String data = dataType + offset + Util.intToHex(length) + cardData;
		enqueueCommand(Commands.COPMMANDS[29].split(";")[2], Commands.COPMMANDS[29].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(data)).replaceAll("<DATA>", data), true, false);
	}

	@Override
	public void cmdMemoryCardPowerOff(long timeout)
	{
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[30].split(";")[2], Commands.COPMMANDS[30].split(";")[0], true, false);
	}

	@Override
	public void cmdMemoryCardReadErrorCounter(long timeout)
	{
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[31].split(";")[2], Commands.COPMMANDS[31].split(";")[0], true, false);
	}

	@Override
	public void cmdMemoryCardVerifyPSC(int length, String psc, long timeout)
	{
		SetCommandTimeout(timeout);
		// The PSC payload starts with the fixed prefix "0000", then the length, then the code.
		String data = "0000" + Util.intToHex(length) + psc;
		enqueueCommand(Commands.COPMMANDS[32].split(";")[2], Commands.COPMMANDS[32].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(data)).replaceAll("<DATA>", data), true, false);
	}

	/**
	 * Only LL is replaced, with the length in hex; this template carries no NDNN or payload.
	 */
	@Override
	public void cmdMemoryCardGetPSC(int length, long timeout)
	{
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[33].split(";")[2], Commands.COPMMANDS[33].split(";")[0].replaceAll("LL", Util.intToHex(length)), true, false);
	}

	/**
	 * Same 0000, length, code payload as cmdMemoryCardVerifyPSC.
	 */
	@Override
	public void cmdMemoryCardModifyPSC(int length, String psc, long timeout)
	{
		SetCommandTimeout(timeout);
		String data = "0000" + Util.intToHex(length) + psc;
		enqueueCommand(Commands.COPMMANDS[34].split(";")[2], Commands.COPMMANDS[34].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(data)).replaceAll("<DATA>", data), true, false);
	}

	@Override
	public void cmdMemoryCardReadDataWithProtectBit(String dataType, String offset, int length, long timeout)
	{
		SetCommandTimeout(timeout);
		String data = dataType + offset + Util.intToHex(length);
		enqueueCommand(Commands.COPMMANDS[35].split(";")[2], Commands.COPMMANDS[35].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(data)).replaceAll("<DATA>", data), true, false);
	}

	@Override
	public void cmdMemoryCardWriteDataWithProtectBit(String dataType, String offset, int length, String cardData, long timeout)
	{
		SetCommandTimeout(timeout);
		String data = dataType + offset + Util.intToHex(length) + cardData;
		enqueueCommand(Commands.COPMMANDS[36].split(";")[2], Commands.COPMMANDS[36].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(data)).replaceAll("<DATA>", data), true, false);
	}

	@Override
	public void cmdMemoryCardReadProtectionData(long timeout)
	{
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[37].split(";")[2], Commands.COPMMANDS[37].split(";")[0], true, false);
	}

	@Override
	public void cmdMemoryCardWriteProtectionData(String dataType, String offset, int length, String cardData, long timeout)
	{
		SetCommandTimeout(timeout);
		String data = dataType + offset + Util.intToHex(length) + cardData;
		enqueueCommand(Commands.COPMMANDS[38].split(";")[2], Commands.COPMMANDS[38].split(";")[0].replaceAll("NDNN", Util.intToHexForLen(data)).replaceAll("<DATA>", data), true, false);
	}

	@Override
	public void cmdGiveUpAction(long timeout)
	{
		SetCommandTimeout(timeout);
		enqueueCommand(Commands.COPMMANDS[39].split(";")[2], Commands.COPMMANDS[39].split(";")[0], true, false);
	}

	/**
	 * Both overrides hand CommonLib's clearCommand and getCommand over to btDevice.
	 */
	@Override
	protected void clearCommand()
	{
		btDevice.clearCommand();
	}

	@Override
	protected String getCommand()
	{
		return btDevice.getCommand();
	}

	@Override
	protected boolean isStreamMode()
	{
		return true;
	}

	/**
	 * getCommand's result is dropped here; CommonLib's handler then processes the data.
	 */
	@Override
	public void onDataReceived()
	{
		getCommand();
		super.onDataReceived();
	}

	/**
	 * The action argument is unused; TimeoutResponder reads currentAction when it runs, and
	 * posting moves the report onto handler's thread.
	 */
	@Override
	public void onCommandTimeout(String action)
	{
		handler.post(new TimeoutResponder(this));
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T
	{
		throw (T) throwable;
	}

	private static boolean started = false;
	private static boolean stopped = false;
	public static final String BTLIB_TAG = "BTLib";
	/**
	 * Starts as BLE (2); the constructor lowers it to Classic (1) when only Classic exists, then
	 * applies it with setBTMode.
	 */
	private int btMode = 2;
	/**
	 * The two mode values are bits, and their sum 3 selects both radios.
	 */
	public static final int BT_MODE_CB = 1;
	public static final int BT_MODE_BLE = 2;
	/**
	 * Static, so one device is shared by all BTLib instances and the last constructor's device
	 * wins.
	 */
	private static BTdevice btDevice = null;
	/**
	 * Package-private so BluetoothStateReceiver can read it; while null, adapter state changes go
	 * unreported.
	 */
	BluetoothListener bluetoothListener = null;
	private boolean supportsBle = true;
	private boolean supportsClassic = true;
	public static final String FEATURE_BLUETOOTH_LE = "android.hardware.bluetooth_le";
	/**
	 * Made when BTLib is constructed, so it binds to that thread's Looper; constructing on a
	 * thread without a Looper throws.
	 */
	private Handler handler = new Handler();

}
