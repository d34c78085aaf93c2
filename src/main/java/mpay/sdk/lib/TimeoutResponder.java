/*
 * Reports a timeout through cmdCall with code 0x04, the message field of RESPONSE[4], and BTLib's
 * current action.
 */
package mpay.sdk.lib;

import mpay.sdk.lib.util.Commands;
import mpay.sdk.lib.util.Util;

final class TimeoutResponder
	implements Runnable
{

	private BTLib btLib;

	TimeoutResponder(BTLib btlib)
	{
		btLib = btlib;
	}

	@Override
	public final void run()
	{
		btLib.cmdCall.onSDKResponse(Util.hexToInt("04"), Commands.RESPONSE[4].split(";")[1], btLib.currentAction);
	}
}
