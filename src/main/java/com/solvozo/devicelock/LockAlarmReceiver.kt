package com.solvozo.devicelock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LockAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        LockState.checkAndEnforceOfflineLock(context)
    }
}
