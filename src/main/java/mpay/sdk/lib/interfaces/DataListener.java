package mpay.sdk.lib.interfaces;

/**
 * Data Listener for sending data.
 * This listener will provide the data sending information.
 * 
 */
public interface DataListener {
	/**
	 * Receive data from reader, SDK ready to received next data.
	 */
	public void onDataReceived();
}
