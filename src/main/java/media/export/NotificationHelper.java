/*
 * Static helpers for Android notification channels under two fixed ids, a badge channel and a
 * fallback channel, plus one autofill setter and one bitmap-decoding setter. Creating a channel
 * object does not register it, so callers pass it to NotificationManager.createNotificationChannel
 * after configuring it.
 */
package media.export;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.view.View;
import android.view.ViewStructure;

public abstract class NotificationHelper
{
	public static NotificationChannel getBadgeChannel(NotificationManager notificationManager)
	{
		// Returns null when the badge channel has not been registered.
		return notificationManager.getNotificationChannel("app_badge_plus_badge");
	}

	public static void setBadgeDescription(NotificationChannel channel)
	{
		channel.setDescription("Shows the app icon badge count");
	}

	public static void disableVibration(NotificationChannel channel)
	{
		// Set vibration and badge options before the channel is registered, because Android
		// ignores later changes to them.
		channel.enableVibration(false);
	}

	public static Notification.Builder createBadgeBuilder(Context context)
	{
		// The id matches createBadgeChannel, so notifications built here post to that channel.
		return new Notification.Builder(context, "app_badge_plus_badge");
	}

	public static NotificationChannel createBadgeChannel()
	{
		return new NotificationChannel("app_badge_plus_badge", "App badge", NotificationManager.IMPORTANCE_DEFAULT);
	}

	public static NotificationChannel getFallbackChannel(NotificationManager notificationManager)
	{
		return notificationManager.getNotificationChannel("fcm_fallback_notification_channel");
	}

	public static NotificationChannel createFallbackChannel(String name)
	{
		// name is the label users see; the fallback id stays fixed.
		return new NotificationChannel("fcm_fallback_notification_channel", name, NotificationManager.IMPORTANCE_DEFAULT);
	}

	public static void makeImportantForAutofill(ViewStructure structure)
	{
		structure.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
	}

	public static void enableBadge(NotificationChannel channel)
	{
		channel.setShowBadge(true);
	}

	public static void deleteBadgeChannel(NotificationManager notificationManager)
	{
		notificationManager.deleteNotificationChannel("app_badge_plus_badge");
	}

	public static void setPreferredColorSpace(BitmapFactory.Options options, ColorSpace space)
	{
		options.inPreferredColorSpace = space;
	}
}
