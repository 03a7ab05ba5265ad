package com.solvozo.devicelock

import android.app.admin.DeviceAdminReceiver

// The device-admin component (@xml/device_admin) that LockState.configureKiosk applies its policies through.
class SolvozoAdminReceiver : DeviceAdminReceiver()
