package mpay.sdk.lib.interfaces;

import mpay.sdk.lib.model.DevItem;

/**
 * Bluetooth Listener for Bluetooth State.
 * This listener will provide the Bluetooth APIs.
 * 
 */
public interface BluetoothListener {
	/**
	 * The state of Bluetooth enable or disable.
	 * 
	 * @param enable The state of Bluetooth enable or disable.
	 */
	public void onBluetoothState(boolean enable);

	/**
	 * The state of Bluetooth device scaning.
	 */
	public void onBluetoothDeviceScaning();

	/**
	 * If search end will get all devices.
	 * 
	 * @param devRes
	 *            A device DevItem class item.
	 */
	public void onBluetoothDeviceFound(DevItem devRes);
	
	/**
	 * If over of scan process, that only will be invoked once.
	 */
	public void onBluetoothDeviceScanOver();

	/**
	 * The state of Bluetooth device bounding.
	 */
	public void onBluetoothDeviceBounding();

	/**
	 * The state of Bluetooth device bounded success.
	 */
	public void onBluetoothDeviceBoundSuccess();

	/**
	 * The state of Bluetooth device bounded failed.
	 */
	public void onBluetoothDeviceBoundFailed();

	/**
	 * The state of Bluetooth device connecting.
	 */
	public void onBluetoothDeviceConnecting();

	/**
	 * The state of Bluetooth device connected.
	 */
	public void onBluetoothDeviceConnected();

	/**
	 * The state of Bluetooth device connected failed/error.
	 */
	public void onBluetoothDeviceConnectFailed();

	/**
	 * The state of Bluetooth device disconnected.
	 */
	public void onBluetoothDeviceDisconnected();
}
