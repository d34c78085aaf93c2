/*
 * Classic Bluetooth transport used by BTdevice. It finds devices either through classic discovery
 * with a DiscoveryReceiver or, through scan2, with an LE scan callback. It connects by opening an
 * RFCOMM socket and handing it to a CBSocketThread. Scan results go to the ScanStateListener
 * passed to scan or scan2 until stopscan drops it, and each write runs on its own thread.
 */
package mpay.sdk.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

import mpay.sdk.lib.interfaces.DataListener;
import mpay.sdk.lib.interfaces.ScanStateListener;


public class CBdevice extends device {

	public static final int ServerBufferSize = 200;
	static boolean DEBUG = false;
	
	private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private DiscoveryReceiver discoveryReceiver = null;
	
	private BluetoothSocket socket = null;
	
	CBSocketThread connectThread = null;

    private boolean leScanning = false;
    private BluetoothAdapter.LeScanCallback leScanCallback = new CBScanCallback(this);

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	
	public CBdevice(Context context,DataListener dataListener) {
		super(context,dataListener);
		
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Any earlier scan is stopped first so only one receiver is registered. The receiver gets both
	 * found-device and discovery-finished broadcasts, and a running discovery is cancelled so
	 * startDiscovery begins a fresh one.
	 */
	public void scan(ScanStateListener listener){
		if (bluetoothAdapter != null){
			stopscan();
			scanStateListener = listener;
			discoveryReceiver = new DiscoveryReceiver(this);

			// Register the BroadcastReceiver
			IntentFilter filterFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			context.registerReceiver(discoveryReceiver, filterFound);
			IntentFilter filterOver = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			context.registerReceiver(discoveryReceiver, filterOver);
			if (bluetoothAdapter.isDiscovering()){
				bluetoothAdapter.cancelDiscovery();
			}
			bluetoothAdapter.startDiscovery();
		}
	}
	
	@SuppressWarnings("deprecation")
	public void scan2(ScanStateListener listener){
		if (bluetoothAdapter == null) {
            Log.w("CBdevice", "BluetoothAdapter not initialized");
            return;
        }
		stopscan();
		scanStateListener = listener;
        leScanning = true;
        bluetoothAdapter.startLeScan(leScanCallback);
	}

	/**
	 * Stop BT scanning
	 */
	public void stopscan() {
		// Cancels both kinds of scan, unregisters the receiver, clears state and drops the
		// listener, so no further results are delivered after it returns.
		if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()){
	        bluetoothAdapter.cancelDiscovery();
	    }
		
		if (discoveryReceiver != null){
			context.unregisterReceiver(discoveryReceiver);
			discoveryReceiver = null;
		}
		
		if (bluetoothAdapter == null) {
            Log.w("CBdevice", "BluetoothAdapter not initialized");
            return;
        }
		
		if (leScanning) {
			scanStateListener = null;
			leScanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
		clear();
        scanStateListener = null;
	}
	
	/**
	 * Connect bluetooth device.
	 * 
	 * @param device
	 */
	public boolean connect(BluetoothDevice device) {
		// Discovery is cancelled because it competes with the socket connect for the radio.
		if (bluetoothAdapter.isDiscovering()){
			bluetoothAdapter.cancelDiscovery();
		}
		
		// Check and teardown existing connection
		disconnect();
		handDataRecv = new DeviceHandler(this, context.getMainLooper());

		try{
			socket = device.createRfcommSocketToServiceRecord(sppUuid);
		}catch (IOException e){
			e.printStackTrace();
			return false;
		}

		// true means only that the socket thread was started, not that the link is up.
		try {
			connectThread = new CBSocketThread(this, socket);
			connectThread.start();
			return true;
		}catch(IOException e) {
			return false;
		}
	}
	
	/**
	 * Tear down existing connection
	 */
	public void disconnect(){
		// Cancels and drops the socket thread, whether it is connected or its connect attempt is
		// still pending, and clears the inherited connected flag.
		if (connectThread != null){
			connectThread.cancel();
			connectThread = null;
		}

		connected = false;
	}
	
	
	public void close() {
		stopscan();
		disconnect();
	}
	
	/**
	 * Send commands to bluetooth device
	 * 
	 * @param command
	 */
	@Override
	public void send(byte[] command) {
		// Each call starts its own thread, so the caller never blocks on the write and writes from
		// separate calls are not ordered against each other.
		new Thread(new CBWriteTask(this, command)).start();
	}
}
