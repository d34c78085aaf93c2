package mpay.sdk.lib.interfaces;

/**
 * Bluetooth Listener for Bluetooth Connect State.
 * This listener will provide the Connect State result information.
 * 
 */
public interface ConnectStateListener {
	/**
	 * Bluetooth connect successfully.
	 */
	public void onBluetoothConnectSuccess();

	/**
	 * Bluetooth connect failed.
	 */
	public void onBluetoothConnectFailed();

	/**
	 * Bluetooth disConnected successfully.
	 */
	public void onBluetoothDisconnected();
}
