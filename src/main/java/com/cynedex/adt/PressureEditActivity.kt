/*
 * Edits one reading: a key from the list, if given, yields the old minutes and three numbers, the
 * engine turns these into field texts, and Save sends old and typed values to Native.pressureSave.
 * A snapshot taken after filling lets Cancel and Back close at once when nothing changed, and ask
 * first otherwise.
 */
package com.cynedex.adt

import android.os.Bundle
import android.text.InputType
import android.widget.EditText

/**
 * Add or edit one blood pressure reading.  The pulse is optional.
 */
class PressureEditActivity : AppActivity() {
    /**
     * -1 minutes marks a new reading, and onCreate treats any key with minutes of 0 or more as an
     * edit.
     */
    private var oldMinutes = -1L
    private var old = intArrayOf(-1, -1, -1)
    private var snapshot = ""

    private lateinit var boxes: List<EditText>
    private lateinit var whenFields: WhenFields

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.getStringExtra(KeptListActivity.KEY)?.let {
            val (minutes, top, bottom, pulse) = it.split("\t").map { number -> number.toLong() }
            oldMinutes = minutes; old = intArrayOf(top.toInt(), bottom.toInt(), pulse.toInt())
        }
        val editing = oldMinutes >= 0

        val column = screen(this,
            if (editing) "Edit blood pressure" else "Add blood pressure")
        whenFields = WhenFields(this, column)

        val labels = listOf(
            "Top number (systolic):",
            "Bottom number (diastolic):",
            "Pulse (optional):")
        boxes = labels.map { box(this, column, it, InputType.TYPE_CLASS_NUMBER, 1) }

        button(this, column, "Save") { save() }
        button(this, column, "Cancel") { cancel() }

        // The engine supplies the field values.
        val fields = Native.pressureFields(
            oldMinutes, old[0].toLong(), old[1].toLong(), old[2].toLong()).split("\n")
        whenFields.fill(fields)
        // Reply entries from index 4 on fill top, bottom and pulse in order, and a missing entry
        // leaves its box empty.
        for (i in 0 until 3) boxes[i].setText(fields.getOrElse(4 + i) { "" })

        snapshot = state()
        onBack { cancel() }

        goTo(boxes[0])
    }

    private fun state(): String =
        whenFields.state + "|" + boxes.joinToString("|") { it.text.trim() }

    private fun save() {
        val (year, month, day) = whenFields.date
        val reply = Native.pressureSave(oldMinutes, old, year, month, day,
            whenFields.time.text.toString(),
            boxes[0].text.toString(), boxes[1].text.toString(),
            boxes[2].text.toString())
        // The first reply line is the outcome. For SAVED the rest is two lines passed to
        // savedAndClose, and otherwise it is the message, with focus sent to the named field, or
        // to the top number as fallback.
        val body = reply.substringAfter("\n")
        when (reply.substringBefore("\n")) {
            "SAVED" -> savedAndClose(
                body.substringBefore("\n"), body.substringAfter("\n"))
            "TIME" -> message(body) { goTo(whenFields.time) }
            "BOTTOM" -> message(body) { goTo(boxes[1]) }
            "PULSE" -> message(body) { goTo(boxes[2]) }
            else -> message(body) { goTo(boxes[0]) }
        }
    }

    private fun cancel() {
        if (state() == snapshot) finish()
        else yesNo("Close without saving this blood pressure reading?",
            { finish() }, { goTo(boxes[0]) })
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = cancel()
}
