/*
 * Saves the app's crashes and later offers to send a report about them. watch puts a handler in
 * front of the thread's default uncaught-exception handler. The handler writes a one-line summary
 * to files/data/app crashed.txt and then passes the error on to the previous handler. offer shows
 * the question only when Native.crashOffer returns "1". Otherwise it runs the caller's
 * continuation at once.
 */
package com.cynedex.adt

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.CheckBox
import android.widget.LinearLayout
import java.io.File

/** Records the app's crashes and offers to send a problem report about them. */
object Crashes {
    private const val OFFER = "The app closed unexpectedly the last time it was running, because of a problem in the app.\n\nWould you like to send a problem report to the designer? It helps find and fix what went wrong. You'll see the report and can change it before it's sent."
    /**
     * Stops a second call from wrapping the handler around itself, which would write the file
     * twice and chain the handler onto its own copy.
     */
    private var watching = false

    fun watch(context: Context) {
        if (watching) return
        watching = true
        // Uses the application context, so the handler does not keep the calling activity alive.
        val app = context.applicationContext
        val data = File(app.filesDir, "data")
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                // write this before the app closes
                val where = error.stackTrace.firstOrNull()?.let {
                    " at ${it.className}.${it.methodName} line ${it.lineNumber}"
                } ?: ""
                data.mkdirs()
                File(data, "app crashed.txt").writeText(error.toString() + where)
            } catch (ignored: Throwable) {
            }
            // Runs even when writing failed, because the catch above takes every Throwable. The
            // previous handler then does the usual crash handling.
            previous?.uncaughtException(thread, error)
        }
    }

    /** [opened] runs just before the problem report screen opens; [then] runs when no report is wanted or the question is canceled. */
    fun offer(activity: Activity, opened: () -> Unit, then: () -> Unit) {
        // Only the exact string "1" brings up the question.
        if (Native.crashOffer() != "1") then() else {
            val box = CheckBox(activity).apply { text = "Don't ask me again"; textSize = 20f }
            val pad = LinearLayout(activity).apply { setPadding(48, 8, 48, 0); addView(box) }
            // Runs only from Yes or No. Canceling the dialog leaves the "Don't ask me again"
            // setting as it was.
            val forget = { if (box.isChecked) Native.crashAskOff() }
            showQuestionFirst(AlertDialog.Builder(activity)
                .setTitle(APP_NAME)
                .setMessage(OFFER)
                .setView(pad)
                .setPositiveButton("Yes") { _, _ ->
                    forget(); opened(); activity.startActivity(Intent(activity, ProblemActivity::class.java))
                }
                .setNegativeButton("No") { _, _ -> forget(); then() }
                .setOnCancelListener { then() })
        }
    }
}
