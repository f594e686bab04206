/*
 * Runs the Compare screen, which sets a recent period against the one before it, or compares two
 * periods the user picks. The user chooses one of four rows, and the four date buttons work only
 * for the last row. Dates start from Native.compareStart and change through a date picker. They
 * are kept in one array that both the button labels and the Show request read. Show sends the
 * chosen row index and every date to Native.compare and shows the returned text under Results.
 */
package com.cynedex.adt

import android.app.DatePickerDialog
import android.os.Bundle
import android.widget.Button

class CompareActivity : AppActivity() {
    private val names = listOf("From", "To", "Earlier from", "Earlier to")
    /**
     * Holds four dates as year, month (1 to 12), day triples, so date i sits at 3*i. For example,
     * "Earlier from" (i = 2) uses slots 6, 7 and 8.
     */
    private val dates = IntArray(12)
    private lateinit var buttons: List<Button>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = screen(this, "Compare")
        subheading(this, root, "What to compare")

        val choice = listOf("Last 7 days with the 7 days before", "Last 14 days with the 14 days before",
            "Last 30 days with the 30 days before", "My own dates")
        val rows = choiceList(this, root, choice, 0)

        val start = Native.compareStart().split("\n")
        // Native.compareStart gives one number per line, stored in order into the date slots.
        start.forEachIndexed { i, s -> dates[i] = s.toInt() }

        buttons = names.indices.map { i ->
            button(this, root, "") { pick(i) }
        }
        // The date buttons can only be used when "My own dates" is chosen
        fun show() {
            buttons.forEach { it.isEnabled = rows.indexOfChosen() == 3 }
            showDates()
        }
        rows.setOnCheckedChangeListener { _, _ -> show() }
        show()

        lateinit var results: Paragraphs
        button(this, root, "Show") {
            // Any index below 0 becomes 0, so with no row chosen the first comparison (7 days) is
            // used.
            results.show(Native.compare(rows.indexOfChosen().coerceAtLeast(0), dates))
            results.announceHere()
        }
        subheading(this, root, "Results")
        results = Paragraphs(root)
        results.show("Choose what to compare, then choose Show.")
        button(this, root, "Close") { finish() }

        rows.chosenView()?.let { announceHere(it) }
    }

    private fun showDates() {
        names.forEachIndexed { i, n ->
            buttons[i].text = "$n: " + Native.dayWords(dates[3 * i], dates[3 * i + 1], dates[3 * i + 2])
        }
    }

    private fun pick(i: Int) {
        DatePickerDialog(this, { _, y, m, d ->
            dates[3 * i] = y
            dates[3 * i + 1] = m + 1
            dates[3 * i + 2] = d
            showDates()
            announceHere(buttons[i])
        }, dates[3 * i], dates[3 * i + 1] - 1, dates[3 * i + 2]).show()
    }
}
