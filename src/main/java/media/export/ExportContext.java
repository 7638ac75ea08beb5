/*
 * Holds the mutable state of one export: the segment index, the stage and its item, the position,
 * the sink and the latest failure. plan and handlerWrapper are fixed at construction. pendingCount
 * starts at plan.slots, and ContextTask resets it to that value each time it advances index.
 */
package media.export;

import java.util.concurrent.atomic.AtomicInteger;
import model.ExportItem;
import util.HandlerWrapper;

/**
 * The running export of a plan of segments. The caller hands it the sink once it has one; until
 * then no encoder can be created.
 */
public final class ExportContext
{
	public static final class Plan
	{
		public final int count;
		public final int slots;


		public Plan(int count, int slots)
		{
			this.count = count;
			this.slots = slots;
		}
	}

	public final Plan plan;
	public final HandlerWrapper handlerWrapper;
	public final AtomicInteger pendingCount;
	public int index;
	public boolean drainAllowed;
	public long position;
	public int stage;
	public ExportItem stageItem;
	public VideoSink sink;
	public ExportException failure;


	public ExportContext(Plan plan, HandlerWrapper handlerWrapper)
	{
		this.plan = plan;
		this.handlerWrapper = handlerWrapper;
		// Every slot of the first segment starts open.
		this.pendingCount = new AtomicInteger(plan.slots);
	}

	public void setPosition(long position)
	{
		this.position = position;
	}

	public void setStage(int stage)
	{
		this.stage = stage;
	}

	public void startStage(int stage, ExportItem item)
	{
		this.stage = stage;
		this.stageItem = item;
	}

	public TrackedEncoder tryCreateEncoder(ExportItem item) throws ExportException
	{
		// Returns null until the caller sets sink, and every encoder it creates shares that same
		// sink.
		return sink == null ? null : new TrackedEncoder(this, sink, 1);
	}

	public void fail(ExportException exception)
	{
		// A later failure overwrites an earlier one, so only the latest is kept.
		failure = exception;
	}
}
