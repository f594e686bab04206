package com.cynedex.adt

import android.app.Activity
import android.app.DatePickerDialog
import android.text.InputType
import android.widget.LinearLayout

// A date button with a picker and a time box for a reading.
//
// timeLabel is the label shown above the time box.
class WhenFields(
    private val activity: Activity,
    column: LinearLayout,
    timeLabel: String = "Time:",
) {
    val date = IntArray(3)
    private val dateButton = button(activity, column, "") { pick() }
    val time = box(activity, column, timeLabel, InputType.TYPE_CLASS_TEXT, 1)

    fun fill(lines: List<String>) {
        for (i in 0..2) date[i] = lines[i].toInt()
        time.setText(lines[3])
        show()
    }

    // The date and trimmed time, used to tell whether anything was changed.
    val state get() = date.joinToString("-") + "|" + time.text.trim()

    private fun show() {
        dateButton.text = "Date: " + Native.dayWords(date[0], date[1], date[2])
    }

    private fun pick() {
        DatePickerDialog(
            activity,
            { _, y, m, d ->
                date[0] = y
                // The picker counts months from 0 but date keeps them from 1, so March arrives as
                // 2 and is stored as 3.
                date[1] = m + 1
                date[2] = d
                show()
                announceHere(dateButton)
            },
            date[0], date[1] - 1, date[2],
        ).show()
    }
}
