package com.cynedex.adt

import android.widget.LinearLayout
import android.widget.TextView

/**
 * The output pane: results appear as separate paragraphs.  This is
 * plain views, so screen readers read it as ordinary text.
 */
class Paragraphs(column: LinearLayout) {
    private val holder: LinearLayout = LinearLayout(column.context)
        .apply { orientation = LinearLayout.VERTICAL }
        .also { column.addView(it) }

    /**
     * Holds the whole string last shown, blank lines included, though only non-blank lines get
     * views.
     */
    var text: String = ""
        private set

    /** Replace the pane with these paragraphs. */
    fun show(said: String) {
        text = said
        holder.removeAllViews()
        // Each non-blank line becomes its own paragraph.
        for (line in said.lines().filter { it.isNotBlank() }) {
            holder.addView(TextView(holder.context).apply {
                this.text = line
                textSize = 20f
                setPadding(0, 12, 0, 12)
            })
        }
    }

    /** Send focus to the first paragraph shown, if there is one. */
    fun announceHere() {
        // No child exists when every line was blank, so focus then stays where it was.
        holder.getChildAt(0)?.let { announceHere(it) }
    }
}
