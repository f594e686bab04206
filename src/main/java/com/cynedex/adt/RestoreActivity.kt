package com.cynedex.adt

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup

/**
 * Puts an old backup back. Lists the backups, newest first, one choice each. Before one is put back,
 * what is there now is saved as a backup, so the change can be undone.
 */
class RestoreActivity : AppActivity() {

    /**
     * names, whats and described are parallel lists built from the same rows, so one index picks
     * the same backup in each. The index chosen in the radio group is used directly in all three.
     */
    private var names: List<String> = emptyList()
    private var whats: List<String> = emptyList()
    private var described: List<String> = emptyList()

    private lateinit var holder: LinearLayout
    private var group: RadioGroup? = null
    private lateinit var restore: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = screen("Restore from a backup")
        subheading(root, "Backups, newest first")
        holder = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; root.addView(this) }
        restore = button(root, "Restore") { askRestore() }
        button(root, "Close") { finish() }
        fill(0)
    }

    private fun fill(select: Int) {
        holder.removeAllViews()
        // Cleared so that askRestore does nothing while the list is empty and there is no group to
        // choose from.
        group = null

        // The first line is a header; each row after it is name, what it holds and its description.
        val rows = Native.restoreList().split("\n").drop(1)
            .map { it.split("\t", limit = 3) }
            .filter { it.size == 3 }

        names = rows.map { it[0] }
        whats = rows.map { it[1] }
        described = rows.map { it[2] }

        if (rows.isEmpty()) {
            words(holder, EMPTY).announceHere()
            // With nothing to choose, Restore is hidden rather than left as a button that does
            // nothing.
            restore.visibility = View.GONE
            return
        }

        group = choiceList(holder, described, select)
        group?.chosenView()?.announceHere()
        restore.visibility = View.VISIBLE
    }

    private fun askRestore() {
        // Stops when there is no list, and when nothing is chosen (-1).
        val at = group?.indexOfChosen() ?: return
        if (at < 0) return
        yesNo(
            "Put back this backup: ${described[at]}?\n\n" +
                "Your ${whats[at]} as it is now is saved as a backup first, so you can " +
                "undo this by putting that one back.",
            yes = { message(Native.restoreDo(names[at])) { fill(at) } },
            no = { group?.chosenView()?.announceHere() },
        )
    }

    companion object {
        private const val EMPTY =
            "There are no backups yet. The app makes one before it changes your readings, " +
                "food log or saved food lookups."
    }
}
