package com.cynedex.adt

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText

/** Add a log entry, or edit an existing one when started with EDIT holding the
 *  entry's id. Closing with unsaved changes asks first. */
class EntryActivity : AppActivity() {

    private lateinit var dateButton: Button
    private lateinit var time: EditText
    private lateinit var words: EditText
    private var year = 0
    private var month = 0
    private var day = 0
    // What the fields held when the screen first showed, for asking before
    // closing with unsaved changes.
    private var snapshot = ""
    private var fromFood: String? = null
    // >= 0 when editing an existing entry, holding its id.
    private var editing = -1L

    companion object {
        const val WORDS = "words"
        const val EDIT = "edit"
        const val SAVED_MINUTES = "savedMinutes"
        private const val PICKED = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        editing = intent.getLongExtra(EDIT, -1L)
        val layout = screen(if (editing >= 0) "Edit log entry" else "Add log entry")

        dateButton = button(layout, "") { pickDate() }
        time = box(layout, "Time:", InputType.TYPE_CLASS_TEXT, 1)
        words = box(
            layout,
            "Entry (what you ate, medicine, a sensor change, or anything else):",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 4
        )
        button(layout, "Favorites") {
            startActivityForResult(
                Intent(this, FavoritesActivity::class.java).putExtra(FavoritesActivity.PICK, true), PICKED
            )
        }
        button(layout, "Save as a favorite") {
            // Trim each line and drop the blank ones.
            val text = words.text.lines()
                .map { it.trim() }.filter { it.isNotEmpty() }
                .joinToString("\n")
            startActivity(FavoriteEditActivity.intent(this, "Save as a favorite", text))
        }
        button(layout, "My medicines") {
            startActivityForResult(
                Intent(this, MedicinesActivity::class.java).putExtra(MedicinesActivity.PICK, true), PICKED
            )
        }
        button(layout, "Save") { save() }
        button(layout, "Cancel") { cancel() }

        if (editing >= 0) fillEditing() else reset()

        // Words from the food screen replace whatever reset or fillEditing put in the box.
        fromFood = intent.getStringExtra(WORDS)
        fromFood?.let {
            words.setText(it)
            words.setSelection(it.length)
        }
        // Taken after the fields and any food words are filled in, so those alone never count as a
        // change.
        snapshot = state()

        onBack { cancel() }
        words.requestFocus()
        announceHere(words)
    }

    /** Everything the screen holds; if this is unchanged, nothing is asked. */
    private fun state() = "$year-$month-$day|${time.text}|${words.text}"

    // A favorite or a medicine was chosen from its list: put it on the end of
    // what is written so far.
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Both pickers share PICKED, so the extra's name tells which list answered; a favorite is
        // looked for before a medicine.
        val chosen = data?.getStringExtra(FavoritesActivity.FAVORITE)
            ?: data?.getStringExtra(MedicinesActivity.MEDICINE)
        if (requestCode == PICKED && resultCode == RESULT_OK && chosen != null) {
            // Trailing spaces and blank lines are dropped before joining, so "eggs \n" plus
            // "toast" becomes "eggs\ntoast"; an empty box takes the choice with no leading line
            // break.
            val soFar = words.text.toString().trimEnd()
            words.setText(if (soFar.isEmpty()) chosen else "$soFar\n$chosen")
            words.setSelection(words.text.length)
            words.requestFocus()
            announceHere(words)
        }
    }

    private fun reset() {
        // Year, month, day and time come back one per line.
        val fields = Native.entryNow().split("\n")
        year = fields[0].toInt(); month = fields[1].toInt(); day = fields[2].toInt()
        time.setText(fields[3]); words.setText("")
        showDate()
    }

    /** Show the entry being edited; if its fields can't be read, start from
     *  the current date and time instead. */
    private fun fillEditing() {
        // The limit keeps the entry's own words whole in fields[4] even when they hold line breaks;
        // only the first four line breaks split the fields.
        val fields = Native.logEntryFields(editing).split("\n", limit = 5)
        // Fewer than five parts means the fields could not be read, so the screen starts from the
        // current date and time.
        if (fields.size < 5) { reset(); return }
        year = fields[0].toInt(); month = fields[1].toInt(); day = fields[2].toInt()
        time.setText(fields[3]); words.setText(fields[4])
        words.setSelection(words.text.length)
        showDate()
    }

    private fun showDate() {
        dateButton.text = "Date: ${Native.dayWords(year, month, day)}"
    }

    private fun pickDate() {
        // The picker counts months from 0 while month here counts from 1, so it is given month - 1
        // and its answer gets 1 added back; March is 2 to the picker and 3 here.
        DatePickerDialog(this, { _, pickedYear, pickedMonth, pickedDay ->
            year = pickedYear; month = pickedMonth + 1; day = pickedDay
            showDate()
            announceHere(dateButton)
        }, year, month - 1, day).show()
    }

    private fun save() {
        if (editing >= 0) { saveEdited(); return }

        val result = Native.addEntry(
            year, month, day, time.text.toString(), words.text.toString()
        )
        // The first line of the result is its kind and the rest is what to say. With no line
        // break, both kind and said hold the whole result.
        val kind = result.substringBefore("\n")
        val said = result.substringAfter("\n")
        when (kind) {
            "TIME" -> message(said) {
                time.requestFocus()
                announceHere(time)
            }
            "SAVED" -> if (fromFood != null) {
                // Started with words from the food screen: say so and go back.
                message(said) { finish() }
            } else {
                // Not cancelable, so the dialog closes only through Yes or No.
                val ask = AlertDialog.Builder(this)
                    .setTitle(APP_NAME)
                    .setMessage("$said\n\nWould you like to add another entry?")
                    .setPositiveButton("Yes") { _, _ ->
                        reset()
                        words.requestFocus()
                        announceHere(words)
                    }
                    .setNegativeButton("No") { _, _ -> finish() }
                    .setCancelable(false)
                showQuestionFirst(ask)
            }
            else -> message(said) {
                words.requestFocus()
                announceHere(words)
            }
        }
    }

    private fun saveEdited() {
        val result = Native.logEntryChange(
            editing, year, month, day,
            time.text.toString(), words.text.toString()
        )
        val kind = result.substringBefore("\n")
        val said = result.substringAfter("\n")
        // On success the first line of said is the saved entry's minutes and the rest is the
        // message; toLong throws if that line is not a number.
        if (kind == "SAVED") {
            // Hand back the saved entry's minutes.
            setResult(
                RESULT_OK,
                Intent().putExtra(SAVED_MINUTES, said.substringBefore("\n").toLong())
            )
            message(said.substringAfter("\n")) { finish() }
        } else if (kind == "ERROR") {
            // Say what happened, and leave.
            message(said) { finish() }
        } else if (kind == "TIME") {
            message(said) {
                time.requestFocus()
                announceHere(time)
            }
        } else {
            message(said) {
                words.requestFocus()
                announceHere(words)
            }
        }
    }

    private fun cancel() {
        if (editing >= 0) {
            // Ask only when something was changed.
            if (state() == snapshot) { finish(); return }
            yesNo(
                "Close without saving your changes to this entry?",
                { finish() }, { words.requestFocus() }
            )
            return
        }
        // Anything typed, or anything added from favorites, is about to be lost.
        val untouched =
            if (fromFood != null) state() == snapshot else words.text.isNullOrBlank()
        if (untouched) { finish(); return }
        val ask = AlertDialog.Builder(this)
            .setTitle(APP_NAME)
            .setMessage("Close without saving this entry? What you typed will be lost.")
            .setPositiveButton("Yes") { _, _ -> finish() }
            .setNegativeButton("No") { _, _ -> words.requestFocus() }
        showQuestionFirst(ask)
    }

    /**
     * Back never closes the screen directly; cancel decides whether to ask first.
     */
    @Suppress("MissingSuperCall")
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { cancel() }
}
