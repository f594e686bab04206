/*
 * Fills the shared kept-list screen with the rows from Native.questions and sends add, edit and
 * mark-as-asked to QuestionEditActivity. The only difference between the last two is the ANSWERING
 * flag.
 */
package com.cynedex.adt

import android.content.Intent
import android.widget.LinearLayout

/**
 * The questions for your doctor, oldest first.
 */
class QuestionsActivity : KeptListActivity() {

    override val heading = "Questions for my doctor"
    override val listName = "Questions, oldest first"
    override val empty = "You have no questions yet. Choose Add to write one."

    override fun load(): Pair<String?, List<Item>> {
        val (error, rows) = parse(Native.questions(), 1)
        // Each key is the row's position as text. editIntent, remove and removeQuestion turn it
        // back into the number that Native expects, so a key names a place in the list, not a
        // lasting id.
        val items = rows.mapIndexed { i, row -> Item(i.toString(), row.words) }
        return error to items
    }

    override fun addIntent() = Intent(this, QuestionEditActivity::class.java)

    override fun editIntent(key: String) =
        Intent(this, QuestionEditActivity::class.java).putExtra(KEY, key)

    override fun removeQuestion(item: Item) = Native.questionRemoveQuestion(item.key.toInt())

    override fun remove(key: String) = Native.questionRemove(key.toInt())

    /** Opens the chosen question to mark it as asked and write down the answer. */
    override fun extraButtons(column: LinearLayout) {
        button(this, column, "Mark as asked") {
            // The button does nothing when chosen() gives null.
            chosen()?.let { item ->
                val intent = Intent(this, QuestionEditActivity::class.java)
                    .putExtra(KEY, item.key)
                    .putExtra(QuestionEditActivity.ANSWERING, true)
                startForResult(intent)
            }
        }
    }
}
