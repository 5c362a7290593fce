package com.dalnolin.mediakit.util

import android.content.Context
import android.content.SharedPreferences

/**
 * App settings in SharedPreferences: the splash consent (privacy status, 0 = not agreed) and the
 * state of Main's recurring privacy prompt.
 */
object SettingsStore {
    private const val PREFS = "settings"
    /**
     * Separate from KEY_AGREED: the splash consent and Main's prompt are recorded independently.
     */
    private const val KEY_PRIVACY_STATUS = "privacy_status"
    private const val KEY_AGREED = "privacy_agreed"
    private const val KEY_LAST_PROMPT_TIME = "last_prompt_time"
    private const val KEY_PROMPT_SHOWN = "prompt_shown"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * 0 (not agreed) until setPrivacyStatus has run once.
     */
    fun getPrivacyStatus(context: Context): Int = prefs(context).getInt(KEY_PRIVACY_STATUS, 0)

    fun setPrivacyStatus(context: Context, status: Int) {
        // apply writes to disk in the background, but a read right after it in this process
        // already sees the new value.
        prefs(context).edit().putInt(KEY_PRIVACY_STATUS, status).apply()
    }

    fun hasAgreedPrivacy(context: Context): Boolean = prefs(context).getBoolean(KEY_AGREED, false)

    fun setAgreed(context: Context, agreed: Boolean) {
        prefs(context).edit().putBoolean(KEY_AGREED, agreed).apply()
    }

    /**
     * Main stores a yyyyMMdd day number here, not epoch millis (MainActivityTest compares it with
     * today's); 0 when never saved.
     */
    fun getLastPromptTime(context: Context): Long = prefs(context).getLong(KEY_LAST_PROMPT_TIME, 0L)

    fun saveLastPromptTime(context: Context, time: Long) {
        prefs(context).edit().putLong(KEY_LAST_PROMPT_TIME, time).apply()
    }

    /** Due once the prompt has been passed over on an earlier start. */
    fun isPromptDue(context: Context): Boolean = prefs(context).getBoolean(KEY_PROMPT_SHOWN, false)

    /**
     * Writes the key that isPromptDue reads.
     */
    fun setPromptShown(context: Context, shown: Boolean) {
        prefs(context).edit().putBoolean(KEY_PROMPT_SHOWN, shown).apply()
    }
}
