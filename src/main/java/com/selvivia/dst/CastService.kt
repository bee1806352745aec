package com.selvivia.dst

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import app.airplay.AirPlayPlayback
import app.airplay.DlnaController
import app.settings.LanguageSettings
import app.transfer.CastFeature
import androidx.core.content.ContextCompat

class CastService : Service() {
    companion object Notifications {

        const val CHANNEL_ID = "cast_receiver"
        /** Read by Java callers before they call a helper; it carries nothing. */
        const val ZERO = 0
        const val NOTIFICATION_ID = 2101
        const val PLAYBACK_NOTIFICATION_ID = 2102

        /**
         * Does nothing when the signature check fails.
         */
        @JvmStatic
        fun startCastService(context: Context) {
            val feature = CastFeature.instance
            if (!feature.verifySignature(context)) return
            val intent = Intent(context, CastService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Open the playback UI. With a live Activity reference, starts it from that
         * activity. Otherwise, on API 29+ without overlay permission, posts a
         * notification that opens it; else starts it from [context].
         *
         * @param streamId if true, `token` is passed as the "streamId" extra.
         */
        @JvmStatic
        fun openPlayback(context: Context, activity: Activity?, token: String, viaAirplay: Boolean = false, streamId: Boolean = false) {
            // streamId takes precedence over viaAirplay. Otherwise the token goes under "session".
            val extraKey = when { streamId -> "streamId"; viaAirplay -> "airplay"; else -> "session" }
            val intent = Intent(context, PlaybackActivity::class.java)
                .putExtra(extraKey, token)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            when {
                activity != null && !activity.isFinishing ->
                    activity.startActivity(intent)

                // From Android 10, starting an activity from the background needs overlay
                // permission, so the user is asked to tap a notification instead.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        !Settings.canDrawOverlays(context) -> {
                    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    nm.notify(
                        PLAYBACK_NOTIFICATION_ID,
                        buildNotification(context, intent, R.string.cast_play, false),
                    )
                }

                else -> context.startActivity(intent)
            }
        }

        /**
         * Reuses NOTIFICATION_ID, so this replaces the foreground notification and does not add a
         * second one.
         */
        @JvmStatic
        fun updateForegroundNotification(app: Application, hasMetadata: Boolean) {
            val textRes = if (hasMetadata) R.string.airplay_audio_playing else R.string.cast_listening
            val ctx = LanguageSettings.createLocalizedContext(app)
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIFICATION_ID, buildNotification(ctx, Intent(app, StartActivity::class.java), textRes, true))
        }

        @JvmStatic
        fun cancelPlaybackNotification(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(PLAYBACK_NOTIFICATION_ID)
        }

        @JvmStatic
        fun buildNotification(context: Context, intent: Intent, textRes: Int, ongoing: Boolean): Notification {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Distinct request codes keep the two PendingIntents separate. Otherwise
            // FLAG_UPDATE_CURRENT would overwrite one intent with the other.
            val pi = PendingIntent.getActivity(
                context, if (ongoing) NOTIFICATION_ID else PLAYBACK_NOTIFICATION_ID, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // From Android 8 a notification must name a channel.
            val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Notification.Builder(context, CHANNEL_ID) else Notification.Builder(context)
            // The ongoing notification cannot be swiped away. The playback one dismisses itself
            // when tapped.
            return b.setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentTitle(context.getString(R.string.cast_channel))
                .setContentText(context.getString(textRes))
                .setContentIntent(pi).setOngoing(ongoing).setAutoCancel(!ongoing).build()
        }
    }

    /**
     * The localized context makes getString in this service follow the app's language setting.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageSettings.createLocalizedContext(newBase))
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val feature = CastFeature.instance
        // START_NOT_STICKY keeps the system from restarting a service that fails the check.
        if (!feature.verifySignature(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before startForeground posts a notification on it.
            nm.createNotificationChannel(
                NotificationChannel(Notifications.CHANNEL_ID, getString(R.string.cast_channel), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // Runs before the signature check, so the service enters the foreground even on the path
        // that stops at once.
        startForeground(Notifications.NOTIFICATION_ID,
            Notifications.buildNotification(this, Intent(this, StartActivity::class.java), R.string.cast_listening, true))
        val feature = CastFeature.instance
        if (!feature.verifySignature(this)) {
            stopSelf()
            return
        }
        DlnaController.start()
        // The running flag keeps a second onCreate from starting the receiver or taking the lock
        // again.
        if (feature.verifySignature(AirPlayPlayback.app) && !AirPlayPlayback.running) {
            AirPlayPlayback.running = true
            // Hold a multicast lock while the receiver is running
            val wifi = AirPlayPlayback.app.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val lock = wifi.createMulticastLock("rpairplay")
            // Not reference counted, so a single release frees it however many times it was
            // acquired.
            lock.setReferenceCounted(false)
            // Without this lock, Wi-Fi may drop incoming multicast packets.
            lock.acquire()
            AirPlayPlayback.multicastLock = lock
            AirPlayPlayback.startListening()
        }
    }

    override fun onDestroy() {
        // The flag is cleared and pending callbacks removed before listening stops, so no
        // scheduled work runs against a stopped receiver.
        AirPlayPlayback.running = false
        AirPlayPlayback.handler.removeCallbacks(AirPlayPlayback.scheduledTask)
        AirPlayPlayback.stopListening()
        val lock = AirPlayPlayback.multicastLock
        // The lock is absent when this service never started the receiver.
        if (lock != null && lock.isHeld) {
            lock.release()
        }
        AirPlayPlayback.multicastLock = null
        DlnaController.teardown()
        super.onDestroy()
    }
}
