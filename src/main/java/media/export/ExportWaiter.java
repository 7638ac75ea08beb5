/*
 * Waits for the export context to hand out an encoder for encoderItem, then gives that encoder's
 * slot straight back. start sets the position and stages before the first try, and each failed try
 * posts a ContextTask of kind 1 for this waiter on the context's handler.
 */
package media.export;

import common.Status;
import common.Statuses;
import model.ExportItem;
import settings.Features;
import settings.Storage;
import util.HandlerWrapper;

/**
 * Export step that retries creating an encoder for its item every 10 ms
 * until the context hands one out, then releases that encoder's slot.
 */
public final class ExportWaiter implements ExportStep
{
	public static ExportWaiter instance;

	public long position;

	public boolean finished;

	public ExportItem item;
	public ExportItem encoderItem;
	public ExportContext context;


	@Override
	public void start()
	{
		context.setPosition(position);
		context.setStage(1);
		context.startStage(2, item);
		attempt();
	}

	public void attempt()
	{
		try
		{
			// Once an encoder has been obtained, later calls do nothing.
			if(finished)
				return;

			TrackedEncoder trackedEncoder = context.tryCreateEncoder(encoderItem);
			if(trackedEncoder != null)
			{
				finished = true;
				TrackedEncoder.releaseSlot(trackedEncoder);
			}
			else
			{
				HandlerWrapper handlerWrapper = context.handlerWrapper;
				ContextTask task = new ContextTask(1, this);
				handlerWrapper.handler.postDelayed(task, 10L);
			}
		}
		catch(ExportException e)
		{
			context.fail(e);

		}
		catch(RuntimeException e)
		{
			// Other runtime errors are wrapped with code 1000, so the context only ever receives
			// an ExportException.
			context.fail(ExportException.wrap(e, 1000));
		}
	}


	@Override
	public Status getStatus()
	{
		return Statuses.IDLE;
	}

	@Override
	public int fillProgress(Progress target)
	{
		// Reports 0 while waiting and 99 once the encoder has been obtained.
		target.percent = finished ? 99 : 0;
		return 2;
	}

	public String getOutputPath()
	{
		return Features.exportEnabled.get() && Storage.isWritable() ? item.path : null;
	}

	@Override
	public void release()
	{
		// nothing to release here
	}
}
