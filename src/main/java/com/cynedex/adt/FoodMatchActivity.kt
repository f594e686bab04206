/*
 * Shows the details of the match at the index passed in and can fetch more details in the
 * background. It can also open EntryActivity with words for a log entry. The Close button, the
 * back action and the return from EntryActivity all go through back(). back() hands the same index
 * back so the list screen can focus that match again.
 */
package com.cynedex.adt

import android.content.Intent
import android.os.Bundle

/** Shows the details of one match from Food lookup. */
class FoodMatchActivity : AppActivity() {

    private var index = 0
    private lateinit var details: Paragraphs
    private var fetching = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to the first match, index 0.
        index = intent.getIntExtra(INDEX, 0)
        val root = screen("Details")
        details = Paragraphs(root)
        details.show(Native.foodMatch(index))

        button(root, "More details") { more() }
        button(root, "Add to my log") {
            startActivityForResult(Intent(this, EntryActivity::class.java)
                .putExtra(EntryActivity.WORDS, Native.foodEntryWords(index)), LOG)
        }
        button(root, "Close") { back() }
        onBack { back() }
        details.announceHere()
    }

    private fun more() {
        // Ignores further taps until the background fetch has answered.
        if (fetching) return
        fetching = true
        // The waiting note is appended to the current details, and the whole text is then replaced
        // by the fetched details.
        details.show(details.text + "\n\nGetting more details. Please wait.")
        inBackground({ Native.foodMore(index) }) { more ->
            fetching = false
            details.show(more)
            details.announceHere()
        }
    }

    private fun back() {
        setResult(RESULT_OK, Intent().putExtra(INDEX, index))
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Whatever result the entry screen gives, returning from it also closes this screen,
        // leading back to the match list.
        if (requestCode == LOG) back()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = back()

    companion object {
        const val INDEX = "index"
        private const val LOG = 1
    }
}
