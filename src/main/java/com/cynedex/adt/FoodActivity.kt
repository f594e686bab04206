/*
 * Lets the user type a food name and runs a check through Native.foodCheck. The first line of the
 * check's reply picks a dialog, a message or the search itself. The search then fetches matches in
 * the background and lists each one as a button. Choosing a match opens FoodMatchActivity with
 * that match's position. When that screen returns the same position, focus goes back to its
 * button. The searching flag stops a second search from starting while one is still running.
 */
package com.cynedex.adt

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

/** A search builds a list of matches; closing the details of one returns here. */
class FoodActivity : AppActivity() {

    private lateinit var food: EditText
    private lateinit var searchButton: Button
    private lateinit var status: Paragraphs
    private lateinit var matchesHeading: View
    private lateinit var matches: LinearLayout
    private val matchButtons = mutableListOf<Button>()
    /**
     * True from the start of a background search until its answer arrives; search() returns early
     * while it is set, so repeated taps or keyboard actions cannot start overlapping searches.
     */
    private var searching = false
    /**
     * Set once the user accepts the ASK prompt and then passed as 1 to every later check on this
     * screen.
     */
    private var agreed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = screen("Food lookup")

        food = box(root, "Food to look up:", InputType.TYPE_CLASS_TEXT, 1)
        food.imeOptions = EditorInfo.IME_ACTION_SEARCH
        food.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Returning true marks the keyboard search action as handled; any other action
                // returns false and keeps its default behavior.
                search(); true
            } else false
        }
        searchButton = button(root, "Search") { search() }

        status = Paragraphs(root)
        status.show("Type the name of a food, then choose Search. The matches will be listed in Matches.")
        matchesHeading = subheading(root, "Matches")
        // The heading stays hidden until an answer starting with MATCHES arrives.
        matchesHeading.visibility = View.GONE
        matches = LinearLayout(this).also { it.orientation = LinearLayout.VERTICAL }
        root.addView(matches)
        button(root, "Close") { finish() }

        focusFood()
    }

    private fun focusFood() {
        food.requestFocus()
        announceHere(food)
    }

    private fun search() {
        if (searching) return
        val typed = food.text.toString().trim()
        // The check's first line says what to do, the rest is the text to show.
        val reply = Native.foodCheck(typed, if (agreed) 1 else 0)
        // For a reply of "TYPE\nPlease type a food." what is TYPE and words is the second line; a
        // reply with no newline gives empty words and the whole reply as what.
        val words = reply.substringAfter("\n", "")
        val what = reply.substringBefore("\n")
        // Any first line other than the four named ones goes straight to the search.
        when (what) {
            "SETTINGS" -> yesNo(words, {
                // This screen closes before settings opens, so leaving settings does not come back
                // here.
                finish()
                startActivity(Intent(this, SettingsActivity::class.java))
            }, { focusFood() })
            "ASK" -> yesNo(words, { agreed = true; searchNow(typed) }, { focusFood() })
            "TYPE" -> message(words) { focusFood() }
            "WAIT" -> message(words) { focusFood() }
            else -> searchNow(typed)
        }
    }

    private fun searchNow(typed: String) {
        searching = true
        status.show("Searching. Please wait.")
        status.announceHere()
        // The native search runs off the main thread; the callback clears the flag and rebuilds
        // the list.
        inBackground({ Native.foodSearch(typed) }) { answer ->
            searching = false
            showMatches(answer)
        }
    }

    private fun showMatches(answer: String) {
        val parts = answer.split("\n")
        // Clearing both the views and matchButtons keeps each button's position equal to the index
        // given to openMatch.
        matches.removeAllViews()
        matchButtons.clear()
        // For any answer not starting with MATCHES, every line after the first becomes the status
        // text and the heading is hidden.
        if (parts[0] != "MATCHES") {
            matchesHeading.visibility = View.GONE
            status.show(parts.drop(1).joinToString("\n"))
            status.announceHere()
            return
        }
        status.show("")
        matchesHeading.visibility = View.VISIBLE
        // Lines from the third on are the matches; a match on the fifth line of the answer gets
        // index 2, and that index is what FoodMatchActivity receives.
        parts.drop(2).forEachIndexed { i, line ->
            matchButtons += button(matches, line) { openMatch(i) }
        }
        // The second line is a report whose lines arrive joined by the record separator character;
        // a blank report moves focus straight to the first match, otherwise focus moves there once
        // the message is closed.
        val report = parts[1].replace('\u001E', '\n')
        if (report.isBlank()) {
            matchButtons.firstOrNull()?.let { announceHere(it) }
        } else {
            message(report) { matchButtons.firstOrNull()?.let { announceHere(it) } }
        }
    }

    private fun openMatch(i: Int) {
        startActivityForResult(Intent(this, FoodMatchActivity::class.java)
            .putExtra(FoodMatchActivity.INDEX, i), MATCH)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == MATCH) {
            // A missing result or extra gives -1, and getOrNull turns that, or any index past the
            // current list, into no announcement.
            val returned = data?.getIntExtra(FoodMatchActivity.INDEX, -1) ?: -1
            matchButtons.getOrNull(returned)?.let { announceHere(it) }
        }
    }

    companion object {
        private const val MATCH = 1
    }
}
