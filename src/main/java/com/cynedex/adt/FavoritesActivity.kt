package com.cynedex.adt

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup

// The saved favorites. Bare means the list itself (Edit / Remove, or add a
// favorite); PICK means choosing one to add at the end of your entry.
// ACTIVITIES uses the activity favorites instead of the meal favorites.
//
// extras PICK / ACTIVITIES come in; the chosen favorite's words go back as
// RESULT_OK extra FAVORITE when you choose one in pick mode.
class FavoritesActivity : AppActivity() {

    private lateinit var holder: LinearLayout
    private var group: RadioGroup? = null
    private var pick = false
    private var activities = 0
    private var list: List<String> = emptyList()
    private var select = ""
    // In pick mode the first control is announced only on the first show.
    private var firstShow = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pick = intent.getBooleanExtra(PICK, false)
        // Native takes the favorite kind as a number: 1 for activity favorites, 0 for meal
        // favorites.
        activities = if (intent.getBooleanExtra(ACTIVITIES, false)) 1 else 0

        val column = screen(
            this,
            when {
                // The activity title wins over pick mode.
                activities == 1 -> "Favorite activities"
                pick -> "Favorites"
                else -> "Favorite meals"
            }
        )
        // The favorites go in this holder, so fill can clear and rebuild them without rebuilding
        // the screen.
        holder = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(holder)
    }

    // Refill on every return, so saves and removals show.
    override fun onResume() {
        super.onResume()
        fill()
    }

    // The favorites, split on the record separator. Null after an error was shown.
    private fun load(): List<String>? {
        val reply = Native.favorites(activities)
        // The first line of the reply is the status and the rest is the detail. A reply with no
        // newline gives an empty detail.
        val detail = reply.substringAfter("\n", "")
        if (reply.startsWith("ERROR")) {
            message(this, detail)
            return null
        }
        // Splitting an empty string gives one empty item, so an empty detail is handled on its
        // own.
        return if (detail.isEmpty()) emptyList() else detail.split('\u001e')
    }

    // The whole favorite on one line.
    private fun oneLine(favorite: String): String = favorite.lines().joinToString(" ")

    private fun fill() {
        holder.removeAllViews()
        // Cleared so that chosenFavorite finds no choice when no radios are drawn.
        group = null
        // After an error, the screen shows no favorites rather than the last ones loaded.
        list = load() ?: emptyList()

        // With no favorites, say how to add one.
        if (list.isEmpty()) words(
            this, holder,
            if (activities == 1)
                "You have no favorite activities yet. Type an activity in Add exercise and choose Save as a favorite activity."
            else
                "You have no favorites yet. Type an entry in Add log entry and choose Save as a favorite."
        )

        val first = if (pick) fillPick() else fillList()

        val close = button(this, holder, "Close") { finish() }

        // Announce the first control, or Close when there is none.
        if (firstShow || !pick) announceHere(first ?: close)
        firstShow = false
    }

    // Pick mode: a button per favorite; choosing one goes back with the words.
    private fun fillPick(): View? {
        // Returning null lets fill announce Close instead.
        if (list.isEmpty()) return null
        words(this, holder, if (activities == 1)
            "Choose an activity to put it in the Activity box."
        else
            "Choose a favorite to add it at the end of your entry."
        )
        // Every button is made; first() cannot fail here because the list is not empty.
        return list.map { favorite ->
            button(this, holder, oneLine(favorite)) {
                setResult(RESULT_OK, Intent().putExtra(FAVORITE, favorite))
                finish()
            }
        }.first()
    }

    // The list: the favorites as one group of radio buttons, then the
    // actions that work from your choice of them.
    private fun fillList(): View? {
        var first: View? = null

        if (list.isNotEmpty()) {
            val favorites = RadioGroup(this)
            list.forEach { favorite ->
                favorites.addView(
                    RadioButton(this).apply {
                        // Each radio needs its own id so that check and checkedRadioButtonId can
                        // tell them apart.
                        id = View.generateViewId()
                        text = oneLine(favorite)
                        textSize = 20f
                    }
                )
            }
            // Check the favorite just saved, or else the first one.
            val at = list.indexOf(select).coerceAtLeast(0)
            favorites.check(favorites.getChildAt(at).id)
            holder.addView(favorites)
            group = favorites
            first = favorites.getChildAt(at)
        }

        button(this, holder, "Add a favorite") {
            startActivityForResult(
                FavoriteEditActivity.intent(
                    this, "Add a favorite", "", fromList = true,
                    activities = activities == 1
                ), SAVED
            )
        }
        if (list.isNotEmpty()) {
            button(this, holder, "Edit") {
                val chosen = chosenFavorite() ?: return@button
                startActivityForResult(
                    FavoriteEditActivity.intent(
                        this, "Edit favorite", chosen, chosen,
                        activities = activities == 1
                    ), SAVED
                )
            }
            button(this, holder, "Remove") { remove() }
        }
        return first
    }

    // The favorite you have chosen on the radios, or null when there is none.
    private fun chosenFavorite(): String? {
        val favorites = group ?: return null
        // The radios were added in list order, so the child index is also the list index.
        val picked = (0 until favorites.childCount)
            .firstOrNull { favorites.getChildAt(it).id == favorites.checkedRadioButtonId }
        return picked?.let { list.getOrNull(it) }
    }

    private fun remove() {
        val chosen = chosenFavorite() ?: return
        val confirm = AlertDialog.Builder(this)
            .setTitle(APP_NAME)
            .setMessage("Remove the favorite \"${oneLine(chosen)}\"?")
            .setPositiveButton("Yes") { _, _ ->
                val error = Native.favoriteRemove(activities, chosen)
                // The refilled list starts at its first favorite.
                select = ""
                message(this,
                    if (error.isEmpty()) "Removed the favorite \"${oneLine(chosen)}\"." else error
                ) { fill() }
            }
            .setNegativeButton("No", null)
        showQuestionFirst(confirm)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Add and Edit both start the editor with request code SAVED. A cancel leaves the previous
        // selection in place.
        if (requestCode == SAVED && resultCode == RESULT_OK) {
            // Remember the saved words to check them when onResume refills.
            select = data?.getStringExtra(FavoriteEditActivity.SAVED_WORDS) ?: ""
        }
    }

    companion object {
        const val PICK = "pick"
        const val ACTIVITIES = "activities"
        const val FAVORITE = "favorite"
        private const val SAVED = 1
    }
}
