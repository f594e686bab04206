/*
 * Shows the lab A1C results as a choice list read from Native.labResults, and opens
 * LabEditActivity to add a result or change the chosen one. Each call to fill redraws the list
 * from a fresh reply and keeps the rows in shown, in the same order as the list, so chosen can map
 * the checked row back to its day and tenths. Every return from the edit screen under EDITED
 * redraws the list. Edit and Remove are hidden while the list is empty.
 */
package com.cynedex.adt

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup

/**
 * The lab A1C results, newest first, each held as its day and its value in tenths, with buttons to
 * add, edit and remove them.
 */
class LabActivity : AppActivity() {

    private lateinit var holder: LinearLayout
    private var group: RadioGroup? = null
    private var shown: List<Pair<Long, Long>> = emptyList()
    private lateinit var edit: Button
    private lateinit var remove: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val column = screen(this, "Lab A1C results")
        subheading(this, column, "Results, newest first")

        holder = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(holder)

        button(this, column, "Add") {
            startActivityForResult(Intent(this, LabEditActivity::class.java), EDITED)
        }
        edit = button(this, column, "Edit") { edit() }
        remove = button(this, column, "Remove") { remove() }
        button(this, column, "Close") { finish() }

        fill(null)
    }

    private fun fill(select: Pair<Long, Long>?) {
        val reply = Native.labResults()
        holder.removeAllViews()
        group = null

        val rows = reply.substringAfter("\n", "")
        if (reply.startsWith("ERROR")) message(this, rows)

        // A reply is used only when it starts with LIST. Each row after the first line is split
        // into day, tenths and the words shown; the third field keeps any further tabs, so
        // "812\t64\tMay 3, 6.4%" gives three fields.
        val entries = if (!reply.startsWith("LIST") || rows.isEmpty()) emptyList()
            else rows.split("\n").map { it.split("\t", limit = 3) }
        shown = entries.map { it[0].toLong() to it[1].toLong() }

        if (shown.isEmpty()) {
            announceHere(words(this, holder, "You have no lab A1C results yet. Choose Add to type one in."))
        } else {
            // indexOf gives -1 when select is null or no longer in the list, so the first row is
            // chosen then.
            val index = shown.indexOf(select).coerceAtLeast(0)
            group = choiceList(this, holder, entries.map { it[2] }, index).also {
                it.chosenView()?.let(::announceHere)
            }
        }
        // Edit and Remove need a result to act on.
        edit.visibility = if (shown.isEmpty()) View.GONE else View.VISIBLE
        remove.visibility = if (shown.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun chosen(): Pair<Long, Long>? =
        group?.let { shown.getOrNull(it.indexOfChosen()) }

    private fun edit() {
        val (day, tenths) = chosen() ?: return
        startActivityForResult(
            Intent(this, LabEditActivity::class.java)
                .putExtra(LabEditActivity.OLD_DAY, day).putExtra(LabEditActivity.OLD_TENTHS, tenths), EDITED)
    }

    private fun remove() {
        val (day, tenths) = chosen() ?: return
        yesNo(this, "Remove the lab A1C of " + Native.labWords(day, tenths) + "?", {
            // The redrawn list starts at its first row, since the removed result is gone.
            message(this, Native.labRemove(day, tenths)) { fill(null) }
        }, {
            group?.chosenView()?.let(::announceHere)
        })
    }

    // A result handed back by the editing screen is chosen in the redrawn list; otherwise the choice stays.
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != EDITED) return
        // The saved result is read from the OLD_DAY and OLD_TENTHS extras of the returned intent,
        // and a missing extra reads as -1.
        val saved = data?.let { it.getLongExtra(LabEditActivity.OLD_DAY, -1L) to it.getLongExtra(LabEditActivity.OLD_TENTHS, -1L) }
        // Without RESULT_OK, the row chosen before is chosen again. It is read before fill
        // replaces shown.
        fill(if (resultCode == RESULT_OK && saved != null) saved else chosen())
    }

    companion object {
        private const val EDITED = 1
    }
}
