/*
 * Fills the shared kept list with weights from Native.weights, read by parse with 3. Add and edit
 * open WeightEditActivity, edit with the key as an extra. Removal asks first, then passes the key
 * to Native.weightRemove.
 */
package com.cynedex.adt

import android.content.Intent

/** The kept weights, newest first. */
class WeightActivity : KeptListActivity() {
    override val heading = "Weight"
    override val listName = "Weights, newest first"
    override val empty = "You have no weights yet. Choose Add to type one in."

    override fun load() = parse(Native.weights(), 3)

    override fun addIntent(): Intent = Intent(this, WeightEditActivity::class.java)

    override fun editIntent(key: String): Intent =
        Intent(this, WeightEditActivity::class.java).putExtra(KEY, key)

    override fun removeQuestion(item: Item) = "Remove the weight of ${item.words}?"

    override fun remove(key: String): String {
        // The key must be two whole numbers split by a tab, or toLong throws; "12\t34" gives
        // weightRemove(12, 34).
        val parts = key.split("\t").map { it.toLong() }
        return Native.weightRemove(parts[0], parts[1])
    }
}
