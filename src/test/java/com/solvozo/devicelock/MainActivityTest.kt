package com.solvozo.devicelock

import android.os.Looper
import android.webkit.WebView
import androidx.work.WorkManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val page = shadowOf(activity.findViewById<WebView>(R.id.webview))
    private val bridge = page.getJavascriptInterface("Device") as MainActivity.Bridge

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun setupSavesAndQueuesTheSyncOrShowsTheMessage() {
        val onlineSyncs = { WorkManager.getInstance(activity).getWorkInfosForUniqueWork(DeviceWork.ONLINE_SYNC).get() }
        assertEquals("Enter the phone's inventory IMEI / serial.", bridge.save("http://localhost:8765", " "))
        assertTrue(onlineSyncs().isEmpty())

        assertEquals("", bridge.save("http://localhost:8765/", " 356938035643809 "))
        assertEquals("356938035643809", DeviceSettings.imei(activity))
        assertEquals(1, onlineSyncs().size)

        DeviceSettings.save(activity, "http://203.0.113.10:3000/", "356938035643809")
        assertEquals("https://device-server.example", DeviceSettings.baseUrl(activity))
    }

    @Test
    fun pageFollowsStatusChanged() {
        LockState.apply(activity, DeviceStatus(false, "Paid up.", null, null))
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(page.lastEvaluatedJavascript.startsWith("render({\"locked\":false,\"reason\":\"Paid up.\""))
    }

    @Test
    fun paidAnswerWithUnlockUntilOpensThePhone() {
        DeviceSettings.save(activity, server.url("/").toString(), "356938035643809")
        SecureStore.saveToken(activity, "t-1")
        val until = Instant.now().plusSeconds(86400).toString()
        for ((status, unlockUntil) in listOf("pending" to null, "paid" to "\"$until\"", "paid" to "\"2026-01-01T00:00:00Z\"")) {
            server.enqueue(MockResponse().setBody("""{"id": "7", "amount": 500, "status": "$status", "providerStatus": "$status",
                "message": "Approve on 0700", "payerPhone": "0700", "unlockUntil": $unlockUntil}"""))
        }

        assertEquals("""{"id":"7","status":"pending","message":"Approve on 0700"}""", bridge.pay(500, "0700"))
        assertTrue(LockState.isLocked(activity))
        bridge.check("7")
        assertFalse(LockState.isLocked(activity))
        assertEquals(until, LockState.activatedUntil(activity))
        assertEquals("""{"error":"Activation period has already expired."}""", bridge.check("7"))
        assertEquals("""{"amount":500,"payerPhone":"0700"}""", server.takeRequest().body.readUtf8())
    }
}
