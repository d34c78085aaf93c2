package mpay.sdk.lib.interfaces;

import mpay.sdk.lib.model.DevItem;

/**
 * Scan Listener Bluetooth scan device.
 * This listener will provide the found device or error information.
 * 
 */
public interface ScanStateListener {
	/**
	 * Bluetooth scan found device.
	 * 
	 * @param devRes The found device DevItem.
	 */
	public void onBluetoothDeviceFound(DevItem devRes);
	
	/**
	 * If over of scan process, that only will be invoked once.
	 */
	public void onBluetoothDeviceScanOver();
}
