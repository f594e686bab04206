/*
 * Lets the user type a medicine name, runs Native.medLookup through inBackground, and shows each
 * match as a button; choosing one returns it to the caller with RESULT_OK under the NAME extra.
 * search checks the input and may first ask a yes/no question from Native before searchNow runs
 * the lookup. The searching flag is set in searchNow and cleared when the result arrives, so
 * overlapping searches are blocked. The result's first line decides whether it is a list of
 * matches or a report.
 */
package com.cynedex.adt

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout

/** Look up a medicine's name and choose one of the matches. */
class MedLookupActivity : AppActivity() {

    private lateinit var name: EditText
    private lateinit var status: Paragraphs
    private lateinit var matchesHeading: View
    private lateinit var matches: LinearLayout

    // Set while a search runs, so a second one isn't started.
    private var searching = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = screen("Look up a medicine's name")

        name = box(layout, "Name to look up:", InputType.TYPE_CLASS_TEXT, 1)
        name.imeOptions = EditorInfo.IME_ACTION_SEARCH
        // The keyboard's search key runs the same search as the button; returning true consumes
        // only that action.
        name.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { search(); true } else false
        }
        // Start from a name passed in by the caller, if any.
        val initial = intent.getStringExtra(NAME).orEmpty()
        name.setText(initial)
        // Places the cursor after any prefilled text.
        name.setSelection(initial.length)
        button(layout, "Search") { search() }

        status = Paragraphs(layout)
        status.show("Type a name and choose Search.")

        matchesHeading = subheading(layout, "Matches")
        matches = LinearLayout(this).also {
            it.orientation = LinearLayout.VERTICAL
            layout.addView(it)
        }
        // The heading stays hidden until a search returns a list.
        matchesHeading.visibility = View.GONE

        button(layout, "Close") { finish() }
        focusName()
    }

    /** Focus the name field and announce it. */
    private fun focusName() {
        name.requestFocus()
        announceHere(name)
    }

    private fun search() {
        // Pressing Search again while a lookup is pending does nothing.
        if (searching) return
        val typed = name.text.toString().trim()
        if (typed.isEmpty()) {
            message("Type all or part of a medicine's name first, then choose Search.") { focusName() }
            return
        }
        val question = Native.medLookupQuestion(typed)
        // An empty question means no confirmation is needed; answering no returns focus to the
        // name field without searching.
        if (question.isEmpty()) searchNow(typed)
        else yesNo(question, {
            // Show any message about the answer before searching.
            val saved = Native.medLookupAgreed()
            if (saved.isNotEmpty()) message(saved)
            searchNow(typed)
        }, { focusName() })
    }

    private fun searchNow(typed: String) {
        searching = true
        status.show("Searching. Please wait.")
        status.announceHere()
        inBackground({ Native.medLookup(typed) }) { result ->
            searching = false
            val lines = result.split("\n")
            // Old match buttons are cleared before either outcome.
            matches.removeAllViews()
            // For example, "LIST\nAspirin\nAspirin Plus" gives two buttons, while "ERROR\nNot
            // found" shows "Not found". A bare "LIST" shows only the heading.
            if (lines[0] != "LIST") {
                matchesHeading.visibility = View.GONE
                val report = lines.drop(1).joinToString("\n")
                status.show(report)
                message(report) { focusName() }
                return@inBackground
            }
            status.show("")
            matchesHeading.visibility = View.VISIBLE
            val found = lines.drop(1).map { line ->
                button(matches, line) {
                    // The choice goes back under the same key used to pass the starting text in.
                    setResult(Activity.RESULT_OK, Intent().putExtra(NAME, line))
                    finish()
                }
            }
            // Speak the first match.
            found.firstOrNull()?.let { announceHere(it) }
        }
    }

    companion object {
        const val NAME = "name"
    }
}
