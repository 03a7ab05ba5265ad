package com.solvozo.devicelock

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Looper
import android.os.UserManager
import android.telephony.SubscriptionManager
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.io.IOException
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class DeviceLockTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val inTwoHours = Instant.now().plusSeconds(7200).toString()

    @Before
    fun setUp() = DeviceSettings.save(context, server.url("/").toString(), "356938035643809")

    @After
    fun tearDown() = server.shutdown()

    private fun answer(vararg bodies: String) = bodies.forEach { server.enqueue(MockResponse().setBody(it)) }

    private fun runWork(name: String) {
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().first { !it.state.isFinished }
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
    }

    private fun sync(status: String) {
        answer("""{"token": "t-1"}""", status)
        DeviceWork.scheduleOnlineSync(context)
        runWork(DeviceWork.ONLINE_SYNC)
    }

    private fun insertSim(iccid: String) = shadowOf(context.getSystemService(SubscriptionManager::class.java))
        .setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setIccId(iccid).setSimSlotIndex(0).buildSubscriptionInfo())

    private fun fireAlarm(at: Instant) {
        alarms.fireAlarm(alarms.scheduledAlarms.single { it.triggerAtMs == at.toEpochMilli() })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun enrolsSendsTheTokenAndParsesTheStatusThenA401ClearsTheToken() {
        answer("""{"token": "t-1"}""", """{"locked": true, "message": "Pay now", "lockAt": null, "serverTime": "2026-12-16T08:00:00Z",
            "maxOfflineMinutes": 60, "loanStatus": "active", "unlockPaymentAmount": 500, "paymentPhone": null}""")
        val expected = DeviceStatus(true, "Pay now", null, "2026-12-16T08:00:00Z", 60, "active", unlockPaymentAmount = 500)
        assertEquals(expected, DeviceApi.status(context))
        assertEquals("""{"imei":"356938035643809"}""", server.takeRequest().body.readUtf8())
        assertEquals("Bearer t-1", server.takeRequest().getHeader("Authorization"))
        assertEquals("t-1", SecureStore.token(context))

        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error": "Unknown device token."}"""))
        server.enqueue(MockResponse().setResponseCode(404).setBody("""{"error": "No such IMEI."}"""))
        assertEquals("Unknown device token.", assertThrows(IOException::class.java) { DeviceApi.status(context) }.message)
        assertNull(SecureStore.token(context))
        assertEquals("No such IMEI.", assertThrows(IOException::class.java) { DeviceApi.status(context) }.message)
    }

    @Test
    fun workerSyncAppliesTheServedStatus() {
        sync("""{"locked": true, "message": "Payment overdue.", "lockAt": "$inTwoHours"}""")

        assertEquals("Payment overdue.", LockState.reason(context))
        assertTrue(alarms.scheduledAlarms.any { it.triggerAtMs == Instant.parse(inTwoHours).toEpochMilli() })
    }

    @Test
    fun failedSyncPastTheOfflineLimitLocksAndQueuesTheOnlineSync() {
        LockState.apply(context, DeviceStatus(false, "Open", null, null, maxOfflineMinutes = 30))
        context.getSharedPreferences("solvozo_device_state", 0).edit()
            .putLong("last_sync_time", System.currentTimeMillis() - 31 * 60 * 1000L).commit()
        server.enqueue(MockResponse().setResponseCode(500))
        DeviceWork.schedulePeriodicSync(context)

        runWork(DeviceWork.STATUS_CHECK)

        assertEquals("Offline lock: Device has been offline longer than 30 minutes.", LockState.reason(context))
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork(DeviceWork.ONLINE_SYNC).get().size)
    }

    @Test
    fun deadlineAlarmLocksOnlyOnceTheDeadlineHasPassed() {
        val deadline = Instant.now().plusSeconds(2)
        LockState.apply(context, DeviceStatus(false, "Open", deadline.toString(), null))

        fireAlarm(deadline)
        assertFalse(LockState.isLocked(context))
        Thread.sleep(2100)
        fireAlarm(deadline)
        assertEquals("Offline lock: Saved access deadline ($deadline) has passed.", LockState.reason(context))
    }

    @Test
    fun reminderNotifiesAheadOfTheDeadlineWithTheAmount() {
        LockState.apply(context, DeviceStatus(false, "Open", inTwoHours, null, unlockPaymentAmount = 1500))

        fireAlarm(Instant.parse(inTwoHours).minusSeconds(3600))

        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Pay 1500 to keep it open.", notification.extras.getString("android.text"))
    }

    @Test
    fun foreignSimLocksAfterTheSyncAndThePrimaryLineDoesNot() {
        val primary = "290834f240c9756b8ddc432e120aad5f0bad11c38725d00d962705ad5d26f72e" // SHA-256 of the ICCID
        insertSim("8925400000000000001")
        assertEquals(primary, DeviceIdentity.primaryIccidHash(context))
        LockState.apply(context, DeviceStatus(false, "Open", null, null, loanStatus = "active", simLockEnabled = true, primaryIccidHash = primary))
        assertFalse(LockState.checkAndEnforceSimLock(context))

        insertSim("8925400000000000002")
        sync("""{"locked": false, "message": "Open", "loanStatus": "active", "simLockEnabled": true, "primaryIccidHash": "$primary"}""")
        assertEquals("INSERT THE PRIMARY LINE", LockState.reason(context))
    }

    @Test
    fun deviceOwnerKioskPoliciesFollowTheLock() {
        val admin = ComponentName(context, SolvozoAdminReceiver::class.java)
        val policies = context.getSystemService(DevicePolicyManager::class.java)!!
        val restrictions = { context.getSystemService(UserManager::class.java)!!.userRestrictions }
        shadowOf(policies).setDeviceOwner(admin)

        LockState.apply(context, DeviceStatus(true, "Locked", null, null))
        // Mobile data is off (Robolectric's default), so Settings stays reachable to turn it on.
        assertArrayEquals(arrayOf(context.packageName, "com.android.settings"), policies.getLockTaskPackages(admin))
        assertTrue(restrictions().getBoolean(UserManager.DISALLOW_FACTORY_RESET))

        LockState.apply(context, DeviceStatus(false, "Open", null, null))
        assertFalse(restrictions().getBoolean(UserManager.DISALLOW_FACTORY_RESET))
    }
}
