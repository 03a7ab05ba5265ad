package com.solvozo.devicelock

import android.content.Context
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.security.MessageDigest

object DeviceIdentity {
    // Lowercase SHA-256 hex of the ICCID of the active SIM in the first slot; null when there is none or it can't be read.
    fun primaryIccidHash(context: Context): String? {
        val iccid = try {
            context.getSystemService(SubscriptionManager::class.java)?.getActiveSubscriptionInfoForSimSlotIndex(0)?.iccId
        } catch (e: SecurityException) {
            null
        }
        if (iccid.isNullOrBlank()) return null
        return MessageDigest.getInstance("SHA-256").digest(iccid.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    fun isMobileDataEnabled(context: Context): Boolean? {
        return try {
            context.getSystemService(TelephonyManager::class.java)?.isDataEnabled
        } catch (e: SecurityException) {
            null
        }
    }
}
