/*
 * Builds the add or edit screen for one exercise: an index from the intent picks a stored
 * exercise, or a new one when it is absent. The native library supplies the starting field values,
 * and it also checks and stores the entry when Save is pressed. A text snapshot taken right after
 * loading is compared with the current fields on Cancel or back, so the user is only asked before
 * closing when something changed. A favorite picked in FavoritesActivity comes back through
 * onActivityResult and replaces the activity text.
 */
package com.cynedex.adt

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText

// The date, time, activity and minutes of one exercise are edited here.
class ExerciseEditActivity : AppActivity() {

    private lateinit var whenFields: WhenFields
    private lateinit var activity: EditText
    private lateinit var minutes: EditText

    private var index = -1
    private var snapshot = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key extra gives -1, which means a new exercise; any other key value must
        // be a whole number or toInt throws.
        index = intent.getStringExtra(KeptListActivity.KEY)?.toInt() ?: -1

        val content = screen(this, if (index >= 0) "Edit exercise" else "Add exercise")

        whenFields = WhenFields(this, content, "Time you started:")
        activity = box(
            this, content, "Activity:",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 1
        )
        minutes = box(this, content, "Minutes:", InputType.TYPE_CLASS_NUMBER, 1)

        button(this, content, "Favorite activities") {
            startActivityForResult(
                Intent(this, FavoritesActivity::class.java)
                    .putExtra(FavoritesActivity.PICK, true).putExtra(FavoritesActivity.ACTIVITIES, true),
                PICKED
            )
        }

        button(this, content, "Save as a favorite activity") {
            // Runs of whitespace collapse to single spaces, so "  brisk   walk " is offered as
            // "brisk walk".
            val name = activity.text.split(Regex("\\s+"))
                .filter { it.isNotEmpty() }.joinToString(" ")
            startActivity(
                FavoriteEditActivity.intent(
                    this,
                    "Save as a favorite activity", name, activities = true
                )
            )
        }

        button(this, content, "Save") { save() }
        button(this, content, "Cancel") { cancel() }

        // The native library supplies the fields to start from, one per line.
        val fields = Native.exerciseFields(index).split("\n")
        whenFields.fill(fields)
        activity.setText(fields.getOrElse(4) { "" })
        minutes.setText(fields.getOrElse(5) { "" })

        // Taking the snapshot after the fields are filled makes an untouched form equal to it, so
        // Cancel then closes without asking.
        snapshot = state()

        onBack(this) { cancel() }
        goTo(activity)
    }

    /**
     * Trimming means added spaces at either end alone do not count as a change.
     */
    private fun state() = "${whenFields.state}|${activity.text.trim()}|${minutes.text.trim()}"

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Null data, for example when the picker is closed without a choice, gives a null favorite
        // and leaves the text as it was.
        val favorite = data?.getStringExtra(FavoritesActivity.FAVORITE)
        if (requestCode == PICKED && resultCode == RESULT_OK && favorite != null) {
            activity.setText(favorite)
            goTo(activity)
        }
    }

    private fun save() {
        val date = whenFields.date

        val reply = Native.exerciseSave(
            index, date[0], date[1], date[2],
            whenFields.time.text.toString(),
            activity.text.toString(), minutes.text.toString()
        )

        // The first line of the reply is the status and the rest is for the user; "TIME\nBad time"
        // shows "Bad time" and then focuses the time box, while for SAVED the rest splits at its
        // next newline into the two texts for savedAndClose.
        val said = reply.substringAfter("\n")
        // Any status other than SAVED, TIME or MINUTES is shown and returns focus to the activity
        // box.
        when (reply.substringBefore("\n")) {
            "SAVED" -> savedAndClose(this, said.substringBefore("\n"), said.substringAfter("\n"))
            "TIME" -> message(this, said) { goTo(whenFields.time) }
            "MINUTES" -> message(this, said) { goTo(minutes) }
            else -> message(this, said) { goTo(activity) }
        }
    }

    // Closes at once when nothing changed, otherwise asks first.
    private fun cancel() {
        if (state() == snapshot) { finish(); return }

        yesNo(
            this, "Close without saving this exercise?",
            yes = { finish() }, no = { goTo(activity) }
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = cancel()

    companion object { private const val PICKED = 1 }
}
