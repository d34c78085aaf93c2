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

/**
 * Wraps one BTdevice for Classic Bluetooth and BLE; the btDevice field is static, so every BTLib
 * instance drives the same device.
 */
public class BTLib extends CommonLib
	implements DataListener, TimeoutListener
{

	private BluetoothStateReceiver stateReceiver;
	private boolean listenState;

	public BTLib(Context context, boolean flag)
	{
		super(context);
		stateReceiver = null;
		listenState = false;
		try
		{
			// The device is created and chained as the next listener before any mode or feature
			// checks, so a later throw still leaves it registered.
			setNextListener(btDevice = new BTdevice(context, true));
			SetCommandDelayTime(200L);
			int i = 0;
			if (context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"))
			{
				supportsBle = true;
				// The mode bits are 1 for Classic and 2 for BLE, so i ends as 1, 2 or 3 (both).
				i = 2;
			} else
			{
				supportsBle = false;
			}
			if (context.getPackageManager().hasSystemFeature("android.hardware.bluetooth"))
			{
				supportsClassic = true;
				i |= 1;
			} else
			{
				supportsClassic = false;
			}
			// Without either feature the constructor fails; rethrow lets this checked Exception
			// leave a constructor that declares none.
			if (!supportsBle && !supportsClassic)
			{
				throw new Exception("no support BlueTooth!");
			}
			// With only Classic present, BLE is not tried first and the mode is Classic's.
			if (i == 1)
			{
				btDevice.setBLEFirst(false);
				btMode = i;
			}
			// btMode starts at 2 (1 on a device without BLE), so setBTMode runs with it.
			if (btMode == 0)
			{
				btMode = getBTMode();
			} else
			{
				setBTMode(btMode);
			}
			btDevice.setDataListener(this);
			setCommandTimeoutListener(this);
			listenState = flag;
			// When flag is true the adapter state receiver is registered here, and btStop will
			// later unregister it.
			if (flag)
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

	public boolean btStart()
	{
		Start();
		if (btDevice == null)
		{
			return false;
		}
		try
		{
			// Reports an adapter that is already on, because the state receiver only sees later
			// changes; getDefaultAdapter() returning null ends up in the catch.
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

	public void btStop()
	{
		Stop();
		if (btDevice != null)
		{
			btDevice.close();
		}
		// Only unregisters when listening was requested at construction; unregistering twice, or
		// after pauseListenBluetooth, throws and is logged.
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

	public void setBTListener(BluetoothListener bluetoothlistener)
	{
		bluetoothListener = bluetoothlistener;
		// Throws NullPointerException if btDevice was never created.
		btDevice.setBTListener(bluetoothlistener);
	}

	/**
	 * Each call unregisters the receiver that is still registered, then registers a new one.
	 */
	public void resumeListenBluetooth()
	{
		IntentFilter intentfilter;
		pauseListenBluetooth();
		stateReceiver = new BluetoothStateReceiver(this, (byte)0);
		intentfilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(stateReceiver, intentfilter);
		return;
	}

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
	 * Mode 1 needs Classic, 2 needs BLE, 0 is rejected; for 3 the unsupported bit is cleared, e.g.
	 * 3 on a BLE-only device becomes 2.
	 */
	public void setBTMode(int i)
	{
		try
		{
			if(!context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le") && i == 2)
	            throw new Exception("no support BLE!");	            
	        if(!context.getPackageManager().hasSystemFeature("android.hardware.bluetooth") && i == 1)
	            throw new Exception("no support Class BT!");	            
	        if(i == 0)
	            throw new Exception("Invalid mode!!!");	        
	        if(!context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"))
	            i &= -3;
	        if(!context.getPackageManager().hasSystemFeature("android.hardware.bluetooth"))
	            i &= -2;
	        btDevice.setBTMode(i);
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

	public boolean connectBTDeviceByAddress(String s)
	{
        return btDevice.connectBTdeviceByAddress(s, 10000L);
	}

	public boolean connectBTDeviceByName(String s)
	{
		return btDevice.connectBTdeviceByName(s, 10000L);
	}

	/**
	 * A scan in mode 3 covers both transports and gets twice the time: 40000 ms instead of 20000
	 * ms.
	 */
	public boolean scanBTDevice()
	{
		long l;
		l = 20000L;
		if(getBTMode() == 3)
			l = 40000L;
		return btDevice.connectBTdeviceByScan(l);
	}

	public void disconnectBTDevice()
	{
		// Pending commands are dropped before disconnecting so none is sent to a closed link.
		cancelAllCommands();
		btDevice.disconnectBTdevice();
	}

	public boolean isConnectBTDevice()
	{
		// Reads static state of the device class, shared by all instances.
		return device.mIsConnect;
	}

	@Override
	public void sendCommand(String s, boolean flag)
	{
		btDevice.send(s, flag);
	}

	@Override
	public void sendCommand(String as[])
	{
		btDevice.send(as);
	}

	@Override
	public void cmdSetUseVersion(String s, long l)
	{
		String s1;
		SetCommandTimeout(l);
		// Each COPMMANDS entry is split on ";": field 0 is the template and field 2 the action
		// name. NDNN takes the length of the hex payload and <DATA> the payload itself.
		s1 = Util.intToHexForLen(Util.asciiToHex(s));
		// replaceAll treats its replacement as a regex replacement, so a "$" or "\" in the hex
		// would be interpreted; plain hex digits are unaffected.
		enqueueCommand(Commands.COPMMANDS[3].split(";")[2], Commands.COPMMANDS[3].split(";")[0].replaceAll("NDNN", s1).replaceAll("<DATA>", Util.asciiToHex(s)), true, false);
	}

	@Override
	public void cmdGetVersion(long l)
	{
		SetCommandTimeout(l);
		enqueueCommand(Commands.COPMMANDS[4].split(";")[2], Commands.COPMMANDS[4].split(";")[0], true, false);
	}

	@Override
	public void cmdSetBluetoothDeviceName(String s, long l)
	{
		String s1;
		SetCommandTimeout(l);
		s1 = Util.intToHexForLen(Util.asciiToHex(s));
		enqueueCommand(Commands.COPMMANDS[5].split(";")[2], Commands.COPMMANDS[5].split(";")[0].replaceAll("NDNN", s1).replaceAll("<DATA>", Util.asciiToHex(s)), true, false);
	}

	@Override
	public void cmdGetReaderSN(long l)
	{
		SetCommandTimeout(l);
		enqueueCommand(Commands.COPMMANDS[6].split(";")[2], Commands.COPMMANDS[6].split(";")[0], true, false);
	}

	@Override
	public void cmdSetReaderSN(String s, long l)
	{
		String s1;
		SetCommandTimeout(l);
		// The serial number is inserted as given, not converted from ASCII, so the caller must
		// pass hex.
		s1 = Util.intToHexForLen(s);
		enqueueCommand(Commands.COPMMANDS[7].split(";")[2], Commands.COPMMANDS[7].split(";")[0].replaceAll("NDNN", s1).replaceAll("<DATA>", s), true, false);
	}

	@Override
	public void cmdDetectBattery(long l)
	{
		SetCommandTimeout(l);
		enqueueCommand(Commands.COPMMANDS[8].split(";")[2], Commands.COPMMANDS[8].split(";")[0], true, false);
	}

	@Override
	public void cmdSetSleepTimer(int i, long l)
	{
		SetCommandTimeout(l);
		enqueueCommand(Commands.COPMMANDS[9].split(";")[2], Commands.COPMMANDS[9].split(";")[0].replaceAll("TT", Util.intToHex(i)), true, false);
	}

	@Override
	public void cmdICCStatus(long l)
	{
		SetCommandTimeout(l);
		enqueueCommand(Commands.COPMMANDS[10].split(";")[2], Commands.COPMMANDS[10].split(";")[0], true, false);
	}

	@Override
	public void cmdICCPowerOn(long l)
	{
		SetCommandTimeout(l);
		enqueueCommand(Commands.COPMMANDS[11].split(";")[2], Commands.COPMMANDS[11].split(";")[0], true, false);
	}

	@Override
	public void cmdICCPowerOff(long l)
	{
		SetCommandTimeout(l);
		enqueueCommand(Commands.COPMMANDS[12].split(";")[2], Commands.COPMMANDS[12].split(";")[0], true, false);
	}

	@Override
	public void cmdICCAccess(String s, long l)
	{
		String s1;
		SetCommandTimeout(l);
		s1 = Util.intToHexForLen(s);
		enqueueCommand(Commands.COPMMANDS[13].split(";")[2], Commands.COPMMANDS[13].split(";")[0].replaceAll("NDNN", s1).replaceAll("<DATA>", s), true, false);
	}

	@Override
	public void cmdGetCardInfo(long l)
	{
		SetCommandTimeout(l);
		enqueueCommand(Commands.COPMMANDS[14].split(";")[2], Commands.COPMMANDS[14].split(";")[0], true, false);
	}

	@Override
	public void cmdPICCActivate(long l)
	{
		SetCommandTimeout(l);
		enqueueCommand(Commands.COPMMANDS[15].split(";")[2], Commands.COPMMANDS[15].split(";")[0], true, false);
	}

	@Override
	public void cmdPICCDeactivate(long l)
	{
		SetCommandTimeout(l);
		enqueueCommand(Commands.COPMMANDS[16].split(";")[2], Commands.COPMMANDS[16].split(";")[0], true, false);
	}

	@Override
	public void cmdPICCRate(long l)
	{
		SetCommandTimeout(l);
		enqueueCommand(Commands.COPMMANDS[17].split(";")[2], Commands.COPMMANDS[17].split(";")[0], true, false);
	}

	@Override
	public void cmdPICCAccess(String s, long l)
	{
		String s1;
		SetCommandTimeout(l);
		s1 = Util.intToHexForLen(s);
		enqueueCommand(Commands.COPMMANDS[18].split(";")[2], Commands.COPMMANDS[18].split(";")[0].replaceAll("NDNN", s1).replaceAll("<DATA>", s), true, false);
	}

	@Override
	public void cmdMifareAuth(String s, int i, String s1, long l)
	{
		String s2;
		String s3;
		String s4;
		SetCommandTimeout(l);
		s2 = Commands.COPMMANDS[19].split(";")[2];
		s3 = Commands.COPMMANDS[19].split(";")[0];
		// The payload is key type, then block as hex, then key, in that order; the length is
		// computed over the whole string.
		s4 = (new StringBuilder(String.valueOf(s))).append(Util.intToHex(i)).append(s1).toString();
		String s5 = Util.intToHexForLen(s4);
		enqueueCommand(s2, s3.replaceAll("NDNN", s5).replaceAll("<DATA>", s4), true, false);
	}

	@Override
	public void cmdMifareReadBlock(int i, long l)
	{
		String s;
		String s1;
		String s2;
		SetCommandTimeout(l);
		s = Commands.COPMMANDS[20].split(";")[2];
		s1 = Commands.COPMMANDS[20].split(";")[0];
		s2 = Util.intToHex(i);
		String s3 = Util.intToHexForLen(s2);
		enqueueCommand(s, s1.replaceAll("NDNN", s3).replaceAll("<DATA>", s2), true, false);
	}

	@Override
	public void cmdMifareWriteBlock(int i, String s, long l)
	{
		String s1;
		String s2;
		String s3;
		SetCommandTimeout(l);
		s1 = Commands.COPMMANDS[21].split(";")[2];
		s2 = Commands.COPMMANDS[21].split(";")[0];
		s3 = (new StringBuilder(String.valueOf(Util.intToHex(i)))).append(s).toString();
		String s4 = Util.intToHexForLen(s3);
		enqueueCommand(s1, s2.replaceAll("NDNN", s4).replaceAll("<DATA>", s3), true, false);
	}

	@Override
	public void cmdMifareIncrement(int i, String s, long l)
	{
		String s1;
		String s2;
		String s3;
		SetCommandTimeout(l);
		s1 = Commands.COPMMANDS[22].split(";")[2];
		s2 = Commands.COPMMANDS[22].split(";")[0];
		s3 = (new StringBuilder(String.valueOf(Util.intToHex(i)))).append(s).toString();
		String s4 = Util.intToHexForLen(s3);
		enqueueCommand(s1, s2.replaceAll("NDNN", s4).replaceAll("<DATA>", s3), true, false);
	}

	@Override
	public void cmdMifareDecrement(int i, String s, long l)
	{
		String s1;
		String s2;
		String s3;
		SetCommandTimeout(l);
		s1 = Commands.COPMMANDS[23].split(";")[2];
		s2 = Commands.COPMMANDS[23].split(";")[0];
		s3 = (new StringBuilder(String.valueOf(Util.intToHex(i)))).append(s).toString();
		String s4 = Util.intToHexForLen(s3);
		enqueueCommand(s1, s2.replaceAll("NDNN", s4).replaceAll("<DATA>", s3), true, false);
	}

	@Override
	public void cmdSetICCPort(int i, long l)
	{
		// Like the sleep timer, this one takes no length prefix.
		SetCommandTimeout(l);
		enqueueCommand(Commands.COPMMANDS[24].split(";")[2], Commands.COPMMANDS[24].split(";")[0].replaceAll("II", Util.intToHex(i)), true, false);
	}

	@Override
	public void cmdSelectMemoryCardType(String s, long l)
	{
		SetCommandTimeout(l);
		enqueueCommand(Commands.COPMMANDS[25].split(";")[2], Commands.COPMMANDS[25].split(";")[0].replaceAll("TT", s), true, false);
	}

	@Override
	public void cmdMemoryCardPowerOn(long l)
	{
		SetCommandTimeout(l);
		enqueueCommand(Commands.COPMMANDS[26].split(";")[2], Commands.COPMMANDS[26].split(";")[0], true, false);
	}

	@Override
	public void cmdMemoryCardGetType(long l)
	{
		SetCommandTimeout(l);
		enqueueCommand(Commands.COPMMANDS[27].split(";")[2], Commands.COPMMANDS[27].split(";")[0], true, false);
	}

	@Override
	public void cmdMemoryCardReadData(String s, String s1, int i, long l)
	{
		String s2;
		String s3;
		String s4;
		SetCommandTimeout(l);
		s2 = Commands.COPMMANDS[28].split(";")[2];
		s3 = Commands.COPMMANDS[28].split(";")[0];
		s4 = (new StringBuilder(String.valueOf(s))).append(s1).append(Util.intToHex(i)).toString();
		String s5 = Util.intToHexForLen(s4);
		enqueueCommand(s2, s3.replaceAll("NDNN", s5).replaceAll("<DATA>", s4), true, false);
	}

	@Override
	public void cmdMemoryCardWriteData(String s, String s1, int i, String s2, long l)
	{
		String s3;
		String s4;
		String s5;
		SetCommandTimeout(l);
		s3 = Commands.COPMMANDS[29].split(";")[2];
		s4 = Commands.COPMMANDS[29].split(";")[0];
		s5 = (new StringBuilder(String.valueOf(s))).append(s1).append(Util.intToHex(i)).append(s2).toString();
		String s6 = Util.intToHexForLen(s5);
		enqueueCommand(s3, s4.replaceAll("NDNN", s6).replaceAll("<DATA>", s5), true, false);
	}

	@Override
	public void cmdMemoryCardPowerOff(long l)
	{
		SetCommandTimeout(l);
		enqueueCommand(Commands.COPMMANDS[30].split(";")[2], Commands.COPMMANDS[30].split(";")[0], true, false);
	}

	@Override
	public void cmdMemoryCardReadErrorCounter(long l)
	{
		SetCommandTimeout(l);
		enqueueCommand(Commands.COPMMANDS[31].split(";")[2], Commands.COPMMANDS[31].split(";")[0], true, false);
	}

	@Override
	public void cmdMemoryCardVerifyPSC(int i, String s, long l)
	{
		String s1;
		String s2;
		String s3;
		SetCommandTimeout(l);
		s1 = Commands.COPMMANDS[32].split(";")[2];
		s2 = Commands.COPMMANDS[32].split(";")[0];
		// The PSC payload starts with the fixed prefix "0000", then the index, then the code.
		s3 = (new StringBuilder("0000")).append(Util.intToHex(i)).append(s).toString();
		String s4 = Util.intToHexForLen(s3);
		enqueueCommand(s1, s2.replaceAll("NDNN", s4).replaceAll("<DATA>", s3), true, false);
	}

	@Override
	public void cmdMemoryCardGetPSC(int i, long l)
	{
		SetCommandTimeout(l);
		enqueueCommand(Commands.COPMMANDS[33].split(";")[2], Commands.COPMMANDS[33].split(";")[0].replaceAll("LL", Util.intToHex(i)), true, false);
	}

	@Override
	public void cmdMemoryCardModifyPSC(int i, String s, long l)
	{
		String s1;
		String s2;
		String s3;
		SetCommandTimeout(l);
		s1 = Commands.COPMMANDS[34].split(";")[2];
		s2 = Commands.COPMMANDS[34].split(";")[0];
		s3 = (new StringBuilder("0000")).append(Util.intToHex(i)).append(s).toString();
		String s4 = Util.intToHexForLen(s3);
		enqueueCommand(s1, s2.replaceAll("NDNN", s4).replaceAll("<DATA>", s3), true, false);
	}

	@Override
	public void cmdMemoryCardReadDataWithProtectBit(String s, String s1, int i, long l)
	{
		String s2;
		String s3;
		String s4;
		SetCommandTimeout(l);
		s2 = Commands.COPMMANDS[35].split(";")[2];
		s3 = Commands.COPMMANDS[35].split(";")[0];
		s4 = (new StringBuilder(String.valueOf(s))).append(s1).append(Util.intToHex(i)).toString();
		String s5 = Util.intToHexForLen(s4);
		enqueueCommand(s2, s3.replaceAll("NDNN", s5).replaceAll("<DATA>", s4), true, false);
	}

	@Override
	public void cmdMemoryCardWriteDataWithProtectBit(String s, String s1, int i, String s2, long l)
	{
		String s3;
		String s4;
		String s5;
		SetCommandTimeout(l);
		s3 = Commands.COPMMANDS[36].split(";")[2];
		s4 = Commands.COPMMANDS[36].split(";")[0];
		s5 = (new StringBuilder(String.valueOf(s))).append(s1).append(Util.intToHex(i)).append(s2).toString();
		String s6 = Util.intToHexForLen(s5);
		enqueueCommand(s3, s4.replaceAll("NDNN", s6).replaceAll("<DATA>", s5), true, false);
	}

	@Override
	public void cmdMemoryCardReadProtectionData(long l)
	{
		SetCommandTimeout(l);
		enqueueCommand(Commands.COPMMANDS[37].split(";")[2], Commands.COPMMANDS[37].split(";")[0], true, false);
	}

	@Override
	public void cmdMemoryCardWriteProtectionData(String s, String s1, int i, String s2, long l)
	{
		String s3;
		String s4;
		String s5;
		SetCommandTimeout(l);
		s3 = Commands.COPMMANDS[38].split(";")[2];
		s4 = Commands.COPMMANDS[38].split(";")[0];
		s5 = (new StringBuilder(String.valueOf(s))).append(s1).append(Util.intToHex(i)).append(s2).toString();
		String s6 = Util.intToHexForLen(s5);
		enqueueCommand(s3, s4.replaceAll("NDNN", s6).replaceAll("<DATA>", s5), true, false);
	}

	@Override
	public void cmdGiveUpAction(long l)
	{
		SetCommandTimeout(l);
		enqueueCommand(Commands.COPMMANDS[39].split(";")[2], Commands.COPMMANDS[39].split(";")[0], true, false);
	}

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
		// Responses arrive as a stream from the Bluetooth link.
		return true;
	}

	@Override
	public void onDataReceived()
	{
		// The command buffer is read before the parent processes the received data; the returned
		// value is discarded.
		getCommand();
		super.onDataReceived();
	}

	@Override
	public void onCommandTimeout(String s)
	{
		// The timeout callback is moved onto this object's handler thread before reporting.
		handler.post(new TimeoutResponder(this));
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T
	{
		// The cast is unchecked and erased, so any throwable passes through; the declared return
		// type only lets callers write "throw rethrow(...)".
		throw (T) throwable;
	}

	private static boolean started = false;
	private static boolean stopped = false;
	public static final String BTLIB_TAG = "BTLib";
	private int btMode = 2;
	public static final int BT_MODE_CB = 1;
	public static final int BT_MODE_BLE = 2;
	private static BTdevice btDevice = null;
	BluetoothListener bluetoothListener = null;
	private boolean supportsBle = true;
	private boolean supportsClassic = true;
	public static final String FEATURE_BLUETOOTH_LE = "android.hardware.bluetooth_le";
	private Handler handler = new Handler();

}
