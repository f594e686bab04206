/*
 * Shows the week summary from Native.summary(1), then a search form: two radio choices, a number
 * box filled from Native.findDefaults, a Find button and a results area. find sends the number and
 * the chosen direction to Native.find. An answer starting with FIX shows a message and puts focus
 * back in the box; any other answer shows its text after the first line in the results.
 */
package com.cynedex.adt

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup

/** Week highs and lows, and a search for readings at or beyond a typed number. */
class WeekActivity : AppActivity() {
    /**
     * Ids in order: index 0 is Or higher, index 1 Or lower, lining up with the lines of defaults.
     */
    private val choiceIds = mutableListOf<Int>()
    private lateinit var choice: RadioGroup
    private lateinit var number: EditText
    /**
     * The first line is the suggestion for Or higher, the second for Or lower.
     */
    private lateinit var defaults: List<String>
    private lateinit var results: Paragraphs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = screen(this, "Week highs and lows")
        val summary = Paragraphs(root)
        summary.show(Native.summary(1))

        subheading(this, root, "Find a reading")
        choice = RadioGroup(this)
        for (label in listOf("Or higher", "Or lower")) {
            val radio = RadioButton(this)
            radio.id = View.generateViewId()
            radio.text = label
            radio.textSize = 20f
            choiceIds.add(radio.id)
            choice.addView(radio)
        }
        root.addView(choice)
        // Checks Or higher so the choice matches defaults[0] put in the box below.
        choice.check(choiceIds[0])

        defaults = Native.findDefaults().split("\n")
        number = box(
            this, root, "Number:",
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, 1,
        )
        number.setText(defaults[0])
        // The suggested number follows the choice as long as the box still
        // holds a suggestion, never over something the user typed.
        choice.setOnCheckedChangeListener { _, id ->
            if (defaults.contains(number.text.toString().trim())) {
                // With defaults 180 and 70, a box holding 180 becomes 70 on Or lower; a typed 200
                // stays.
                number.setText(defaults[choiceIds.indexOf(id)])
            }
        }
        number.imeOptions = EditorInfo.IME_ACTION_SEARCH
        number.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { find(); true } else false
        }
        button(this, root, "Find") { find() }

        subheading(this, root, "Find results")
        results = Paragraphs(root)
        results.show("Type a number, choose Or higher or Or lower, then choose Find.")
        button(this, root, "Close") { finish() }
        // Announced only after the whole screen is built.
        summary.announceHere()
    }

    private fun find() {
        val answer = Native.find(
            number.text.toString(),
            if (choice.checkedRadioButtonId == choiceIds[0]) 1 else 0,
        )
        // The first line is only a status; the rest is what the user sees.
        val text = answer.substringAfter("\n")
        if (answer.startsWith("FIX")) {
            // After the message, focus goes back to the box so the number can be corrected.
            message(this, text) { number.requestFocus(); announceHere(number) }
            return
        }
        results.show(text)
        results.announceHere()
    }
}
