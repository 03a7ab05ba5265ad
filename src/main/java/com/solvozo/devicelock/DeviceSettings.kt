/*
 * Keeps the server address and inventory IMEI in one private SharedPreferences file. save
 * validates and writes both with commit; baseUrl and imei read them back. baseUrl falls back to
 * DEFAULT_SERVER and rewrites any saved legacy address. Failed writes throw IllegalStateException
 * through check.
 */
package com.solvozo.devicelock

import android.content.Context

object DeviceSettings {
    private const val STORE = "solvozo_device_settings"
    private const val DEFAULT_SERVER = "https://device-server.example"
    /**
     * Matching is exact, so a legacy address saved with a trailing slash is not replaced.
     */
    private val LEGACY_DEFAULT_SERVERS = setOf(
        "http://192.168.1.94:3000",
        "http://203.0.113.10",
        "http://203.0.113.10:3000"
    )

    fun baseUrl(context: Context): String {
        val preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        val saved = preferences.getString("server_url", null)
        // Old default addresses are replaced by the current default and persisted.
        if (saved in LEGACY_DEFAULT_SERVERS) {
            check(preferences.edit().putString("server_url", DEFAULT_SERVER).commit()) {
                "Could not update the Solvozo server address."
            }
            return DEFAULT_SERVER
        }
        return (saved ?: DEFAULT_SERVER).trimEnd('/')
    }

    fun imei(context: Context): String {
        val preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        // Returns an empty string until an IMEI has been saved.
        return preferences.getString("inventory_imei", "")!!
    }

    fun save(context: Context, serverUrl: String, imei: String) {
        val cleanServer = serverUrl.trim().trimEnd('/')
        require(cleanServer.startsWith("https://") || cleanServer.startsWith("http://")) { "Enter a valid http(s) server URL." }
        require(imei.isNotBlank()) { "Enter the phone's inventory IMEI / serial." }
        val saved = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            .edit()
            .putString("server_url", cleanServer)
            .putString("inventory_imei", imei.trim())
            .commit()
        check(saved) { "Could not save device settings." }
    }
}
