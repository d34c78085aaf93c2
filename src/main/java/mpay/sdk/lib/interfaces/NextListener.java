package mpay.sdk.lib.interfaces;

/**
 * Next Listener for sending or receiving data.
 * This listener will provide the data sending/receiving errors or State information.
 * 
 */
public interface NextListener {
	/**
	 * Receive data from reader errors, reader request SDK send next data.
	 */
	public void onBoardReadyReceiveNext();
	
	/**
	 * Receive data from reader, SDK ready to received next data.
	 */
	public void onSDKReadyReceiveNext();
}
