/*
 * Run as a posted Runnable, it casts target according to kind: ExportWaiter for kind 1 and
 * TrackedEncoder for any other kind, so a mismatched target throws ClassCastException.
 */
package media.export;

/**
 * Kind 1 makes an ExportWaiter attempt again; kind 2 moves the context of a TrackedEncoder on to
 * the next segment, whose slots are all open.
 */
public final class ContextTask implements Runnable
{
	public final int kind;
	public final Object target;


	public ContextTask(int kind, Object target)
	{
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void run()
	{
		if(kind == 1)
			((ExportWaiter) target).attempt();
		else
		{
			ExportContext context = ((TrackedEncoder) target).owner;
			context.index++;
			// Reopening the slots resets the countdown to plan.slots, for example 3 for a plan
			// with three slots.
			context.pendingCount.set(context.plan.slots);
		}
	}
}
