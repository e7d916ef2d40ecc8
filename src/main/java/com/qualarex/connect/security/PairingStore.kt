package com.qualarex.connect.security

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.util.Base64
import java.util.UUID

/** This phone's id and name as the PC knows them, and the key agreed with each paired PC. */
object PairingStore {
    private const val PREFS_NAME = "connect_pairing"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_PREFIX = "key_"

    /** Made once and kept, so a PC recognises this phone across connects. */
    @Synchronized
    fun deviceId(ctx: Context): String {
        val p = prefs(ctx)
        return p.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { p.edit().putString(KEY_DEVICE_ID, it).apply() }
    }

    fun deviceName(ctx: Context): String =
        Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME)
            ?: "${Build.MANUFACTURER} ${Build.MODEL}"

    fun keyFor(ctx: Context, pcId: String): ByteArray? =
        prefs(ctx).getString(KEY_PREFIX + pcId, null)?.let { Base64.getDecoder().decode(it) }

    /** Stores an encoded copy, so the caller may zero its array afterwards. */
    fun saveKey(ctx: Context, pcId: String, key: ByteArray) {
        prefs(ctx).edit().putString(KEY_PREFIX + pcId, Base64.getEncoder().encodeToString(key)).apply()
    }

    fun forget(ctx: Context, pcId: String) {
        prefs(ctx).edit().remove(KEY_PREFIX + pcId).apply()
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
