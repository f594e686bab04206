package com.cynedex.adt

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup

/**
 * A screen that keeps a list of things, each with its own screen to write it. This class draws the
 * list and its buttons; a subclass states what differs: what the list is called, where it comes from,
 * and what one row shows.
 */
abstract class KeptListActivity : AppActivity() {

    /** That which is kept, each thing held as its key and as the words shown for it. */
    class Item(val key: String, val words: String)

    /** The heading of the screen. */
    abstract val heading: String

    /** The subheading above the list. */
    abstract val listName: String

    /** What is shown when there is nothing kept. */
    abstract val empty: String

    /** The list as the core gives it, and a message instead when the core refuses it. */
    abstract fun load(): Pair<String?, List<Item>>

    /** The screen to write a new one. */
    abstract fun addIntent(): Intent

    /** The screen to write one held before. */
    abstract fun editIntent(key: String): Intent

    /** What a question asks when one is about to be taken away. */
    abstract fun removeQuestion(item: Item): String

    /** Removes the one with this key and returns the message to show for it. */
    abstract fun remove(key: String): String

    /** Anything which belongs on the screen after the list and before the buttons. */
    open fun afterList(column: LinearLayout) {}

    /** Buttons of its own, between Edit and Remove, which show only on a list with something in it. */
    open fun extraButtons(column: LinearLayout) {}

    /**
     * Rows of the list in the order drawn, so a choice's index in group is its index here.
     */
    private var shown: List<Item> = emptyList()
    private lateinit var holder: LinearLayout
    private var group: RadioGroup? = null
    /**
     * Buttons that act on a chosen row; fill hides them while the list is empty.
     */
    private val needItems = mutableListOf<Button>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val column = screen(this, heading)
        subheading(this, column, listName)

        // Only this holder is redrawn by fill, so the buttons added after it stay in place.
        holder = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(holder)
        afterList(column)

        button(this, column, "Add") {
            startForResult(addIntent())
        }
        needItems += button(this, column, "Edit") {
            chosen()?.let { startForResult(editIntent(it.key)) }
        }
        // The buttons a subclass adds also act on a chosen row, so they hide with an empty list.
        val before = column.childCount
        extraButtons(column)
        for (i in before until column.childCount) {
            (column.getChildAt(i) as? Button)?.let { needItems += it }
        }
        needItems += button(this, column, "Remove") { askRemove() }
        button(this, column, "Close") { finish() }

        // With no key to select, the first row is chosen.
        fill(null)
    }

    /** Reads the list again and draws it, choosing the row whose key is [select] when there is one. */
    protected fun fill(select: String?) {
        holder.removeAllViews()
        // Cleared first so chosen() gives null when no list is drawn.
        group = null

        val (error, items) = load()
        error?.let { message(this, it) }
        shown = items

        if (items.isEmpty()) {
            announceHere(words(this, holder, empty))
        } else {
            // indexOfFirst gives -1 when select is null or not found; that becomes 0, the first
            // row.
            val index = items.indexOfFirst { it.key == select }.coerceAtLeast(0)
            group = choiceList(this, holder, items.map { it.words }, index).also {
                it.chosenView()?.let(::announceHere)
            }
        }
        needItems.forEach { it.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE }
    }

    /**
     * getOrNull gives null for any index outside shown rather than throwing.
     */
    protected fun chosen(): Item? =
        group?.let { shown.getOrNull(it.indexOfChosen()) }

    private fun askRemove() {
        val item = chosen() ?: return
        yesNo(this, removeQuestion(item), {
            // The removed row is gone, so the redraw falls back to the first row once the message
            // is dismissed.
            message(this, remove(item.key)) { fill(null) }
        }, {
            // On No, the chosen row is announced again.
            group?.chosenView()?.let(::announceHere)
        })
    }

    // A key handed back by the editing screen is chosen in the redrawn list; otherwise the choice stays.
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != CHANGED) return
        // Read before fill clears group. A cancelled edit, or one handing back no key, keeps the
        // current row's key.
        val key = data.takeIf { resultCode == RESULT_OK }?.getStringExtra(KEY) ?: chosen()?.key
        fill(key)
    }

    protected fun startForResult(intent: Intent) = startActivityForResult(intent, CHANGED)

    companion object {
        private const val CHANGED = 1
        const val KEY = "key"

        /**
         * Splits a reply: its first line says what it is, and the rest is the list, one row per line.
         * Each row is split on tabs into at most [parts] fields; the last is the words shown and the
         * rest, joined by tabs again, is the key. A reply starting with ERROR gives its rest as the
         * message.
         */
        fun parse(reply: String, parts: Int): Pair<String?, List<Item>> {
            // A reply with no newline has no rows.
            val rows = reply.substringAfter("\n", "")
            if (reply.startsWith("ERROR")) return rows to emptyList()
            // Without this, splitting an empty string would give one blank row.
            if (rows.isEmpty()) return null to emptyList()
            return null to rows.split("\n").map { row ->
                val fields = row.split("\t", limit = parts)
                Item(fields.dropLast(1).joinToString("\t"), fields.last())
            }
        }
    }

}
