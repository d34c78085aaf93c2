/*
 * Drives one Bluetooth peripheral over BLE, classic RFCOMM or both, picking the transport from the
 * CommonBTdevice mode bitmask (bit 1 classic, bit 2 BLE) and the bleFirst preference. start() must
 * run first to create the BLEdevice and CBdevice helpers. The connect methods then look in bonded
 * devices, scan, bond or connect directly, and the helpers report back through the listener
 * methods here. Scan and connect each arm a timeout task on a main-looper Handler, and the
 * scanning, connecting and connected flags decide which outcome reaches the app's
 * BluetoothListener. When a transport fails or a scan ends, retryScan and retryConnect try the
 * other transport once, using the bits still set in mScanMode and mConnectMode.
 */
package mpay.sdk.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

import mpay.sdk.lib.interfaces.ConnectStateListener;
import mpay.sdk.lib.interfaces.NextListener;
import mpay.sdk.lib.interfaces.ScanStateListener;
import mpay.sdk.lib.model.DevItem;

public class BTdevice extends CommonBTdevice implements ConnectStateListener,NextListener,ScanStateListener {
	private static boolean debugFlag = false;
	/**
	 * Picks the transport tried first when both are possible; when false and classic is enabled,
	 * connectBTdeviceByAddress bonds an unbonded address instead of connecting.
	 */
	private boolean bleFirst = true;
	
	/**
	 * These values match those returned by BluetoothDevice.getType(), which connectDevice and
	 * onBluetoothConnectFailed compare against.
	 */
	public static final int DEVICE_TYPE_UNKNOWN = 0;
	public static final int DEVICE_TYPE_CLASSIC = 1;
	public static final int DEVICE_TYPE_LE = 2;
	public static final int DEVICE_TYPE_DUAL = 3;
	
	/**
	 * Casts any Throwable to an inferred unchecked type so start() can throw its checked Exception
	 * without declaring it; the return type only lets callers write throw, since the method never
	 * returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
		throw (T) throwable;
	}

	public BTdevice(Context context,boolean bleFirst) {
		super(context);
		this.bleFirst = bleFirst;
		mContext = context;
		// Timeout tasks are posted to the main looper, so they run on the UI thread whichever
		// thread started the scan or connect.
		handler = new Handler(mContext.getMainLooper());
		targetName = null;
	}
	
	public void setBLEFirst(boolean first){
		bleFirst = first;
	}

	BluetoothDevice remoteDevice;
	
	/**
	 * Either helper stays null if its mode bit is clear or start() has not run, and every use
	 * checks for that.
	 */
	CBdevice cbDevice;
	BLEdevice bleDevice;
	
	/**
	 * These flags are set when work starts and cleared by stop, close and the helper callbacks;
	 * they decide which listener callbacks fire.
	 */
	boolean scanning = false;
	boolean connecting = false;
	boolean connected = false;
	
	/**
	 * Per-attempt timeout, reused by retryScan and retryConnect for the second transport; -1 or 0
	 * means no timeout task is posted.
	 */
	long timeoutMillis = -1;
	
	/**
	 * Call after the mode is set and before any connect, because helpers are created only for
	 * transports enabled in mMode. Any failure, including a missing adapter, propagates as an
	 * unchecked throw.
	 */
	public void start() {
		try{
			if (mBluetoothAdapter == null) {
				throw new Exception("BlueTooth open failed!");
			}

			if (!mBluetoothAdapter.isEnabled()) {
				if (!mBluetoothAdapter.enable())
					throw new Exception("BlueTooth enable failed!");
			}
			
			// BLE needs API 18 or later; below that only the classic helper can exist.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && isSupportBLE()) {
				bleDevice = new BLEdevice(mContext,mDataListener);
				bleDevice.setConnectStateListener(this);
			}
			
			if (isSupportCB()) {
				cbDevice = new CBdevice(mContext,mDataListener);
				cbDevice.setConnectStateListener(this);
			}
		}catch (Throwable throwable){
			throw rethrowUnchecked(throwable);
		}
	}
	

	/**
	 * connect bluetooth device
	 * 
	 * @param targetDevice
	 * @param timeout in milliseconds
	 */
	public boolean connectBTdeviceByName(String targetDevice,long timeout){
		// Restores the scan and connect masks to mMode so both transports count as untried for
		// this attempt.
		setBTMode(mMode);
		BluetoothDevice dev;
		if (mBluetoothAdapter != null){
			timeoutMillis = timeout > 0 ? timeout : -1;
			// When both transports may be scanned the budget is split: a timeout of 20000 gives
			// 10000 per scan, and a negative one defaults to 30000, giving 15000 each.
			if (mScanMode == 3){
				if (timeout < 0)
					timeout = 30 * 1000;
				timeoutMillis = timeout / 2;
			}
			
			Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
			if (bondedDevices.size() > 0){
				for (Iterator it = bondedDevices.iterator(); it.hasNext();){
					dev = (BluetoothDevice)it.next();
					// A bonded device with this exact name is connected at once with the full
					// timeout; otherwise a scan runs with targetName set, and
					// onBluetoothDeviceFound bonds the first case-insensitive match.
					if (targetDevice.equals(dev.getName())){
						return connectDevice(dev,timeout);
					}
				}
			}

			scanBTdevice(targetDevice,timeoutMillis);
			// true means only that the scan was started; the result arrives through mListener.
			return true;
		}
		return false;
	}

	public boolean connectBTdeviceByScan(long timeout){
		setBTMode(mMode);
		targetName = null;
		if (mBluetoothAdapter != null){
			timeoutMillis = timeout > 0 ? timeout : -1;
			if (mScanMode == 3){
				if (timeout < 0)
					timeout = 30 * 1000;
				timeoutMillis = timeout / 2;
			}

			// A null target makes onBluetoothDeviceFound report every device instead of bonding
			// one.
			scanBTdevice(null,timeoutMillis);
			return true;
		}
		return false;
	}
	
	public boolean connectBTdeviceByAddress(String targetDevice,long timeout){
		setBTMode(mMode);
		targetName = null;
		// A malformed address is rejected before any Bluetooth work is done.
		if (!BluetoothAdapter.checkBluetoothAddress(targetDevice)) {
			return false;
		}
		
		BluetoothDevice dev;
		if (mBluetoothAdapter != null){
			Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
			if (bondedDevices.size() > 0){
				for (Iterator it = bondedDevices.iterator(); it.hasNext();){
					dev = (BluetoothDevice)it.next();
					if (targetDevice.equals(dev.getAddress())){
						return connectDevice(dev,timeout);
					}
				}
			}
			
			// An unbonded address is bonded here, and onBoundStateChange carries on once the bond
			// state changes.
			if ((mMode & 1) != 0 && !bleFirst){
				return bondDeviceByAddress(targetDevice);
			}

			// Otherwise a device object is built from the address and connected without scanning.
			remoteDevice = mBluetoothAdapter.getRemoteDevice(targetDevice);
			return connectDevice(remoteDevice,timeout);
		}
		return false;
	}

	/**
	 * Stops any scan before bonding and clears targetName, so later scan results are only
	 * reported.
	 */
	private boolean bondDeviceByAddress(String targetDevice){
		targetName = null;
		stopscanBTdevice();
		if (mBluetoothAdapter != null){
			remoteDevice = mBluetoothAdapter.getRemoteDevice(targetDevice);
			boundBtdevice(remoteDevice);
			return true;
		}
		return false;
	}
	
	/**
	 * Picks the helper from the device type: classic or LE devices use the matching helper, while
	 * dual and unknown ones follow bleFirst. Each branch clears its bit in mConnectMode so
	 * retryConnect can try the other, sets mCurrentMode for send routing, and arms the connect
	 * timeout. If the needed helper is missing, the listener gets connect-failed and false is
	 * returned.
	 */
	final boolean connectDevice(final BluetoothDevice dev,long timeout){
		int devType = DEVICE_TYPE_UNKNOWN;
		targetName = null;
		
		remoteDevice = dev;
		timeoutMillis = timeout;
		// Ends any scan and its timeout task so discovery does not run during the connect.
		stopscanBTdevice();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
			devType = dev.getType();
		}
		if (mListener != null){
			mListener.onBluetoothDeviceConnecting();
		}
		
		switch (devType){
			case DEVICE_TYPE_CLASSIC:
				if (cbDevice != null){
					if (timeoutMillis > 0){
						handler.postDelayed(connectTimeoutTask,timeoutMillis);
					}
			        connecting = true;
					mConnectMode &= ~1;
					mCurrentMode = 1;
			        return cbDevice.connect(dev);
				}
		        break;
			case DEVICE_TYPE_LE:
				if (bleDevice != null){
					if (timeoutMillis > 0){
						handler.postDelayed(connectTimeoutTask,timeoutMillis);
					}
			        connecting = true;
					mConnectMode &= ~2;
					mCurrentMode = 2;
			        return bleDevice.connect(dev);
				}
		        break;
			case DEVICE_TYPE_DUAL:
				// Both transports may be tried, so each gets half: a 10000 ms timeout gives 5000
				// per attempt, while zero or negative disables the timer.
				if (mConnectMode == 3)
					timeoutMillis = timeout > 0 ? timeout / 2 : -1;
				
				if (bleFirst && bleDevice != null){
					if (timeoutMillis > 0){
						handler.postDelayed(connectTimeoutTask,timeoutMillis);
					}
			        connecting = true;
					mConnectMode &= ~2;
					mCurrentMode = 2;

			        return bleDevice.connect(dev);
				}else if (cbDevice != null){
					if (timeoutMillis > 0){
						handler.postDelayed(connectTimeoutTask,timeoutMillis);
					}
			        connecting = true;
					mConnectMode &= ~1;
					mCurrentMode = 1;
			        return cbDevice.connect(dev);
				}
				break;
			case DEVICE_TYPE_UNKNOWN:
				if (mConnectMode == 3)
					timeoutMillis = timeout > 0 ? timeout / 2 : -1;
				
				if (bleFirst && bleDevice != null){
					if (timeoutMillis > 0){
						handler.postDelayed(connectTimeoutTask,timeoutMillis);
					}
			        connecting = true;
					mConnectMode &= ~2;
					mCurrentMode = 2;

			        return bleDevice.connect(dev);
				}else if (cbDevice != null){
					if (timeoutMillis > 0){
						handler.postDelayed(connectTimeoutTask,timeoutMillis);
					}
			        connecting = true;
					mConnectMode &= ~1;
					mCurrentMode = 1;
			        return cbDevice.connect(dev);
				}
		        break;
		}
		
		if (mListener != null){
			mListener.onBluetoothDeviceConnectFailed();
		}
        return false;
	}
	
	/**
	 * Cancels a pending connect timeout, then disconnects both helpers; the app is told only if a
	 * connection was up.
	 */
	public void disconnectBTdevice(){
		if (connecting){
			try {
				handler.removeCallbacks(connectTimeoutTask);
			}catch(Exception e){
				e.printStackTrace();
			}
			connecting = false;
		}
		if (connected){
			if (bleDevice != null){
				bleDevice.disconnect();
			}
			if (cbDevice != null){
				cbDevice.disconnect();
			}
			connected = false;
			
			if (mListener != null){
				mListener.onBluetoothDeviceDisconnected();
			}
		}
		device.mIsConnect = false;
	}
	
	private Handler handler;
	/**
	 * Each task is a single reused instance, so removeCallbacks with the same field cancels
	 * exactly the posted one.
	 */
	private Runnable scanTimeoutTask =  new BTStateCheckTask(this);
	private Runnable connectTimeoutTask = new BTConnectTimeoutTask(this);
	
	/**
	 * Starts one scan on the preferred transport and clears that bit in mScanMode;
	 * onBluetoothDeviceScanOver later uses the remaining bit for a second scan. The timeout is
	 * posted before the scan starts.
	 */
	public void scanBTdevice(String targetDevice,long timeout){
		if (mBluetoothAdapter != null){
			targetName = targetDevice;
			if (timeout > 0) handler.postDelayed(scanTimeoutTask, timeout);
			
			if (bleDevice != null && bleFirst){
				scanning = true;
				mCurrentMode = 2;
				mScanMode &= ~2;
				bleDevice.clear();
				bleDevice.scan(BTdevice.this);
				if (mListener != null){
					mListener.onBluetoothDeviceScaning();
				}
			}else if (cbDevice != null){
				scanning = true;
				mCurrentMode = 1;
				mScanMode &= ~1;
				cbDevice.clear();
				// From API 23 the classic helper scans through its LE-callback path scan2 rather
				// than classic discovery.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
					cbDevice.scan2(BTdevice.this);
				}else{
					cbDevice.scan(BTdevice.this);
				}
				if (mListener != null){
					mListener.onBluetoothDeviceScaning();
				}
			}
		}
	}
	
	public void stopscanBTdevice(){
		// Does nothing unless a scan is marked active; it stops the scans of both helpers, since in
		// mode 3 either may be running, and it also cancels the scan timeout.
		if (scanning){
			try {
				handler.removeCallbacks(scanTimeoutTask);
			}catch(Exception e){
				e.printStackTrace();
			}

			if (bleDevice != null){
				bleDevice.stopscan();
			}
			if (cbDevice != null){
				cbDevice.stopscan();
			}
			scanning = false;
		}
	}

	/* (non-Javadoc)
	 * @see mpay.sdk.lib.bluetooth.CommonBTdevice#close()
	 */
	@Override
	public void close (){
		// The scan is stopped and the bond thread cancelled before the helpers are closed and
		// dropped; a pending connect or live link is then reported as failed or disconnected.
		stopscanBTdevice();
		super.close();
		if (bleDevice != null){
			bleDevice.close();
			bleDevice = null;
		}
		if (cbDevice != null){
			cbDevice.close();
			cbDevice = null;
		}
		targetName = null;
		
		if (connecting && mListener != null){
			connecting = false;
			mListener.onBluetoothDeviceConnectFailed();
		}
		if (connected && mListener != null){
			connected = false;
			mListener.onBluetoothDeviceDisconnected();
		}
		device.mIsConnect = false;
	}
	
	/* (non-Javadoc)
	 * @see mpay.sdk.lib.bluetooth.CommonBTdevice#onBoundStateChange(int)
	 */
	@Override
	public void onBoundStateChange(int boundState) {
		// Bond progress is relayed to the app; after a successful bond a BTRemoteDeviceTask is
		// posted to run 200 ms later on the main looper.
		switch (boundState){
			case BluetoothDevice.BOND_BONDED:
				if (mListener != null){
					mListener.onBluetoothDeviceBoundSuccess();
				}
				handler.postDelayed(new BTRemoteDeviceTask(this),200);
				break;
			case BluetoothDevice.BOND_BONDING:
				if (mListener != null){
					mListener.onBluetoothDeviceBounding();
				}
				break;
			case BluetoothDevice.BOND_NONE:
				if (mListener != null){
					mListener.onBluetoothDeviceBoundFailed();
					// A failed bond also counts as a failed connect when a remote device had been
					// chosen.
					if (remoteDevice != null){
						mListener.onBluetoothDeviceConnectFailed();
					}
				}
				break;
		}
	}

	/* (non-Javadoc)
	 * @see mpay.sdk.lib.interfaces.NextListener#onSDKReadyReceiveNext()
	 */
	@Override
	public void onSDKReadyReceiveNext() {
	}

	/* (non-Javadoc)
	 * @see mpay.sdk.lib.interfaces.NextListener#onBoardReadyReceiveNext()
	 */
	@Override
	public void onBoardReadyReceiveNext() {
	}
	
	/**
	 * The name a scan is looking for; null or empty means every found device is reported. Connect,
	 * bond and scan-end paths all clear it.
	 */
	String targetName = null;
	
	/* (non-Javadoc)
	 * @see mpay.sdk.lib.interfaces.ConnectStateListener#onBluetoothConnectSuccess()
	 */
	@Override
	public void onBluetoothConnectSuccess() {
		// Zeroing the mask stops any later retry on the other transport.
		mConnectMode = 0;
		if (connecting){
			try {
				handler.removeCallbacks(connectTimeoutTask);
			}catch(Exception e){
				e.printStackTrace();
			}
	        connecting = false;
		}
        connected = true;
        if (mListener != null){
			mListener.onBluetoothDeviceConnected();
		}
	}

	/**
	 * Tries the transport whose bit is still set in mConnectMode, BLE before classic, reusing
	 * remoteDevice and timeoutMillis; zeroing the mask allows at most one retry. Returns false
	 * once both have been tried.
	 */
	final boolean retryConnect(){
		// 支持BLE，后支持CB，可尝试连接
		if ((mConnectMode & 2) != 0){
			connecting = true;
			if (timeoutMillis > 0){
				handler.postDelayed(connectTimeoutTask,timeoutMillis);
			}
			mConnectMode = 0;
			mCurrentMode = 2;
			bleDevice.connect(remoteDevice);
			return true;
		}else if ((mConnectMode & 1) != 0){
			connecting = true;
			if (timeoutMillis > 0){
				handler.postDelayed(connectTimeoutTask,timeoutMillis);
			}
			mConnectMode = 0;
			mCurrentMode = 1;
			cbDevice.connect(remoteDevice);
			return true;
		}
		return false;
	}
	
	/**
	 * Drops the connect attempt that timed out: the pending link of the helper in use is closed.
	 */
	final void dropConnectAttempt(){
		if (mCurrentMode == 2 && bleDevice != null){
			bleDevice.close();
		}else if (mCurrentMode == 1 && cbDevice != null && cbDevice.connectThread != null){
			cbDevice.connectThread.cancel();
		}
	}

	/* (non-Javadoc)
	 * @see mpay.sdk.lib.interfaces.ConnectStateListener#onBluetoothConnectFailed()
	 */
	@Override
	public void onBluetoothConnectFailed() {
        // Captured before the flags are cleared, so the app hears of the failure only if a connect
        // was pending.
        boolean failed = connecting;
        connected = false;
		if (connecting){
			try {
				handler.removeCallbacks(connectTimeoutTask);
			}catch(Exception e){
				e.printStackTrace();
			}
			connecting = false;
		}
		
		int devType = DEVICE_TYPE_UNKNOWN;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
			devType = remoteDevice.getType();
		}

		// Only dual-mode devices get a second attempt; if it starts, the failure is not reported
		// yet.
		if (devType == DEVICE_TYPE_DUAL){
			if (retryConnect()){
				return;
			}
		}

        if (failed && mListener != null){
        	mListener.onBluetoothDeviceConnectFailed();
        }
	}
	
	/* (non-Javadoc)
	 * @see mpay.sdk.lib.interfaces.ConnectStateListener#onBluetoothDisconnected()
	 */
	@Override
	public void onBluetoothDisconnected() {
        // A disconnect is reported only if a connection had been established.
        boolean disconnected = connected;
        connecting = false;
        connected = false;
        if (disconnected && mListener != null){
			mListener.onBluetoothDeviceDisconnected();
		}
	}

	/* (non-Javadoc)
	 * @see mpay.sdk.lib.interfaces.ScanStateListener#onBluetoothDeviceFound(mpay.sdk.lib.model.DevItem)
	 */
	@Override
	public void onBluetoothDeviceFound(DevItem devItem) {
		// With a target name, only a case-insensitive match is reported, and it is bonded by
		// address at once; bondDeviceByAddress clears targetName and stops the scan.
		if (targetName != null && !targetName.isEmpty()){
			if (devItem.dev_name.equalsIgnoreCase(targetName)){
				if (mListener != null){
					mListener.onBluetoothDeviceFound(devItem);
				}
				bondDeviceByAddress(devItem.dev_address);
			}
		}else if (targetName == null || targetName.isEmpty()){
			if (mListener != null){
				mListener.onBluetoothDeviceFound(devItem);
			}			
		}
	}
	
	/**
	 * Starts a second scan on the transport still set in mScanMode, BLE before classic, with the
	 * same per-scan timeout; zeroing the mask allows one retry. A retried classic scan always uses
	 * scan, not scan2.
	 */
	final boolean retryScan(){
		Log.d("BTdevice", "尝试其他模式scan...");
		if ((mScanMode & 2) != 0){
			scanning = true;
			mScanMode = 0;
			mCurrentMode = 2;
			if (timeoutMillis > 0) handler.postDelayed(scanTimeoutTask, timeoutMillis);
			Log.d("BTdevice", "try ble scan mode...");
			if (bleDevice != null){
				bleDevice.scan(BTdevice.this);
				return true;
			}
		}else if ((mScanMode & 1) != 0){
			scanning = true;
			mScanMode = 0;
			mCurrentMode = 1;
			if (timeoutMillis > 0) handler.postDelayed(scanTimeoutTask, timeoutMillis);
			Log.d("BTdevice", "try cb scan mode...");
			if (cbDevice != null){
				cbDevice.scan(BTdevice.this);
				return true;
			}
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see mpay.sdk.lib.interfaces.ScanStateListener#onBluetoothDeviceScanOver()
	 */
	@Override
	public void onBluetoothDeviceScanOver() {
        // Captured before clearing so scan-over is reported only for a scan that was marked
        // active.
        boolean over = scanning;
		if (scanning){
			try {
				handler.removeCallbacks(scanTimeoutTask);
			}catch(Exception e){
				e.printStackTrace();
			}
			scanning = false;
		}
		
		if (retryScan()){
			return;
		}
		
		// A named search that ran out of transports ends as a failed connect rather than as
		// scan-over.
		if (targetName != null){
			targetName = null;
	        if (mListener != null){
	        	mListener.onBluetoothDeviceConnectFailed();
	        }
		}else if (over && mListener != null){
			mListener.onBluetoothDeviceScanOver();
		}
		targetName = null;
	}
	
	/**
	 * getCommand, clearCommand and send go to the helper named by mCurrentMode (2 BLE, 1 classic).
	 * With mode 0, as after setBTMode, nothing is sent and getCommand returns null, and exceptions
	 * are printed, not thrown.
	 */
	@Override
	public String getCommand() {
		try {
			if (mCurrentMode == 2 && bleDevice != null){
				return bleDevice.getCommand();
			}else if (mCurrentMode == 1 && cbDevice != null){
				return cbDevice.getCommand();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public void clearCommand() {
		try {
			if (mCurrentMode == 2 && bleDevice != null){
				bleDevice.clearCommand();
			}else if (mCurrentMode == 1 && cbDevice != null){
				cbDevice.clearCommand();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void send(byte[] command) {
		try {
			if (mCurrentMode == 2 && bleDevice != null){
				bleDevice.send(command);
			}else if (mCurrentMode == 1 && cbDevice != null){
				cbDevice.send(command);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
