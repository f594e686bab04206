package com.cynedex.adt

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup

/** The log entries, newest first, optionally filtered by search words. The chosen entry can be
 *  edited in the entry screen, or removed after asking. */
class LogEntriesActivity : AppActivity() {

    private lateinit var words: EditText
    private lateinit var holder: LinearLayout
    private lateinit var edit: Button
    private lateinit var remove: Button

    /** The shown entries, matching the rows of the radio group, in the same newest-first order. */
    private class Shown(val lineNo: Long, val minutes: Long)

    private var shown: List<Shown> = emptyList()
    private var group: RadioGroup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // First check whether the log can be read at all; if not, explain why and close.
        val first = Native.logEntries("")
        if (first.startsWith("ERROR")) {
            screen(this, "Log entries")
            message(this, first.substringAfter("\n")) { finish() }
            return
        }

        val root = screen(this, "Log entries")
        words = box(this, root, "Words to look for (optional):",
                InputType.TYPE_CLASS_TEXT, 1)
        words.imeOptions = EditorInfo.IME_ACTION_SEARCH
        words.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) { fill(null); true } else false
        }
        button(this, root, "Show") { fill(null) }
        subheading(this, root, "Entries, newest first")
        holder = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(holder)
        edit = button(this, root, "Edit") { edit() }
        remove = button(this, root, "Remove") { remove() }
        button(this, root, "Close") { finish() }

        fill(null)
    }

    /** Fills the screen with the entries that match the search words. */
    private fun fill(newestMinutes: Long?) {
        val result = Native.logEntries(words.text.toString())
        holder.removeAllViews()
        // Cleared so chosen() gives null until a new list is built.
        group = null
        val kind = result.substringBefore("\n")
        val rest = result.substringAfter("\n")
        if (kind == "LIST") {
            // limit = 3 keeps any tabs in the shown text inside the third field.
            val rows = rest.split("\n").map { it.split("\t", limit = 3) }
            val items = rows.map { Shown(it[0].toLong(), it[1].toLong()) }
            shown = items
            // Stay on the given entry if it is in this list; otherwise the newest one.
            val at = items.indexOfFirst { it.minutes == newestMinutes }.coerceAtLeast(0)
            // When no row view is chosen, nothing is announced.
            group = choiceList(this, holder, rows.map { it[2] }, at).also { announceHere(chosenView(it) ?: return@also) }
        } else {
            shown = emptyList()
            // Any reply other than "LIST" is shown as plain words, with Edit and Remove hidden.
            announceHere(words(this, holder, rest))
        }
        val has = shown.isNotEmpty()
        edit.visibility = if (has) View.VISIBLE else View.GONE
        remove.visibility = if (has) View.VISIBLE else View.GONE
    }

    /**
     * Null when there is no list or the chosen index has no matching entry.
     */
    private fun chosen(): Shown? = group?.let { shown.getOrNull(indexOfChosen(it)) }

    /** Opens the chosen entry for editing; after it is saved, the log comes back with that entry
     *  chosen if it is in the list. */
    private fun edit() {
        val entry = chosen() ?: return
        startActivityForResult(
                Intent(this, EntryActivity::class.java).putExtra(EntryActivity.EDIT, entry.lineNo), EDITED)
    }

    /** Removes the chosen entry after asking, then shows the list again from the top. */
    private fun remove() {
        val entry = chosen() ?: return
        yesNo(this, Native.logEntryRemoveQuestion(entry.lineNo), {
            // The list is rebuilt with null, so the newest entry is chosen.
            message(this, Native.logEntryRemove(entry.lineNo)) { fill(null) }
        }, {
            // Cancel: announce the still-chosen entry again.
            group?.let { chosenView(it)?.let { v -> announceHere(v) } }
        })
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != EDITED) return
        // Rebuild the list; choose the entry just saved if it is in this (possibly searched) list.
        val minutes = data?.getLongExtra(EntryActivity.SAVED_MINUTES, -1L)?.takeIf { it >= 0L }
        // chosen() is read before fill() rebuilds the list, so it still names the earlier choice.
        val keep = minutes ?: chosen()?.minutes
        fill(keep)
    }

    companion object {
        private const val EDITED = 1
    }
}
