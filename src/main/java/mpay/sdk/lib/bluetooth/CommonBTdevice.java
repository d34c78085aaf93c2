/*
 * Shared base for the Bluetooth devices: it holds the default adapter, the transport bitmasks, the
 * app listeners, a cyclic queue of hex commands and the pairing thread. Subclasses supply
 * getCommand, clearCommand, send(byte[]) and onBoundStateChange, and hex commands are converted
 * here and passed to send(byte[]). Pairing runs on RequestBondThread, whose constructor registers
 * a CBBondReceiver for bond and pairing broadcasts and whose cancel unregisters it.
 */
package mpay.sdk.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import mpay.sdk.lib.interfaces.BluetoothListener;
import mpay.sdk.lib.interfaces.DataListener;
import mpay.sdk.lib.util.BTUtil;
import mpay.sdk.lib.util.Util;

public abstract class CommonBTdevice {
	static boolean debugFlag = false;
	
	public Context mContext = null;
	
	public static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
    
	/**
	 * Bit 1 enables classic and bit 2 BLE. mScanMode and mConnectMode start as copies and lose
	 * bits as transports are tried, while mCurrentMode holds the single transport in use.
	 */
	public int mMode = 0;
	public int mScanMode = 0;
	public int mConnectMode = 0;	
	public int mCurrentMode = 0;
	
	//Bluetooth
	public BluetoothAdapter mBluetoothAdapter;

	public DataListener mDataListener = null;
	public BluetoothListener mListener;
	
	BluetoothDevice bondDevice = null;
	private int commandIndex = 0;
	private String[] commandQueue = null;

	
	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public CommonBTdevice(Context context) {
	    mContext = context;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	/**
	 * Call before each scan or connect so that all enabled transports count as untried.
	 */
	public void setBTMode(int mode){
		mCurrentMode = 0;
		mMode = mode;
		mScanMode = mode;
		mConnectMode = mode;
	}
	
	public int getBTMode(){
		return mMode;
	}
	
	public boolean isSupportBLE(){
		if ((mMode & 2) != 0){
			return true;
		}
		return false;
	}
	public boolean isSupportCB(){
		if ((mMode & 1) != 0){
			return true;
		}
		return false;
	}
	
	public void setBTListener(BluetoothListener listener) {
		mListener = listener;
	}
	
	public void setDataListener(DataListener listener) {
		mDataListener = listener;
	}

	/**
	 * Any earlier pairing is cancelled first so only one bond receiver stays registered.
	 */
	public void boundBtdevice(BluetoothDevice dev){
		bondDevice = dev;
		if (bondThread != null){
			bondThread.cancel();
			bondThread = null;
		}
		bondThread = new RequestBondThread(bondDevice);
		bondThread.start();
	}
	
	public abstract String getCommand();
	public abstract void clearCommand();
	public abstract void onBoundStateChange(int state);
	
	public void close() {
		if (bondThread != null){
			bondThread.cancel();
			bondThread = null;
		}
	}
	
	/**
	 * Converts the hex text to bytes, first passing it through Util.getCommandCRC when addCRC is
	 * set.
	 */
	public void send(String hexString,final boolean addCRC){
		if (addCRC){
			byte[] command = Util.hexStringToByteArray(Util.getCommandCRC(hexString));
			send(command);
		}else{
			byte[] command = Util.hexStringToByteArray(hexString);
			send(command);
		}
	}
	
	/**
	 * The array must be non-empty, because element 0 is sent at once.
	 */
	public void send(String commandStrings[]){
		commandQueue = commandStrings;
		commandIndex = 0;
		sendNextCommand();
	}
	
	/**
	 * Sends the current entry and advances, wrapping after the last: with three commands it sends
	 * 0, 1, 2, then 0 again. send(String[]) must have run first.
	 */
	public void sendNextCommand(){
		send(commandQueue[commandIndex],true);
		commandIndex++;
		if(commandIndex >= commandQueue.length){
			commandIndex = 0;
		}
	}

	/**
	 * Blocks the calling thread for 250 ms before sending the next command.
	 */
	public void onBoardReadyReceiveNext(){
		SystemClock.sleep(250);
		sendNextCommand();
	};
	
	public abstract void send(byte[] command);
	
	// Bluetooth
	CBBondReceiver bondReceiver = null;
	private RequestBondThread bondThread = null;
	
	public class RequestBondThread extends Thread {

		private BluetoothDevice device = null;
		public RequestBondThread(BluetoothDevice device) {
			super();
	        this.device = device;
	        
	    	// This runs on the caller's thread when the thread object is created, so the receiver
	    	// is registered before run starts pairing.
	    	if(mBluetoothAdapter.isDiscovering()) mBluetoothAdapter.cancelDiscovery();
	        if (bondReceiver != null) {
			    mContext.unregisterReceiver(bondReceiver);
			    bondReceiver = null;
	        }
	        bondReceiver = new CBBondReceiver(CommonBTdevice.this);
		    // Register the BroadcastReceiver
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		    filter.addAction(ACTION_PAIRING_REQUEST);
		    // Priority 100 lets this receiver get the pairing request before lower-priority
		    // receivers.
		    filter.setPriority(100);
		    mContext.registerReceiver(bondReceiver, filter);
		    if (debugFlag) Log.d("CommonBTdevice", "開始配對...");
	    }
		
		@Override
        public void run() {
            super.run();
            if (debugFlag) Log.d("CommonBTdevice", "開始配對...");
            try {
                // Failures are only printed, and no callback is made from here.
                BTUtil.autoBond(device.getClass(), device,"0000");//enter password
                BTUtil.createBond(device.getClass(), device);
                
            } catch (Exception e) {
                e.printStackTrace();
                if (debugFlag) Log.e("CommonBTdevice", "配對出錯！");
            }
        }

        /**
        * 取消配对通道和释放配对广播
        */
        public void cancel() {
	    	// Acts only while the receiver is registered, so a second cancel does nothing.
	    	if(bondReceiver != null) {
	    		mContext.unregisterReceiver(bondReceiver);
	    		bondReceiver = null;
	        	
				try {
					if (debugFlag) Log.d("CommonBTdevice", "手工取消配對...");
					BTUtil.cancelBondProcess(device.getClass(), device);
				} catch (Exception e) {
					e.printStackTrace();
	                if (debugFlag) Log.e("CommonBTdevice", "取消配對出錯！");
				}
	    	}
        }
    }
}
