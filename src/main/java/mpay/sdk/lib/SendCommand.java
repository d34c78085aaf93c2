/*
 * Sends one reader command when run from the queue: it cancels any running timeout and clears
 * prior state, then records the action and its response parameter on the shared CommonLib so
 * replies and timeouts can be tied to it. It sends, and for a positive timeout schedules
 * CommonLib's timeoutTask; zero or less schedules nothing.
 */
package mpay.sdk.lib;

import android.util.Log;

import mpay.sdk.lib.util.FileUtil;

final class SendCommand extends Command
{

	private String command;
	private boolean expectResponse;
	private CommonLib lib;

	SendCommand(CommonLib commonlib, String action, String command, boolean expectResponse, Object data, long timeout)
	{
		super(commonlib, action, data, timeout);
		lib = commonlib;
		this.command = command;
		this.expectResponse = expectResponse;
	}

	@Override
	public final void execute()
	{
		if (CommonLib.isDebugEnabled())
		{
			Log.d("CommonLib", (new StringBuilder("----------doCmd Action=")).append(action).toString());
		}
		if (CommonLib.isFileLogEnabled())
		{
			FileUtil.appendLog((new StringBuilder("do Cmd Action=")).append(action).toString());
		}
		lib.cancelTimeout();
		lib.clearAll();
		lib.currentAction = action;
		lib.responseParam = data;
		lib.sendCommand(command, expectResponse);
		if (timeout > 0L)
		{
			lib.handler.postDelayed(lib.timeoutTask, timeout);
		}
	}
}
