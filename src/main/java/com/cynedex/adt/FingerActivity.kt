package com.cynedex.adt

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup

/**
 * Adds or edits a finger-stick reading: a date, the time, the value and the unit. Editing
 * targets the reading by its original minutes and value. When the native side asks before
 * saving (ASK), nothing is applied until confirmed.
 */
class FingerActivity : AppActivity() {

    private lateinit var time: EditText
    private lateinit var value: EditText
    private lateinit var unit: RadioGroup
    private lateinit var dateButton: Button

    /**
     * Month is 1-based here. DatePickerDialog counts months from 0, so the picker subtracts 1
     * going in and adds 1 coming back.
     */
    private val date = IntArray(3)   // year, month, day -- set from the native side on every fill
    private var oldMinutes = -1L
    private var oldValue = -1L
    private var snapshot = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // -1 for either extra means a new reading. Only oldMinutes >= 0 switches the screen,
        // cancel and save into edit mode.
        oldMinutes = intent.getLongExtra(EDIT_MINUTES, -1)
        oldValue = intent.getLongExtra(EDIT_VALUE, -1)
        val root = screen(if (oldMinutes >= 0) "Edit finger-stick reading" else "Add finger-stick reading")

        dateButton = button(root, "") { pickDate() }
        time = box(root, "Time:", InputType.TYPE_CLASS_TEXT, 1)
        value = box(root, "Reading:",
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, 1)
        subheading(root, "Unit")
        unit = choiceList(root, listOf("mg/dL", "mmol/L (other countries)"), 0)

        button(root, "Save") { save(0) }
        button(root, "Cancel") { cancel() }

        fill(oldMinutes, oldValue)
        onBack { cancel() }
    }

    /** Load this reading (or a fresh add), focus the value, and take a snapshot of the form. */
    private fun fill(minutes: Long, value: Long) {
        // Six lines: year, month, day, time text, value text, and the unit's child index in the
        // radio group.
        val fields = Native.fingerFields(minutes, value).split("\n")
        for (i in 0..2) date[i] = fields[i].toInt()
        time.setText(fields[3]); this.value.setText(fields[4]); unit.check(unit.getChildAt(fields[5].toInt()).id)
        showDate()
        // Taken after every field is set, so cancel only sees changes made by the user.
        snapshot = state()
        goTo(this.value)
    }

    /**
     * Fields are trimmed, so adding or removing surrounding spaces does not count as a change.
     */
    private fun state(): String =
        "${date.joinToString("-")}|${time.text.trim()}|${value.text.trim()}|${indexOfChosen(unit)}"

    /** Focus a field with the cursor at its end and announce it. */
    private fun goTo(box: EditText) {
        box.requestFocus()
        box.setSelection(box.text.length)
        announceHere(box)
    }

    private fun showDate() {
        dateButton.text = "Date: ${Native.dayWords(date[0], date[1], date[2])}"
    }

    private fun pickDate() {
        DatePickerDialog(this, { _, y, m, d ->
            date[0] = y; date[1] = m + 1; date[2] = d
            showDate()
            announceHere(dateButton)
        }, date[0], date[1] - 1, date[2]).show()
    }

    /** `sure=1` confirms a save the native side asked about. */
    private fun save(sure: Int) {
        // A negative unit index is sent as 0, the first unit.
        val reply = Native.fingerSave(date[0], date[1], date[2],
            time.text.toString(), value.text.toString(), indexOfChosen(unit).coerceAtLeast(0),
            oldMinutes, oldValue, sure
        )
        val kind = reply.substringBefore("\n")
        // With no newline in the reply, the body is the whole reply.
        val body = reply.substringAfter("\n")
        when (kind) {
            "ADDED" -> {
                yesNo("$body\n\nWould you like to add another reading?",
                    {
                        // keep the chosen unit for the next reading
                        val keepUnit = indexOfChosen(unit)
                        fill(-1, -1)
                        unit.check(unit.getChildAt(keepUnit).id)
                        snapshot = state()
                    }, { finish() })
            }
            "CHANGED" -> {
                // Body is `minutes\tvalue\nsummary`; tell the calling list which reading it is now.
                val key = body.substringBefore("\n").split("\t")
                // An edit can change the reading's minutes or value, so the list needs the new
                // pair to select it again.
                setResult(Activity.RESULT_OK,
                    Intent().putExtra(EDIT_MINUTES, key[0].toLong())
                        .putExtra(EDIT_VALUE, key[1].toLong())
                )
                message(body.substringAfter("\n")) { finish() }
            }
            "ASK" -> {
                // confirm and save, or go back to the value
                yesNo(body, { save(1) }, { goTo(value) })
            }
            "TIME" -> { message(body) { goTo(time) } }
            else -> message(body) { goTo(value) }
        }
    }

    private fun cancel() {
        val why = when {
            // When adding, only a typed value triggers the question. A changed date, time or unit
            // alone is discarded silently.
            oldMinutes >= 0 && state() != snapshot ->
                "Close without saving your changes to this reading?"
            oldMinutes < 0 && value.text.isNotBlank() ->
                "Close without saving this reading? What you typed will be lost."
            else -> null
        }
        if (why == null) finish()
        else yesNo(why, { finish() }, { goTo(value) })
    }

    /**
     * The back key and onBack both go through cancel, so unsaved edits are always questioned.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { cancel() }

    companion object {
        const val EDIT_MINUTES = "editMinutes"
        const val EDIT_VALUE = "editValue"
    }
}
