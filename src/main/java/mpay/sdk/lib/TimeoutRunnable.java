/*
 * Runs when a command's timeout elapses: it notifies the timeout listener, if set, with the
 * current action, then cancels the current command even if notification throws.
 */
package mpay.sdk.lib;

final class TimeoutRunnable
	implements Runnable
{

	private CommonLib commonLib;

	TimeoutRunnable(CommonLib commonlib)
	{
		commonLib = commonlib;
	}

	@Override
	public final void run()
	{
		try
		{
			if (commonLib.timeoutCall != null)
			{
				commonLib.timeoutCall.onCommandTimeout(commonLib.currentAction);
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		commonLib.cancelCurrentCommand();
	}
}
