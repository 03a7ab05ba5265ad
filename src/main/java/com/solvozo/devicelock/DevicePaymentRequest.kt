/*
 * Immutable payment request record: id, integer amount, two status strings, and optional
 * reference, message, phone and unlock fields.
 */
package com.solvozo.devicelock

data class DevicePaymentRequest(
    val id: String,
    val amount: Int,
    val status: String,
    val providerStatus: String,
    val reference: String?,
    val message: String?,
    val customerReferencePhone: String?,
    val payerPhone: String?,
    val unlockUntil: String?,
    val unlockWarning: String?,
)
