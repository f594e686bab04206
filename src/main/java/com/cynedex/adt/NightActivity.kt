/*
 * A screen for looking at one night: the morning's date and the typed begin and end times go to
 * Native.night, and its reply fills the results paragraphs. onCreate seeds the date and both boxes
 * from Native.nightStart, builds the controls, and shows results at once. The date picker, the
 * Done key in either box and the Show button all rerun show. morning stores a 1-based month, while
 * DatePickerDialog uses a 0-based one, so pickDate converts in both directions.
 */
package com.cynedex.adt

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText

class NightActivity : AppActivity() {
    // Year, month and day of the morning the night ends on.
    private val morning = IntArray(3)
    private lateinit var morningButton: Button
    private lateinit var begins: EditText
    private lateinit var ends: EditText
    private lateinit var results: Paragraphs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = screen(this, "Last night")
        val start = Native.nightStart().split("\n")
        // Needs at least five lines from nightStart; a missing or non-numeric date line throws
        // here.
        for (i in morning.indices) morning[i] = start[i].toInt()
        morningButton = button(this, layout, "") { pickDate() }
        begins = box(this, layout, "Night begins:", InputType.TYPE_CLASS_TEXT, 1)
        ends = box(this, layout, "Night ends:", InputType.TYPE_CLASS_TEXT, 1)
        begins.setText(start[3])
        ends.setText(start[4])
        // Pressing Done in either box shows the results.
        for (box in arrayOf(begins, ends)) {
            box.imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_DONE
            box.setOnEditorActionListener { _, action, _ ->
                if (action == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
                    show()
                    true
                } else false
            }
        }
        button(this, layout, "Show") { show() }
        subheading(this, layout, "Results")
        results = Paragraphs(layout)
        button(this, layout, "Close") { finish() }
        // The button is created with an empty label, so it gets its text only here, after
        // morningButton is assigned.
        showMorning()
        show()
    }

    private fun showMorning() {
        morningButton.setText(
            "Morning of: " + Native.dayWords(
                morning[0], morning[1], morning[2]
            )
        )
    }

    private fun pickDate() {
        DatePickerDialog(this, { _, y, m, d ->
            morning[0] = y
            // The picker's month is 0-based; choosing March gives m = 2, which is stored as 3.
            morning[1] = m + 1
            morning[2] = d
            showMorning()
            announceHere(morningButton)
        }, morning[0], morning[1] - 1, morning[2]).show()
    }

    private fun show() {
        val reply = Native.night(
            morning[0], morning[1], morning[2],
            begins.text.toString(), ends.text.toString()
        ).split("\n")
        if (reply[0] == "FIX") {
            // Any field name other than "ends" selects the begins box. After the message is
            // dismissed, focus moves to that box.
            val box = if (reply[1] == "ends") ends else begins
            message(this, reply.drop(2).joinToString("\n")) {
                box.requestFocus()
                announceHere(box)
            }
            return
        }
        results.show(reply.drop(1).joinToString("\n"))
        results.announceHere()
    }
}
