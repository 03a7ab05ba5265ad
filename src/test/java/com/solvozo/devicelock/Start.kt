package com.solvozo.devicelock

import android.os.Looper
import android.webkit.WebView
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start (see README), not a test: setup through the real lock screen's bridge, the sync, what the screen shows.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val page = shadowOf(activity.findViewById<WebView>(R.id.webview))
        val bridge = page.getJavascriptInterface("Device") as MainActivity.Bridge
        println("Setup: " + bridge.save(System.getProperty("server"), System.getProperty("imei")).ifEmpty { "saved" })
        val sync = WorkManager.getInstance(activity).getWorkInfosForUniqueWork(DeviceWork.ONLINE_SYNC).get().single()
        WorkManagerTestInitHelper.getTestDriver(activity)!!.setAllConstraintsMet(sync.id)
        shadowOf(Looper.getMainLooper()).idle()
        println("Lock screen: " + page.lastEvaluatedJavascript)
    }
}
