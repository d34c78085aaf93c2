/*
 * Takes the next queued Command under queueLock and executes it outside the lock. When nothing is
 * pending or the queue is empty it clears commandPending, and an exception from execute clears it
 * too.
 */
package mpay.sdk.lib;

final class CommandQueueRunner
	implements Runnable
{

	private CommonLib commonLib;

	CommandQueueRunner(CommonLib commonlib)
	{
		commonLib = commonlib;
	}

	@Override
	public final void run()
	{
		try
		{
			Command command;
			synchronized (commonLib.queueLock)
			{
				if (!commonLib.commandPending || commonLib.commandQueue.isEmpty())
				{
					commonLib.commandPending = false;
					return;
				}
				commonLib.commandPending = true;
				command = (Command)commonLib.commandQueue.remove(0);
			}
			command.execute();
			return;
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		commonLib.commandPending = false;
	}
}
