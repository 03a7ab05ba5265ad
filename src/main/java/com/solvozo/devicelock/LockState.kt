/*
 * Keeps the phone's lock status in a private preferences store and turns each change into
 * device-owner actions. A server status (apply) or a local activation (applyActivation) is written
 * to the store. The deadline alarm and reminder are then rescheduled from the lock time, kiosk
 * policy is rebuilt by configureKiosk and a package-scoped STATUS_CHANGED broadcast is sent. The
 * SIM and offline checks read the same store and, when their conditions hold, call
 * applyOfflineLock, which sets the locked flag, brings MainActivity forward and locks the screen.
 * configureKiosk must run after the store is written, because it reads isLocked instead of taking
 * a value from its caller.
 */
package com.solvozo.devicelock

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.UserManager
import android.util.Log
import java.time.Instant

/**
 * Holds no fields of its own. Every read and write goes through the STORE preferences file, so all
 * callers share the same values.
 */
object LockState {
    private const val STORE = "solvozo_device_state"
    private const val LOCKED = "admin_locked"
    private const val REASON = "lock_reason"
    private const val LOAN_STATUS = "loan_status"
    private const val SIM_LOCK_ENABLED = "sim_lock_enabled"
    private const val PRIMARY_ICCID_HASH = "primary_iccid_hash"
    private const val UNLOCK_PAYMENT_AMOUNT = "unlock_payment_amount"
    private const val ACTIVATION_REQUIRED = "activation_required"
    private const val LOCK_AT = "lock_at"
    private const val ACTIVATED_UNTIL = "activated_until"
    private const val LAST_SYNC = "last_sync_time"
    /**
     * This limit is stored only when the server sends a positive value, so an earlier limit stays
     * in force when a later status omits it.
     */
    private const val MAX_OFFLINE_MINUTES = "max_offline_minutes"

    fun isLocked(context: Context): Boolean {
        return try {
            // Defaults to true when nothing has been stored yet or the read fails, so a device
            // that has never synced reports itself as locked.
            context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getBoolean(LOCKED, true)
        } catch (e: Exception) {
            Log.e("SolvozoDeviceLock", "Error reading lock state", e)
            true
        }
    }
    
    /**
     * Returns 0 until a status with an amount has been applied.
     */
    fun unlockPaymentAmount(context: Context): Int =
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getInt(UNLOCK_PAYMENT_AMOUNT, 0)

    fun activationRequired(context: Context): Boolean =
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getBoolean(ACTIVATION_REQUIRED, false)

    fun activatedUntil(context: Context): String? =
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString(ACTIVATED_UNTIL, null)

    fun lockAt(context: Context): String? =
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString(LOCK_AT, null)

    fun reason(context: Context): String {
        return try {
            // Returns a waiting message until a status has been stored, or when the read fails.
            context.getSharedPreferences(STORE, Context.MODE_PRIVATE).getString(REASON, "Waiting for the administrator's device status.") ?: "Waiting for status."
        } catch (e: Exception) {
            "Waiting for status."
        }
    }

    /**
     * Overwrites the stored status with the server's copy, then re-runs every step that depends on
     * it. Errors are logged here and not rethrown.
     */
    fun apply(context: Context, status: DeviceStatus) {
        try {
            val prefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            // Read before the edit so that lockNow runs only on a change from open to locked.
            // Because the default is true, the first locking status on a fresh install does not
            // call lockNow.
            val wasLocked = prefs.getBoolean(LOCKED, true)
            val editor = prefs
                .edit()
                .putBoolean(LOCKED, status.locked)
                .putString(REASON, status.message)
                .putLong(LAST_SYNC, System.currentTimeMillis())
                .putString(LOAN_STATUS, status.loanStatus)
                .putBoolean(SIM_LOCK_ENABLED, status.simLockEnabled)
                .putInt(UNLOCK_PAYMENT_AMOUNT, status.unlockPaymentAmount)
                .putBoolean(ACTIVATION_REQUIRED, status.activationRequired)
                .apply {
                    // A blank or missing activation end removes the old value, so a stale
                    // activation does not outlive a server update.
                    if (!status.activatedUntil.isNullOrBlank()) {
                        putString(ACTIVATED_UNTIL, status.activatedUntil)
                    } else {
                        remove(ACTIVATED_UNTIL)
                    }
                }
            
            // The expected SIM hash is kept only while SIM lock is on and a hash is given. If SIM
            // lock stays enabled without a hash, checkAndEnforceSimLock treats every SIM as a
            // mismatch.
            if (status.simLockEnabled) {
                if (!status.primaryIccidHash.isNullOrBlank()) {
                    editor.putString(PRIMARY_ICCID_HASH, status.primaryIccidHash)
                } else {
                    editor.remove(PRIMARY_ICCID_HASH)
                }
            } else {
                editor.remove(PRIMARY_ICCID_HASH)
            }

            if (!status.lockAt.isNullOrBlank()) {
                editor.putString(LOCK_AT, status.lockAt)
            } else {
                editor.remove(LOCK_AT)
            }

            status.maxOfflineMinutes?.takeIf { it > 0 }?.let { editor.putInt(MAX_OFFLINE_MINUTES, it) }
            // The in-memory values change at once and the disk write happens in the background, so
            // the calls below already see the new status.
            editor.apply()
            // A null or blank lockAt cancels the alarm, and a time already past locks the device
            // at once through applyOfflineLock.
            scheduleDeadline(context, status.lockAt)
            LockReminder.schedule(context, status.lockAt)
            configureKiosk(context)
            context.sendBroadcast(Intent("com.solvozo.devicelock.STATUS_CHANGED").setPackage(context.packageName))
            if (status.locked && !wasLocked && isDeviceOwner(context)) {
                context.getSystemService(DevicePolicyManager::class.java)?.lockNow()
            }
        } catch (e: Exception) {
            Log.e("SolvozoDeviceLock", "Error applying device status", e)
        }
    }

    /**
     * Unlike apply, this method throws. An unreadable timestamp fails in Instant.parse, and an end
     * at or before now raises IllegalStateException; both happen before anything is written.
     */
    fun applyActivation(context: Context, activatedUntil: String) {
        val deadline = Instant.parse(activatedUntil)
        if (deadline.toEpochMilli() <= System.currentTimeMillis()) {
            throw IllegalStateException("Activation period has already expired.")
        }
        // The activation end is also stored as the lock time, so the deadline alarm and offline
        // check relock the phone when the period ends.
        context
            .getSharedPreferences(STORE, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(LOCKED, false)
            .putString(REASON, "Activated. This phone remains open until $activatedUntil.")
            .putLong(LAST_SYNC, System.currentTimeMillis())
            .putString(LOCK_AT, activatedUntil)
            .putString(ACTIVATED_UNTIL, activatedUntil)
            .putBoolean(ACTIVATION_REQUIRED, false)
            .apply()
        scheduleDeadline(context, activatedUntil)
        LockReminder.schedule(context, activatedUntil)
        configureKiosk(context)
        context.sendBroadcast(Intent("com.solvozo.devicelock.STATUS_CHANGED").setPackage(context.packageName))
    }

    fun isDeviceOwner(context: Context): Boolean {
        return try {
            // The comparison with true turns a missing DevicePolicyManager into false.
            context.getSystemService(DevicePolicyManager::class.java)?.isDeviceOwnerApp(context.packageName) == true
        } catch (e: Exception) {
            Log.e("SolvozoDeviceLock", "Error checking device owner", e)
            false
        }
    }

    /**
     * Returns true only when this call locked the device. It acts only while SIM lock is enabled
     * and the stored loan status is exactly "active". A non-blank stored hash equal to the current
     * SIM's hash passes; anything else, including no stored hash, locks.
     */
    fun checkAndEnforceSimLock(context: Context): Boolean {
        val prefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(SIM_LOCK_ENABLED, false) || prefs.getString(LOAN_STATUS, null) != "active") {
            return false
        }
        val expectedHash = prefs.getString(PRIMARY_ICCID_HASH, null)
        val currentHash = DeviceIdentity.primaryIccidHash(context)
        if (!expectedHash.isNullOrBlank() && expectedHash == currentHash) return false
        applyOfflineLock(context, "INSERT THE PRIMARY LINE")
        return true
    }

    /**
     * Derives all kiosk policy from the stored lock flag, so repeated calls are harmless and
     * unlocking clears what locking set. Returns false when the app is not device owner, when no
     * policy manager exists, or when any policy call throws.
     */
    fun configureKiosk(context: Context): Boolean {
        if (!isDeviceOwner(context)) return false
        val dpm = context.getSystemService(DevicePolicyManager::class.java) ?: return false
        val admin = ComponentName(context, SolvozoAdminReceiver::class.java)
        return try {
            val locked = isLocked(context)
            // Only an exact false from isMobileDataEnabled counts as data off; null counts as on.
            // When the device is locked with data off, Settings joins the lock-task allowlist, and
            // home, notifications and the status bar are hidden.
            val dataOffWhileLocked = locked && DeviceIdentity.isMobileDataEnabled(context) == false
            dpm.setLockTaskPackages(
                admin,
                if (dataOffWhileLocked) arrayOf(context.packageName, "com.android.settings") else arrayOf(context.packageName)
            )
            // Lock-task features need API 28. Older releases get only the package allowlist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                dpm.setLockTaskFeatures(
                    admin,
                    if (dataOffWhileLocked) {
                        DevicePolicyManager.LOCK_TASK_FEATURE_NONE
                    } else {
                        DevicePolicyManager.LOCK_TASK_FEATURE_HOME or DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS
                    }
                )
            }
            // While locked, MainActivity becomes the persistent home handler and safe boot,
            // factory reset and adding users are blocked. Unlocking clears all four.
            if (locked) {
                val homeFilter = IntentFilter(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    addCategory(Intent.CATEGORY_DEFAULT)
                }
                dpm.addPersistentPreferredActivity(
                    admin, homeFilter, ComponentName(context, MainActivity::class.java)
                )
                dpm.addUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT)
                dpm.addUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET)
                dpm.addUserRestriction(admin, UserManager.DISALLOW_ADD_USER)
            } else {
                dpm.clearPackagePersistentPreferredActivities(admin, context.packageName)
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT)
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET)
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_ADD_USER)
            }
            dpm.setStatusBarDisabled(admin, dataOffWhileLocked)
            dpm.setKeyguardDisabled(admin, locked)
            true
        } catch (e: Exception) {
            Log.e("SolvozoDeviceLock", "Error configuring kiosk mode", e)
            false
        }
    }

    /**
     * Returns true when the device is locked after the check, whether it already was or this call
     * locked it. Here a missing LOCKED value reads as false, while isLocked reads it as true.
     */
    fun checkAndEnforceOfflineLock(context: Context): Boolean {
        return try {
            val prefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            if (prefs.getBoolean(LOCKED, false)) return true

            // 1. Check absolute deadline
            val deadline = prefs.getString(LOCK_AT, null)
            // A stored lock time takes precedence. When one exists, the offline grace period is
            // not checked, even if the time cannot be parsed.
            if (!deadline.isNullOrBlank()) {
                val deadlineMillis = runCatching { Instant.parse(deadline).toEpochMilli() }.getOrNull()
                if (deadlineMillis != null) {
                    if (System.currentTimeMillis() >= deadlineMillis) {
                        applyOfflineLock(context, "Offline lock: Saved access deadline ($deadline) has passed.")
                        return true
                    } else {
                        // Re-arms the alarm for a deadline that is still in the future.
                        scheduleDeadline(context, deadline)
                    }
                }
                return false
            }

            // 2. Check offline grace period
            val lastSync = prefs.getLong(LAST_SYNC, 0L)
            val maxOfflineMinutes = prefs.getInt(MAX_OFFLINE_MINUTES, 0)
            // Both values must be set: lastSync 0 means no status was ever applied, and a limit of
            // 0 means the server gave none.
            if (lastSync > 0L && maxOfflineMinutes > 0) {
                // For example, 90 minutes gives 90 * 60 * 1000 = 5,400,000 ms. A last sync that
                // long ago or longer locks the device.
                val offlineLimitMillis = maxOfflineMinutes * 60 * 1000L
                if (System.currentTimeMillis() - lastSync >= offlineLimitMillis) {
                    applyOfflineLock(context, "Offline lock: Device has been offline longer than $maxOfflineMinutes minutes.")
                    return true
                }
            }

            false
        } catch (e: Exception) {
            Log.e("SolvozoDeviceLock", "Error checking offline lock status", e)
            false
        }
    }

    /**
     * Uses one fixed request code and target, so each call replaces or cancels the same
     * LockAlarmReceiver alarm.
     */
    private fun scheduleDeadline(context: Context, deadline: String?) {
        try {
            val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
            val pending = PendingIntent.getBroadcast(
                context,
                81,
                Intent(context, LockAlarmReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The literal string "null" is treated the same as a missing deadline.
            if (deadline.isNullOrBlank() || deadline == "null") {
                alarmManager.cancel(pending)
                return
            }
            // An unparseable time is logged, and the previously set alarm is left as it was.
            val atMillis = runCatching { Instant.parse(deadline).toEpochMilli() }
                .onFailure { Log.e("SolvozoDeviceLock", "Invalid lock deadline from server", it) }
                .getOrNull() ?: return
            if (atMillis <= System.currentTimeMillis()) {
                applyOfflineLock(context, "The saved access deadline has passed.")
                return
            }
            // This alarm can fire during Doze but is not exact, so the lock may come a little
            // after the deadline.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pending)
        } catch (e: Exception) {
            Log.e("SolvozoDeviceLock", "Error scheduling lock deadline alarm", e)
        }
    }

    /**
     * The locked flag is written before any UI or policy step. configureKiosk below, and later
     * isLocked reads, therefore see it even if the launches fail.
     */
    fun applyOfflineLock(context: Context, reason: String) {
        try {
            context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(LOCKED, true)
                .putString(REASON, reason)
                .apply()
            
            // Try to launch MainActivity directly.
            val intent = Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            try {
                // The system may refuse to start an activity from the background. The failure is
                // caught so the backup alarm below is still set.
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.e("SolvozoDeviceLock", "Could not launch MainActivity directly from background", e)
            }

            // Schedule an alarm to launch MainActivity as a backup in case direct launch is blocked
            try {
                // An activity PendingIntent with its own request code, set to fire about one
                // second from now, retries the launch.
                val pending = PendingIntent.getActivity(
                    context,
                    82,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                val alarmManager = context.getSystemService(AlarmManager::class.java)
                alarmManager?.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 1000,
                    pending
                )
            } catch (e: Exception) {
                Log.e("SolvozoDeviceLock", "Could not schedule alarm for activity relaunch", e)
            }
            // Without device ownership, only the flag, the launch attempts and the broadcast take
            // effect.
            if (isDeviceOwner(context)) {
                configureKiosk(context)
                context.getSystemService(DevicePolicyManager::class.java)?.lockNow()
            }
            context.sendBroadcast(Intent("com.solvozo.devicelock.STATUS_CHANGED").setPackage(context.packageName))
        } catch (e: Exception) {
            Log.e("SolvozoDeviceLock", "Error applying offline lock", e)
        }
    }
}
