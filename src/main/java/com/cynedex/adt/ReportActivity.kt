/*
 * Shows one text report on its own screen: open starts it with the report's title in the which
 * extra. onCreate uses that title as the heading and to choose the text's source, then shows the
 * text as paragraphs with a Close button.
 */
package com.cynedex.adt

import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * The reports: today's readings, the latest reading, the weekly summary, the food and problem
 * logs, and the change log. The report is chosen by the which extra and shown as paragraphs.
 */
class ReportActivity : AppActivity() {

    companion object {
        const val WHICH = "which"
        const val TODAY = "Today's readings"
        const val LATEST = "Latest reading"
        const val WEEKLY = "Weekly summary"
        const val MY_LOG = "My log"
        const val PROBLEM_LOG = "Problem log"
        const val CHANGE_LOG = "Change log"

        fun open(from: Context, which: String) {
            from.startActivity(Intent(from, ReportActivity::class.java).putExtra(WHICH, which))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra, or any title not matched below, shows today's readings.
        val which = intent.getStringExtra(WHICH) ?: TODAY
        val root = screen(this, which)
        val text = when (which) {
            LATEST -> Native.summary(0)
            WEEKLY -> Native.summary(2)
            MY_LOG -> {
                val out = Native.foodLogText()
                // A reply starting with ERROR shows only the text after its first line break, and
                // a blank log shows a hint instead.
                if (out.startsWith("ERROR")) out.substringAfter("\n")
                else if (out.isBlank()) "You don't have a food log yet. Choose Add log entry," +
                    " under Add, to write your first entry."
                else out
            }
            PROBLEM_LOG -> Native.problemLogText()
            CHANGE_LOG ->
                try {
                    // Any failure to open or read the asset becomes the report's text.
                    assets.open("change log.txt").bufferedReader().use { it.readText() }
                } catch (error: Exception) {
                    "The change log could not be opened ($error)."
                }
            else -> Native.today()   // Today's readings
        }
        val paragraphs = Paragraphs(root)
        paragraphs.show(text)
        button(this, root, "Close") { finish() }
        paragraphs.announceHere()
    }
}
