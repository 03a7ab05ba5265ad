/*
 * Background job that fetches the server status, applies it and then runs the SIM check. If any
 * step throws, it runs the offline-lock check, schedules an online sync and asks WorkManager to
 * retry.
 */
package com.solvozo.devicelock

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

class StatusWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        return try {
            // LockState.apply catches its own errors, so the failure branch is reached through
            // DeviceApi.status or the SIM check.
            LockState.apply(applicationContext, DeviceApi.status(applicationContext))
            LockState.checkAndEnforceSimLock(applicationContext)
            Result.success()
        } catch (error: Exception) {
            Log.e("SolvozoDeviceLock", "Device status check failed: ${error.message}", error)
            LockState.checkAndEnforceOfflineLock(applicationContext)
            DeviceWork.scheduleOnlineSync(applicationContext)
            Result.retry()
        }
    }
}
