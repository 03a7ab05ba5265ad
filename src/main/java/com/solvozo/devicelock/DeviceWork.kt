package com.solvozo.devicelock

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object DeviceWork {
    const val ONLINE_SYNC = "solvozo_online_sync"
    const val STATUS_CHECK = "solvozo_status_check"
    private val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    fun scheduleOnlineSync(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            ONLINE_SYNC,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(StatusWorker::class.java).setConstraints(online).build()
        )
    }

    fun schedulePeriodicSync(context: Context) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            STATUS_CHECK,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(StatusWorker::class.java, 15, TimeUnit.MINUTES).setConstraints(online).build()
        )
    }
}
