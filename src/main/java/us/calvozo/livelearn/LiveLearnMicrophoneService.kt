/*
 * Runs a foreground service that declares ongoing microphone use, so voice sharing can continue
 * while other apps are in front. onCreate registers a low-importance notification channel. Each
 * start command then builds an ongoing notification on that channel and promotes the service to
 * the foreground with it. Binding returns no interface, so the service is used only by starting
 * it.
 */
package us.calvozo.livelearn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

class LiveLearnMicrophoneService : Service() {
    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Live classroom microphone",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Keeps your classroom microphone connected while you use other apps."
            setShowBadge(false)
        }
        // Creating a channel whose ID already exists does not add a second channel, so running
        // this on every onCreate is harmless.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("LiveLearn microphone is on")
            .setContentText("Your voice is being shared with the live classroom.")
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(true)
            .build()
        // From Android Q, startForeground also takes a service type, and here it is the microphone
        // type. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start arrives.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "livelearn_microphone"
        /**
         * startForeground needs a non-zero ID, and repeated starts with the same ID replace one
         * notification instead of stacking new ones.
         */
        private const val NOTIFICATION_ID = 4102
    }
}
