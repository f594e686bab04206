/*
 * Shows meals, medicine doses or exercise between two dates, optionally filtered by typed words.
 * The list comes from Native.meals as text for the results area. The radio group picks one of
 * seven ranges. The first and last arrays hold the dates for "My own dates". The date pickers
 * write into these arrays in place, and both showDates and show read them.
 */
package com.cynedex.adt

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup

/**
 * Lists meals, medicine doses ([DOSES]) or exercise ([EXERCISE]) over a
 * chosen date range, optionally only those with the words typed.
 */
class MealsActivity : AppActivity() {
    private val rangeIds = mutableListOf<Int>()
    private lateinit var range: RadioGroup
    private lateinit var from: Button
    private lateinit var to: Button
    private lateinit var words: EditText
    private lateinit var results: Paragraphs
    private var exercise = false
    private var doses = false
    /**
     * Each holds a year, a month counted from 1, and a day; pick fills the same array it is given,
     * so first and last never change identity.
     */
    private val first = intArrayOf(0, 0, 0)
    private val last = intArrayOf(0, 0, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        doses = intent.getBooleanExtra(DOSES, false)
        exercise = intent.getBooleanExtra(EXERCISE, false)
        val root = screen(
            when {
                exercise -> "Exercise and responses"
                doses -> "Medicine doses"
                else -> "Meals and responses"
            },
        )
        subheading(root, "Date range")
        range = RadioGroup(this)
        for (name in listOf(
            "Today",
            "Last 24 hours",
            "Last 7 days",
            "Last 14 days",
            "Last 30 days",
            "All entries",
            "My own dates",
        )) {
            val button = RadioButton(this).apply { id = View.generateViewId(); text = name; textSize = 20f }
            rangeIds.add(button.id)
            range.addView(button)
        }
        root.addView(range)
        // Index 2 is "Last 7 days", which matches the seven days the own dates start with.
        range.check(rangeIds[2])
        // The own dates start as the last seven days: year, month, day of
        // the start, then of the end.
        val days = Native.lastSevenDays().split("\n").map { it.toInt() }
        // The six numbers give the start year, month and day, then the end year, month and day.
        for (i in 0 until 3) {
            first[i] = days[i]; last[i] = days[i + 3]
        }
        from = button(root, "") { pick(first) }
        to = button(root, "") { pick(last) }
        range.setOnCheckedChangeListener { _, _ -> showDates() }
        showDates()
        words = box(root, "Words to look for:", InputType.TYPE_CLASS_TEXT, 1)
        words.imeOptions = EditorInfo.IME_ACTION_SEARCH
        words.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) { show(); true } else false
        }
        button(root, "Show") { show() }
        subheading(root, "Results")
        results = Paragraphs(root)
        results.show("Choose the dates, and type words to look for if you like, then choose Show.")
        button(root, "Close") { finish() }
        announceHere(range.getChildAt(2))
    }

    // The date buttons only work for "My own dates".
    private fun showDates() {
        // "My own dates" is the last button added, so its id is the last in rangeIds.
        val ownDates = range.checkedRadioButtonId == rangeIds.last()
        from.isEnabled = ownDates; to.isEnabled = ownDates
        from.text = "From: ${Native.dayWords(first[0], first[1], first[2])}"
        to.text = "To: ${Native.dayWords(last[0], last[1], last[2])}"
    }

    private fun pick(date: IntArray) {
        // The dialog counts months from 0, so March comes back as m = 2, is stored as 3, and is
        // passed back in as 3 - 1.
        DatePickerDialog(this, { _, y, m, d ->
            date[0] = y; date[1] = m + 1; date[2] = d
            showDates(); announceHere(if (date === first) from else to)
        }, date[0], date[1] - 1, date[2]).show()
    }

    private fun show() {
        // indexOf gives -1 when no button is checked; that becomes 0, "Today". Otherwise the index
        // follows the order of the list above.
        val chosen = maxOf(rangeIds.indexOf(range.checkedRadioButtonId), 0)
        // Joins the two dates into one six-number array, start first.
        val dates = first + last
        // Exercise is checked before doses, so it wins when both extras are set.
        results.show(Native.meals(if (exercise) 2 else if (doses) 1 else 0, chosen, dates, words.text.toString()))
        results.announceHere()
    }

    companion object {
        const val DOSES = "doses"
        const val EXERCISE = "exercise"
    }
}
