package com.cynedex.adt

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

/** The finger-stick reading list. Edit/Remove act on the selected row. */
class FingerSticksActivity : AppActivity() {

    private lateinit var holder: LinearLayout
    private lateinit var edit: Button
    private lateinit var remove: Button
    private lateinit var close: Button
    private var group: RadioGroup? = null
    /**
     * Index i matches the i-th radio button, so indexOfChosen maps straight to a row.
     */
    private var shown: List<Pair<Long, Long>> = emptyList()   // (minutes, value) per row, in order

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = screen("Finger-stick readings")
        subheading(root, "Readings, newest first")
        holder = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(holder)

        edit = button(root, "Edit") { edit() }
        remove = button(root, "Remove") { remove() }
        close = button(root, "Close") { finish() }

        fill(null)
    }

    /** Rebuild the list; prefer re-selecting the row named by [select] (after an edit). */
    private fun fill(select: Pair<Long, Long>?) {
        val reply = Native.fingerSticks()
        // A reply with no newline gives an empty body and so an empty list.
        val body = reply.substringAfter("\n", "")
        holder.removeAllViews()
        group = null
        // The error is shown, then the list is built empty.
        if (reply.startsWith("ERROR")) message(body)
        val rows = if (reply.startsWith("LIST") && body.isNotEmpty())
            // limit = 3 keeps any tabs inside the label, which is the third field.
            body.split("\n").map { it.split("\t", limit = 3) }
        else emptyList()
        shown = rows.map { it[0].toLong() to it[1].toLong() }
        if (shown.isNotEmpty()) {
            group = choiceList(holder, rows.map { it[2] },
                shown.indexOf(select).coerceAtLeast(0))
        } else {
            words(holder, "You have no finger-stick readings yet.")
        }
        val hasContent = shown.isNotEmpty()
        edit.visibility = if (hasContent) View.VISIBLE else View.GONE
        remove.visibility = if (hasContent) View.VISIBLE else View.GONE
        // land on the chosen row, or on Close when the list is empty
        val dest: View = group?.let { chosenView(it) } ?: close
        announceHere(dest)
    }

    /** The (minutes, value) of the currently-chosen row, or null if the list is empty. */
    private fun chosen(): Pair<Long, Long>? =
        group?.let { radios -> shown.getOrNull(indexOfChosen(radios)) }

    private fun edit() {
        val (minutes, value) = chosen() ?: return
        startActivityForResult(
            Intent(this, FingerActivity::class.java)
                .putExtra(FingerActivity.EDIT_MINUTES, minutes).putExtra(FingerActivity.EDIT_VALUE, value),
            RC_EDIT
        )
    }

    private fun remove() {
        val reading = chosen() ?: return
        val name = (group?.let { chosenView(it) } as RadioButton?)?.text ?: ""
        yesNo("Remove the finger-stick reading of $name?", {
            // The list is rebuilt after the message closes, and the first row is then selected.
            message(Native.fingerRemove(reading.first, reading.second)) { fill(null) }
        }, {
            // dismissing leaves the selection as it was; announce it
            group?.let { chosenView(it) }?.let { announceHere(it) }
        })
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != RC_EDIT) return
        val minutes = data?.getLongExtra(FingerActivity.EDIT_MINUTES, -1)
        val value = data?.getLongExtra(FingerActivity.EDIT_VALUE, -1)
        // chosen() runs before fill rebuilds the group, so a cancelled edit keeps its row. An OK
        // result without extras gives -1, which selects the first row.
        fill(if (resultCode == RESULT_OK && minutes != null && value != null) minutes to value else chosen())
    }

    companion object {
        private const val RC_EDIT = 1
    }
}
