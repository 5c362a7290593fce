/*
 * Keeps two ints for the splash ad in a private SharedPreferences file: the saved version code and
 * the ad index. Each read falls back to a default when the key is absent. Each write uses apply(),
 * which updates memory at once and writes to disk later.
 */
package com.dalnolin.mediakit.store

import android.content.Context
import android.content.SharedPreferences

/** The splash ad's saved state: the version code first seen and the next ad entry to show. */
object AdConfigStore {
    private const val PREFS = "splash_ad"
    private const val KEY_VERSION_CODE = "version_code"
    private const val KEY_AD_INDEX = "ad_index"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * -1 means no version code has been saved yet.
     */
    fun getSavedVersionCode(context: Context): Int = prefs(context).getInt(KEY_VERSION_CODE, -1)

    fun saveVersionCode(context: Context, versionCode: Int) {
        prefs(context).edit().putInt(KEY_VERSION_CODE, versionCode).apply()
    }

    fun getAdIndex(context: Context): Int = prefs(context).getInt(KEY_AD_INDEX, 0)

    fun saveAdIndex(context: Context, index: Int) {
        prefs(context).edit().putInt(KEY_AD_INDEX, index).apply()
    }
}
