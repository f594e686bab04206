package com.cynedex.adt

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText

// Edits one favorite, typed as plain words over several lines.
//
// extras in:  HEADING (string), WORDS (string) start the box, OLD (string), empty
//             for a brand-new favorite (if set, the save changes this favorite
//             to the typed one) and, on the way out, SAVED_WORDS (the saved words).
//   FROM_LIST   true when started from the favorites list, to say "Added the favorite".
//   ACTIVITIES  true for an activity favorite, whose lines are joined with spaces.
class FavoriteEditActivity : AppActivity() {

    private lateinit var words: EditText
    private var old = ""
    private var start = ""
    private var activities = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        old = intent.getStringExtra(OLD).orEmpty()
        start = intent.getStringExtra(WORDS).orEmpty()

        // Native takes the favorite kind as a number: 1 for activity favorites, 0 for meal
        // favorites.
        activities = if (intent.getBooleanExtra(ACTIVITIES, false)) 1 else 0
        val column = screen(this, intent.getStringExtra(HEADING) ?: "Save as a favorite")
        words = box(this, column, "Favorite's words:",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE, 3)
        words.setText(start)
        // Puts the cursor after the starting words, so typing adds to them.
        words.setSelection(words.text.length)

        button(this, column, "Save") { save() }
        button(this, column, "Cancel") { cancel() }

        onBack(this) { cancel() }
        words.requestFocus()
        announceHere(words)
    }

    private fun save() {
        val text = words.text.toString()
        // An empty reply means the favorite was saved; anything else is the message to show, and
        // no result goes back to the caller.
        val error = Native.favoriteSave(activities, old, text)
        if (error.isNotEmpty()) {
            // When the favorite is no longer there, there is nothing left to edit.
            message(this, error) {
                if (error.contains("no longer")) finish() else words.requestFocus()
            }
            return
        }
        // The non-blank lines, trimmed; an activity favorite joins them with spaces.
        val saved = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
            .joinToString(if (activities == 1) " " else "\n")
        // Activity words are separated by single spaces.
        val tidied = if (activities == 1) saved.split(Regex("\\s+")).joinToString(" ") else saved
        // For the message only, meal lines become one line: typing "eggs" then " toast " saves
        // "eggs\ntoast" and shows "eggs toast".
        val shown = tidied.replace("\n", " ")
        val say = when {
            old.isNotEmpty() -> "Changed the favorite \"" +
                old.lines().joinToString(" ") + "\" to \"$shown\"."
            intent.getBooleanExtra(FROM_LIST, false) -> "Added the favorite \"$shown\"."
            activities == 1 -> "Saved as a favorite activity."
            else -> "Saved as a favorite."
        }
        message(this, say) {
            // The result is set only after the message closes, and it carries the tidied words so
            // the list can check the matching favorite.
            setResult(RESULT_OK, Intent().putExtra(SAVED_WORDS, tidied))
            finish()
        }
    }

    private fun cancel() {
        // Only an exact match with the starting words closes at once; any change, even added
        // spaces, asks first.
        if (words.text.toString() == start) { finish(); return }
        val confirm = AlertDialog.Builder(this)
            .setTitle(APP_NAME)
            .setMessage("Close without saving this favorite? What you typed will be lost.")
            .setPositiveButton("Yes") { _, _ -> finish() }
            .setNegativeButton("No") { _, _ -> words.requestFocus() }
        showQuestionFirst(confirm)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = cancel()

    companion object {
        const val HEADING = "heading"
        const val WORDS = "words"
        const val OLD = "old"
        const val ACTIVITIES = "activities"
        // true when started from the favorites list
        const val FROM_LIST = "fromList"
        // the saved words, returned to the caller
        const val SAVED_WORDS = "saved"

        fun intent(
            from: Activity,
            heading: String,
            words: String,
            old: String = "",
            fromList: Boolean = false,
            activities: Boolean = false
        ): Intent =
            Intent(from, FavoriteEditActivity::class.java)
                .putExtra(HEADING, heading)
                .putExtra(WORDS, words)
                .putExtra(OLD, old)
                .putExtra(FROM_LIST, fromList)
                .putExtra(ACTIVITIES, activities)
    }
}
