/*
 * Stand-in for MMKV (com.tencent:mmkv). The served library's native code is built for Android's
 * C library and does not load on the JVM, so this keeps the members the app calls and hands the
 * values on to Android's SharedPreferences.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun encode(key: String, value: String): Boolean = prefs.edit().putString(key, value).commit()

    fun containsKey(key: String): Boolean = prefs.contains(key)

    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).commit()
    }

    companion object {
        private var appContext: Context? = null

        /** Returns the storage root, as the library does. */
        @JvmStatic
        fun initialize(context: Context): String {
            appContext = context.applicationContext
            return context.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV {
            val context = checkNotNull(appContext) { "MMKV.initialize must run first" }
            return MMKV(context.getSharedPreferences("mmkv_default", Context.MODE_PRIVATE))
        }
    }
}
