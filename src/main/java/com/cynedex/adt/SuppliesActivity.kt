/*
 * Shows four number boxes for sensor and test strip counts and their reminder levels, filled from
 * the native side's newline-separated stored values. Save sends all four texts to the native side.
 * A reply starting with SAVED shows its message and closes; any other reply shows its message and
 * moves to the box it names. Closing by button or back asks first only if the trimmed box texts
 * changed since loading.
 */
package com.cynedex.adt

import android.os.Bundle
import android.text.InputType

class SuppliesActivity : AppActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val column = screen("Supplies left")

        val boxes = listOf(
            "Sensors left, not counting the one you are wearing (leave empty to not count them):",
            "Remind me when this many sensors are left:",
            "Test strips left (leave empty to not count them):",
            "Remind me when this many test strips are left:",
        ).map { label -> box(column, label, InputType.TYPE_CLASS_NUMBER, 1) }

        val stored = Native.suppliesFields().split("\n")
        // A missing stored line leaves its box empty, and extra lines are ignored.
        for (i in boxes.indices) boxes[i].setText(stored.getOrElse(i) { "" })
        fun current() = boxes.joinToString("|") { it.text.trim() }
        // Taken after filling, so "3" reloaded as " 3 " still counts as unchanged.
        val untouched = current()

        fun save() {
            val reply = Native.suppliesSave(
                boxes[0].text.toString(),
                boxes[1].text.toString(),
                boxes[2].text.toString(),
                boxes[3].text.toString(),
            )
            if (reply.startsWith("SAVED")) {
                // The words shown are everything after the first newline.
                message(this, reply.substringAfter("\n")) { finish() }
            } else {
                // Reply is: status, index of the field to fix, words to show.
                val (_, field, words) = reply.split("\n", limit = 3)
                // The second line is read as the index (0 to 3) of the box to focus.
                message(this, words) { goTo(boxes[field.toInt()]) }
            }
        }

        fun close() {
            if (current() == untouched) {
                finish()
            } else {
                yesNo(this, "Close without saving your supply counts?", { finish() }, {})
            }
        }

        button(column, "Save") { save() }
        button(column, "Close") { close() }
        onBack { close() }
        goTo(boxes[0])
    }
}
