/*
 * Base for queued commands, holding the action name, response data and timeout that execute uses.
 */
package mpay.sdk.lib;

abstract class Command
{

	public String action;
	public Object data;
	long timeout;

	public abstract void execute();

	public Command(CommonLib commonlib, String action, Object data, long timeout)
	{
		this.action = action;
		this.data = data;
		this.timeout = timeout;
	}
}
