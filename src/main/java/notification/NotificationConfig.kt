package notification

import android.content.Context

/**
 * The notification the compression foreground service shows while a video encodes, as the host
 * passes it (androidNotification); any part may be missing.
 */
data class NotificationConfig(
    val smallIcon: String?,
    val title: String?,
    val text: String?,
    val channelName: String?,
) {
    /**
     * The drawable id [smallIcon] names in the app's resources, or 0 when it names none. A
     * qualified name such as android:drawable/ic_dialog_info names another package's drawable.
     */
    fun resolveSmallIcon(context: Context): Int =
        smallIcon?.let { context.resources.getIdentifier(it, "drawable", context.packageName) } ?: 0
}
