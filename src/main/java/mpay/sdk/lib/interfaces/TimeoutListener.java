package mpay.sdk.lib.interfaces;

/**
 * Time out when sending data.
 * This listener will provide the data sending time out errors information.
 * 
 */
public interface TimeoutListener {
	/**
	 * Receives the command that was sent and got no response in time.
	 */
	public void onCommandTimeout(String command);
}
