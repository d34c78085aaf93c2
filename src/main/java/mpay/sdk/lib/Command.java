package mpay.sdk.lib;

/**
 * A queued unit of work: an action name, a response parameter and a timeout in ms, where 0 or less
 * means none.
 */
abstract class Command
{

	public String action;
	public Object data;
	long timeout;

	public abstract void execute();

	public Command(CommonLib commonlib, String s, Object obj, long l)
	{
		action = s;
		data = obj;
		timeout = l;
	}
}
