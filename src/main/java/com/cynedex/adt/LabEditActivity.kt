/*
 * Lets the user add or change one lab A1C result. Missing intent extras default to -1, which the
 * title treats as adding. onCreate fills the date array and value box from Native.labFields and
 * keeps a snapshot of that state. Save passes everything to Native.labSave: on success the saved
 * day and tenths go back in the result intent before closing, otherwise the reply is shown and
 * focus returns to the value box.
 */
package com.cynedex.adt

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText

/** A screen for adding or editing one lab A1C result.
 *  The date is set with the phone's own date picker.
 *  If saving fails, the screen stays open and shows the reason. */
class LabEditActivity : AppActivity() {

    private var oldDay = -1L
    private var oldTenths = -1L
    /**
     * Year, month counted from 1, and day, shared by the picker, the date button text and save.
     */
    private val date = IntArray(3)
    private lateinit var dateButton: Button
    private lateinit var value: EditText
    /**
     * State captured after loading, so Cancel and Back can close at once only when nothing
     * changed.
     */
    private var snapshot = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        oldDay = intent.getLongExtra(OLD_DAY, -1L)
        oldTenths = intent.getLongExtra(OLD_TENTHS, -1L)
        val root = screen(this, if (oldDay >= 0) "Edit lab A1C result" else "Add lab A1C result")

        dateButton = button(this, root, "") { pickDate() }
        value = box(this, root, "A1C (percent, such as 7.2):",
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, 1)
        button(this, root, "Save") { save() }
        button(this, root, "Cancel") { cancel() }

        // Expects at least four newline-separated parts: year, month, day, then the value text.
        val fields = Native.labFields(oldDay, oldTenths).split("\n")
        for (i in 0..2) date[i] = fields[i].toInt()
        value.setText(fields[3])

        showDate()
        snapshot = state()
        onBack(this) { cancel() }
        goToValue()
    }

    private fun state(): String = date.joinToString("-") + "|" + value.text.toString().trim()

    private fun goToValue() {
        value.requestFocus()
        value.setSelection(value.text.length)
        announceHere(value)
    }

    private fun showDate() {
        dateButton.text = "Date of the test: ${Native.dayWords(date[0], date[1], date[2])}"
    }

    private fun pickDate() {
        // The picker counts months from 0, so one is added when storing and subtracted when
        // opening.
        DatePickerDialog(this, { _, year, month, day ->
            date[0] = year; date[1] = month + 1; date[2] = day
            showDate()
            announceHere(dateButton)
        }, date[0], date[1] - 1, date[2]).show()
    }

    private fun save() {
        val reply = Native.labSave(oldDay, oldTenths, date[0], date[1], date[2], value.text.toString())
        val kind = reply.substringBefore("\n")
        val said = reply.substringAfter("\n")
        if (kind == "SAVED") {
            // After the "SAVED" line, the next line holds the new day and tenths separated by a
            // tab, and the rest is the message shown.
            val parts = said.substringBefore("\n").split("\t")
            setResult(RESULT_OK, Intent().putExtra(OLD_DAY, parts[0].toLong())
                    .putExtra(OLD_TENTHS, parts[1].toLong()))
            message(this, said.substringAfter("\n")) { finish() }
        } else {
            message(this, said) { goToValue() }
        }
    }

    private fun cancel() {
        if (state() == snapshot) finish()
        else yesNo(this, "Close without saving this lab A1C result?", { finish() }, { goToValue() })
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() = cancel()

    companion object {
        const val OLD_DAY = "oldDay"
        const val OLD_TENTHS = "oldTenths"
    }
}
