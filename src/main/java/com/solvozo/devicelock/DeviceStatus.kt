/*
 * Immutable lock-state snapshot: lock flag, message and times, plus loan, SIM-binding, payment and
 * activation details.
 */
package com.solvozo.devicelock

/**
 * Every field after serverTime has a default, so a status can be built from the first four values
 * alone.
 */
data class DeviceStatus(
    val locked: Boolean,
    val message: String,
    val lockAt: String?,
    val serverTime: String?,
    val maxOfflineMinutes: Int? = null,
    val loanStatus: String = "none",
    val simLockEnabled: Boolean = false,
    val simBindingRequired: Boolean = false,
    val simMismatch: Boolean = false,
    val primaryIccidHash: String? = null,
    val unlockPaymentAmount: Int = 0,
    val remainingBalance: Int = 0,
    val paymentPhone: String? = null,
    val livePayEnabled: Boolean = false,
    val minimumPayment: Int = 0,
    val suggestedPayment: Int = 0,
    val dailyTarget: Int = 0,
    val pendingLivePayId: String? = null,
    val activationRequired: Boolean = false,
    val activatedUntil: String? = null,
)
