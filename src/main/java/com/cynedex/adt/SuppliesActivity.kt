package com.cynedex.adt

import android.os.Bundle
import android.text.InputType

class SuppliesActivity : AppActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val f = screen("Supplies left")

        val lines = listOf(
            "Sensors left, not counting the one you are wearing (leave empty to not count them):",
            "Remind me when this many sensors are left:",
            "Test strips left (leave empty to not count them):",
            "Remind me when this many test strips are left:",
        ).map { label -> box(f, label, InputType.TYPE_CLASS_NUMBER, 1) }

        val stored = Native.suppliesFields().split("\n")
        // Boxes with no stored line start empty.
        for (i in lines.indices) lines[i].setText(stored.getOrElse(i) { "" })
        // Joins all four trimmed boxes so one comparison covers every field.
        fun current() = lines.joinToString("|") { it.text.trim() }
        // Taken after the stored values are filled in, so Close asks only when the user changed
        // something; the trimmed text means added spaces alone don't count as a change.
        val untouched = current()

        fun save() {
            val r = Native.suppliesSave(
                lines[0].text.toString(),
                lines[1].text.toString(),
                lines[2].text.toString(),
                lines[3].text.toString(),
            )
            if (r.startsWith("SAVED")) {
                message(this, r.substringAfter("\n")) { finish() }
            } else {
                // Reply is: status, index of the field to fix, words to show.
                val (_, field, words) = r.split("\n", limit = 3)
                // The field index from the reply moves focus to the box that needs fixing.
                message(this, words) { goTo(lines[field.toInt()]) }
            }
        }

        fun close() {
            if (current() == untouched) {
                finish()
            } else {
                yesNo(this, "Close without saving your supply counts?", { finish() }, {})
            }
        }

        button(f, "Save") { save() }
        button(f, "Close") { close() }
        onBack { close() }
        goTo(lines[0])
    }
}
