package com.cynedex.adt

import android.content.Intent

/** Exercises, newest first; each one is keyed by its place in the list. */
class ExerciseActivity : KeptListActivity() {

    override fun load(): Pair<String?, List<Item>> {
        // The key is the position as a string, and remove turns it back into that index.
        val (text, items) = parse(Native.exercises(), 1)
        // Key each exercise by its position.
        return Pair(text, items.mapIndexed { index, item -> Item(index.toString(), item.words) })
    }

    override val heading = "Exercise"

    override val listName = "Exercises, newest first"

    override val empty = "You have no exercises yet. Choose Add to type one in."

    override fun addIntent() = Intent(this, ExerciseEditActivity::class.java)

    override fun editIntent(key: String) =
        Intent(this, ExerciseEditActivity::class.java).putExtra(KEY, key)

    override fun removeQuestion(item: Item) = "Remove the exercise ${item.words}?"

    override fun remove(key: String) = Native.exerciseRemove(key.toInt())
}
