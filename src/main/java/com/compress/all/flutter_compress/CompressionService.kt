/*
 * Each start promotes the service to the foreground under one fixed notification id, so a repeated
 * start replaces the notification instead of adding another. The companion holds process-wide
 * state that outlives any one service instance: a main-thread Handler, a pending stop Runnable and
 * an encode counter.
 */
package com.compress.all.flutter_compress

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import java.util.concurrent.atomic.AtomicInteger

import notification.NotificationConfig

/**
 * The foreground service that keeps the app alive while videos encode. It shows an ongoing
 * notification built from the intent extras smallIcon, title, text and channelName.
 */
class CompressionService : Service() {
    /**
     * Binding is refused, so the service can only be started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent gives a config whose parts are all null.
        val config = NotificationConfig(
            intent?.getStringExtra("smallIcon"),
            intent?.getStringExtra("title"),
            intent?.getStringExtra("text"),
            intent?.getStringExtra("channelName"),
        )
        // Notification channels exist only from API 26; older versions use the deprecated builder
        // without a channel.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, config.channelName ?: "Compression", NotificationManager.IMPORTANCE_LOW)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(config.resolveSmallIcon(this))
            .setContentTitle(config.title)
            .setContentText(config.text)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "flutter_compress"
        private const val NOTIFICATION_ID = 4711

        /** The delayed stop posted when the last encode ended, until it runs or an encode withdraws it. */
        var pendingStop: Runnable? = null

        val mainHandler = Handler(Looper.getMainLooper())

        /** How many encodes hold the service. */
        val activeEncodes = AtomicInteger()
    }
}
