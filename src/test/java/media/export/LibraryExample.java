/*
 * Exercises the export library under Robolectric and prints what it sees, in steps that run in
 * turn. It covers Composition copying and rejection of an empty list, an ExportWaiter retrying
 * until a sink is handed to its ExportContext, and a TrackedEncoder moving through two segments.
 * It then covers the gate on getOutputPath, notification channel changes and a trace section from
 * an overlong name. Every timed step advances the main looper by hand through idle, because each
 * context is handed a Handler on that looper.
 */
package media.export;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import app.trace.TraceHelper;
import decoder.Buffer;
import java.time.Duration;
import java.util.List;
import model.ExportItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTrace;
import settings.Features;
import util.FrameInfo;
import util.HandlerWrapper;

/**
 * The library in use. Run it with:
 * mvn -q test -Dtest=LibraryExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample
{
	/** The caller's sink; this one only records end of input. */
	static final class Sink implements VideoSink
	{
		final Buffer buffer = new Buffer();
		boolean ended;

		public Surface getSurface() { return null; }
		public int getBufferCount() { return 1; }
		public Buffer getBuffer() { return buffer; }
		public int queueBitmap(Bitmap image, FrameInfo timing) { return 0; }
		public boolean seekTo(long timestampUs) { return true; }
		public boolean drainOutput() { return true; }
		public void signalEndOfInput() { ended = true; }
	}

	/** A context over a plan of segments with one slot each, run on the main looper. */
	static ExportContext context(int segments)
	{
		// Anything posted through this handler runs only when the main looper is idled, which lets
		// the example time each step.
		return new ExportContext(new ExportContext.Plan(segments, 1), new HandlerWrapper(new Handler(Looper.getMainLooper())));
	}

	static ExportWaiter waiter(ExportContext context, String path)
	{
		ExportWaiter waiter = new ExportWaiter();
		ExportItem item = new ExportItem();
		item.path = path;
		waiter.context = context;
		// item and encoderItem are one object, so both read the same path.
		waiter.item = waiter.encoderItem = item;
		return waiter;
	}

	static void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void run() throws Exception
	{
		Composition c = new Composition();
		c.setSequences(List.of(() -> false));
		// copy is then given its own list, while dup is compared by reference to show it shares
		// c's list.
		Composition copy = c.copy(), dup = c.duplicate();
		copy.setSequences(List.of(() -> false, () -> true));
		System.out.println("composition of a disabled sequence: any enabled " + c.hasAnyEnabledItem() + "; its copy given an enabled one: " + copy.hasAnyEnabledItem() + "; duplicate shares the list: " + (dup.sequences == c.sequences));
		try
		{
			// The print in the catch shows c still holds its single sequence after the rejected
			// call.
			c.setSequences(List.of());
		}
		catch(IllegalArgumentException e)
		{
			System.out.println("setSequences([]) rejected: " + e.getMessage() + " (still " + c.sequences.size() + " sequence)");
		}

		ExportContext context = context(1);
		ExportWaiter waiter = waiter(context, "/sdcard/Movies/out.mp4");
		waiter.position = 5000;
		waiter.start();
		idle(35);
		Progress progress = new Progress();
		waiter.fillProgress(progress);
		// A non-zero next scheduled time means a task is still queued on the main looper, that is,
		// another retry.
		System.out.println("waiter without a sink after 35 ms: " + progress.percent + "%, stage " + context.stage + " at " + context.position + ", retry posted: " + !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
		context.sink = new Sink();
		idle(10);
		// LibraryTest expects 99% and no open slots at this point.
		waiter.fillProgress(progress);
		System.out.println("sink handed in, 10 ms later: " + progress.percent + "%, open slots " + context.pendingCount.get() + ", failure " + context.failure);

		ExportContext two = context(2);
		Sink sink = new Sink();
		two.sink = sink;
		// With two segments, the first end of input followed by an idle is expected to move the
		// context to index 1 without ending the sink. The second ends the sink at once, without
		// idling.
		TrackedEncoder encoder = two.tryCreateEncoder(null);
		encoder.signalEndOfInput();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("segment 1 of 2 ended: context moved to index " + two.index + " with " + two.pendingCount.get() + " open slot, sink ended " + sink.ended);
		encoder.signalEndOfInput();
		System.out.println("segment 2 of 2 ended: sink ended " + sink.ended);

		Features.exportEnabled.set(false);
		// The output path needs the feature on and storage mounted; the middle print uses whatever
		// storage state Robolectric starts with.
		System.out.print("getOutputPath: feature off " + waiter.getOutputPath());
		Features.exportEnabled.set(true);
		System.out.print(", on with storage " + Environment.getExternalStorageState() + " " + waiter.getOutputPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		System.out.println(", on with storage mounted " + waiter.getOutputPath());

		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		System.out.print("fallback channel before creation: " + NotificationHelper.getFallbackChannel(manager));
		manager.createNotificationChannel(NotificationHelper.createBadgeChannel());
		manager.createNotificationChannel(NotificationHelper.createFallbackChannel("Alerts"));
		NotificationChannel badge = NotificationHelper.getBadgeChannel(manager);
		System.out.println(", after: " + NotificationHelper.getFallbackChannel(manager).getName() + "; badge channel: " + badge.getName() + ", description " + badge.getDescription() + ", vibrates " + badge.shouldVibrate() + ", shows badge " + badge.canShowBadge());
		NotificationHelper.setBadgeDescription(badge);
		NotificationHelper.disableVibration(badge);
		NotificationHelper.enableBadge(badge);
		// The changes reach the manager only when the channel is submitted again; getBadgeChannel
		// then reads them back.
		manager.createNotificationChannel(badge);
		badge = NotificationHelper.getBadgeChannel(manager);
		System.out.println("badge channel changed: description " + badge.getDescription() + ", vibrates " + badge.shouldVibrate() + ", shows badge " + badge.canShowBadge());
		// Deleting the badge channel leaves the fallback channel in place.
		NotificationHelper.deleteBadgeChannel(manager);
		System.out.println("badge channel deleted: " + NotificationHelper.getBadgeChannel(manager) + "; fallback kept: " + NotificationHelper.getFallbackChannel(manager).getName());

		// "export " is 7 characters, so 30 repeats make 210. Trace.beginSection rejects names over
		// 127 characters, and the section is expected at exactly 127, so substring(120) prints its
		// last 7.
		TraceHelper.beginTrace("export ".repeat(30));
		System.out.println("trace section begun from a 210-char name: " + ShadowTrace.getCurrentSections().peekFirst().length() + " chars, ends with " + ShadowTrace.getCurrentSections().peekFirst().substring(120));
	}
}
