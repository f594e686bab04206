/*
 * Supplies the blood pressure log to the shared kept list: rows come from Native.pressures()
 * through parse with 5, and Add and Edit open PressureEditActivity, with an edit passing its row
 * key under KEY.
 */
package com.cynedex.adt

import android.content.Intent

/**
 * The blood pressure and pulse log, shown as the shared kept list.
 */
class PressureActivity : KeptListActivity() {
    override val heading = "Blood pressure and pulse"
    override val listName = "Readings, newest first"
    override val empty =
        "You have no blood pressure readings yet. " +
        "Choose Add to type one in."

    override fun load() = parse(Native.pressures(), 5)

    override fun addIntent(): Intent =
        Intent(this, PressureEditActivity::class.java)

    override fun editIntent(key: String): Intent =
        Intent(this, PressureEditActivity::class.java)
            .putExtra(KEY, key)

    override fun removeQuestion(item: Item): String =
        "Remove the blood pressure of ${item.words}?"

    override fun remove(key: String): String {
        // The key holds four tab-separated whole numbers (minutes, top, bottom, pulse), and any
        // part that is not a number makes toLong throw.
        val (minutes, top, bottom, pulse) = key.split("\t").map { it.toLong() }
        return Native.pressureRemove(minutes, top, bottom, pulse)
    }
}
