/*
 * Asks why a sensor was changed early. Each line from Native.sensorReasons becomes a radio button.
 * Save passes the chosen index, the optional note and the intent's start value to
 * Native.sensorSetReason. Skip and back close without saving.
 */
package com.cynedex.adt

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup

// Asks why the sensor was changed early.
class WhyActivity : AppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val start = intent.getLongExtra(START, 0)
        val column = screen(this, "Why did you change it early?")

        subheading(this, column, "About this question")
        val question = Paragraphs(column)
        question.show(intent.getStringExtra(QUESTION) ?: "")

        subheading(this, column, "Why did you change it early?")
        val group = RadioGroup(this)
        // ids keeps the view ids in reason order, so indexOf on the checked id gives the reason's
        // position; with nothing checked, the id is -1, which is not in ids, so chosen is below
        // zero.
        val ids = Native.sensorReasons().split("\n").map { label ->
            RadioButton(this).apply {
                id = View.generateViewId()
                text = label
                textSize = 20f
            }.also { group.addView(it) }.id
        }
        column.addView(group)

        val note = box(
            this, column, "What happened (optional):",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 1,
        )
        // The child just before the note box is used as its label, so both can be hidden together.
        val noteLabel = column.getChildAt(column.indexOfChild(note) - 1)
        // The note box is shown only when the last reason is chosen.
        fun showNote() {
            val noteWanted = group.checkedRadioButtonId == ids.last()
            noteLabel.visibility = if (noteWanted) View.VISIBLE else View.GONE
            note.visibility = if (noteWanted) View.VISIBLE else View.GONE
        }
        // Run once so the note starts hidden while no reason is checked.
        showNote()
        group.setOnCheckedChangeListener { _, _ -> showNote() }

        button(this, column, "Save") {
            val chosen = ids.indexOf(group.checkedRadioButtonId)
            if (chosen < 0) message(this, "Choose a reason, or choose Skip if you'd rather not say.") {
                announceHere(group.getChildAt(0))
            } else {
                val saved = Native.sensorSetReason(start, chosen, note.text.toString())
                // A non-empty reply is shown before closing; an empty one closes at once.
                if (saved.isNotEmpty()) message(this, saved) { finish() } else finish()
            }
        }
        button(this, column, "Skip") { finish() }
        onBack(this) { finish() }
        question.announceHere()
    }

    companion object {
        const val START = "start"
        const val QUESTION = "question"
    }
}
