package com.cynedex.adt

import android.content.Context

/** Keeps the chosen text size percent in shared preferences. */
object TextSize {
    private const val PREFS = "display"
    private const val PERCENT = "text size percent"

    /**
     * 100 until a size has been stored.
     */
    fun percent(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(PERCENT, 100)

    /** Stores the text size the native side reports (100 when missing or unreadable). */
    fun remember(context: Context) {
        // The percent is read from the reply's second line; a missing or non-number line stores
        // 100.
        val percent = Native.textSize().split("\n").getOrNull(1)?.toIntOrNull() ?: 100
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(PERCENT, percent).apply()
    }
}
