package com.cynedex.adt

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup

/**
 * Patterns by time of day, over a chosen number of days.
 */
class PatternsActivity : AppActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val column = screen(this, "Patterns by time of day")

        subheading(this, column, "Days to look at")

        val group = RadioGroup(this)
        val days = listOf(7, 14, 30)
        val ids = days.map {
            RadioButton(this).apply {
                id = View.generateViewId()
                text = "Last $it days"
                textSize = 20f
                group.addView(this)
            }.id
        }
        column.addView(group)
        group.check(ids[1]) // last fourteen days by default

        // The Show listener is made before the pane exists so the results sit below the button; it
        // only reads results on a click, after assignment.
        lateinit var results: Paragraphs
        button(this, column, "Show") {
            // indexOf gives -1 if nothing is checked; this falls back to the first choice, seven
            // days.
            val selection = ids.indexOf(group.checkedRadioButtonId)
                .coerceAtLeast(0)
            results.show(Native.patterns(days[selection]))
            // Move focus to the results.
            results.announceHere()
        }

        subheading(this, column, "Results")
        results = Paragraphs(column)
        results.show("Choose how many days to look at, then " +
            "choose Show.")

        button(this, column, "Close") { finish() }

        // Start focus on the default day choice.
        announceHere(group.getChildAt(1))
    }
}
