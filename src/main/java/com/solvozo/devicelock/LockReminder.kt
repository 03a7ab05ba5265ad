package com.solvozo.devicelock

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.Instant

// Reminds the customer ahead of the lock deadline, with the amount to pay.
object LockReminder {
    private const val CHANNEL = "solvozo_lock_reminder"
    private const val LEAD_MILLIS = 60 * 60 * 1000L

    fun schedule(context: Context, lockAt: String?) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val intent = Intent(context, Receiver::class.java).putExtra("lockAt", lockAt)
        val pending = PendingIntent.getBroadcast(context, 83, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val remindAt = lockAt?.let { runCatching { Instant.parse(it).toEpochMilli() - LEAD_MILLIS }.getOrNull() }
        if (remindAt == null || remindAt <= System.currentTimeMillis()) {
            alarmManager.cancel(pending)
            return
        }
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, remindAt, pending)
    }

    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "Lock reminders", NotificationManager.IMPORTANCE_HIGH))
            val notification = Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.solvozo_logo)
                .setContentTitle("This phone locks at ${intent.getStringExtra("lockAt")}")
                .setContentText("Pay ${LockState.unlockPaymentAmount(context)} to keep it open.")
                .build()
            manager.notify(83, notification)
        }
    }
}
