package com.cynedex.adt

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RadioGroup

/**
 * One reminder, or the list of missed reminders. [WORDS] carries the text to show, with
 * record separators standing for line breaks; [LINE] is the reminder's line for "remind
 * me again"; [MISSED] says which flavor this is.
 */
class ReminderActivity : AppActivity() {

    companion object {
        const val WORDS = "words"
        const val LINE = "line"
        const val MISSED = "missed"
        const val ID = "id"
    }

    /**
     * Entered from a single reminder's notification or from the missed list, which shows only the
     * OK button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val missed = intent.getBooleanExtra(MISSED, false)
        val column = screen(this, if (missed) "Missed reminders" else "Reminder")

        // Opening the reminder is the sign it has been dealt with: take its notification away.
        ReminderAlarms.ready(this)
        ReminderAlarms.dismiss(this, intent.getIntExtra(ID, 0))

        val paragraphs = Paragraphs(column)
        // A missing text shows as empty rather than failing.
        paragraphs.show((intent.getStringExtra(WORDS) ?: "").replace('\u001e', '\n'))

        if (!missed) {
            // Remind me again after a chosen number of minutes.
            subheading(this, column, "Remind me again in")
            val minutes = listOf(5, 10, 15, 30)
            val choice = choiceList(this, column, minutes.map { "$it minutes" }, 1)
            button(this, column, "Remind me again") {
                // A negative index, meaning nothing reported as chosen, falls back to the first
                // entry, 5 minutes.
                val chosen = minutes[indexOfChosen(choice).coerceAtLeast(0)]
                val key = intent.getStringExtra(LINE)
                // Without a line the alarm is set for an empty row, which show later skips as too
                // short.
                ReminderAlarms.again(this, key ?: "", chosen)
                Native.problemLogInfo("Reminder: remind me again in $chosen minutes.")
                finish()
            }
        }
        button(this, column, "OK") { finish() }
        paragraphs.announceHere()
    }
}
