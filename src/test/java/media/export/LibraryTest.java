/*
 * Asserts the behaviours LibraryExample prints, reusing its context, waiter and idle helpers so
 * both build the export objects the same way; each test drives the main looper itself.
 */
package media.export;

import static media.export.LibraryExample.context;
import static media.export.LibraryExample.idle;
import static media.export.LibraryExample.waiter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Environment;
import app.trace.TraceHelper;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTrace;
import settings.Features;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest
{
	@Test
	public void compositionCopiesDuplicatesAndRejectsEmpty()
	{
		Composition c = new Composition();
		c.setSequences(List.of(() -> false));
		Composition copy = c.copy();
		copy.setSequences(List.of(() -> true));
		// The rejected call must leave c's earlier one-sequence list, checked next.
		assertThrows(IllegalArgumentException.class, () -> c.setSequences(List.of()));
		assertFalse(c.hasAnyEnabledItem());
		assertTrue(copy.hasAnyEnabledItem());
		// duplicate shares the same list instance, compared by reference.
		assertSame(c.sequences, c.duplicate().sequences);
	}

	@Test
	public void waiterRetriesUntilTheSinkArrives()
	{
		ExportContext context = context(1);
		ExportWaiter waiter = waiter(context, "out.mp4");
		Progress progress = new Progress();
		waiter.start();
		// 50 ms with no sink leaves progress at 0.
		idle(50);
		waiter.fillProgress(progress);
		assertEquals(0, progress.percent);
		context.sink = new LibraryExample.Sink();
		idle(10);
		waiter.fillProgress(progress);
		// Once the sink is there, one 10 ms step brings progress to 99 and uses up the context's
		// single slot.
		assertEquals(99, progress.percent);
		assertEquals(0, context.pendingCount.get());
	}

	@Test
	public void encoderAdvancesAndEndsInputOnlyOnTheLastSegment() throws Exception
	{
		ExportContext context = context(2);
		LibraryExample.Sink sink = new LibraryExample.Sink();
		context.sink = sink;
		TrackedEncoder encoder = context.tryCreateEncoder(null);
		encoder.signalEndOfInput();
		// idle(0) runs only what is already due, without moving the clock, before index is read.
		idle(0);
		assertEquals(1, context.index);
		assertFalse(sink.ended);
		// The last segment's end of input reaches the sink straight away, with no idling.
		encoder.signalEndOfInput();
		assertTrue(sink.ended);
	}

	@Test
	public void outputPathNeedsTheFeatureAndMountedStorage()
	{
		// getOutputPath is checked with no context at all; storage is mounted first, so the flag
		// alone decides the next two asserts.
		ExportWaiter waiter = waiter(null, "out.mp4");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Features.exportEnabled.set(false);
		assertNull(waiter.getOutputPath());
		Features.exportEnabled.set(true);
		assertEquals("out.mp4", waiter.getOutputPath());
		// With the flag on, unmounted storage alone makes the path null.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(waiter.getOutputPath());
	}

	@Test
	public void channelsAreCreatedChangedAndDeleted()
	{
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		manager.createNotificationChannel(NotificationHelper.createBadgeChannel());
		manager.createNotificationChannel(NotificationHelper.createFallbackChannel("Alerts"));
		NotificationChannel badge = NotificationHelper.getBadgeChannel(manager);
		NotificationHelper.setBadgeDescription(badge);
		// The changed channel is submitted again so the manager keeps the new description.
		manager.createNotificationChannel(badge);
		assertEquals("Shows the app icon badge count", NotificationHelper.getBadgeChannel(manager).getDescription());
		assertEquals("Alerts", NotificationHelper.getFallbackChannel(manager).getName());
		NotificationHelper.deleteBadgeChannel(manager);
		assertNull(NotificationHelper.getBadgeChannel(manager));
	}

	@Test
	public void longTraceNameBecomesAValidSection()
	{
		// 200 characters are cut to 127, the longest section name Trace.beginSection accepts.
		TraceHelper.beginTrace("x".repeat(200));
		assertEquals(127, ShadowTrace.getCurrentSections().peekFirst().length());
	}
}
