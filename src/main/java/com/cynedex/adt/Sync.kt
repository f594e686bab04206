package com.cynedex.adt

import android.app.Activity
import android.app.AlertDialog
import android.os.Build

/** Syncing with a computer on the same network: discovery, the approval
 *  questions, and the result messages. */
object Sync {
    /**
     * Build.MODEL can be null, so a plain name is used instead.
     */
    fun model() = Build.MODEL ?: "Android phone"

    /** Starts syncing again if it was turned on. */
    fun startIfOn() {
        if (Native.syncChoice() == "1") Native.syncSet(1, model())
    }

    /** Find any computer with syncing turned on, ask about each one, then try.
     *  [done] runs after the result message is closed. */
    fun setUp(activity: Activity, done: () -> Unit) {
        val looking = AlertDialog.Builder(activity)
            .setTitle(APP_NAME)
            .setMessage("Looking for your computer on this Wi-Fi...")
            .setCancelable(false)
            .showQuestionFirst()
        inBackground(activity, { Native.syncFind() }) { text: String ->
            val found = text.lines().map { it.split("\t") }.filter { it.size == 3 }
            // With nothing found, the "Looking" dialog stays up and trySync dismisses it;
            // otherwise it closes before the questions.
            if (found.isEmpty()) trySync(activity, done, looking)
            else { looking.dismiss(); askEach(activity, found, 0) { trySync(activity, done) } }
        }
    }

    private fun askEach(activity: Activity, found: List<List<String>>, at: Int, then: () -> Unit) {
        // Each answer asks about the next computer; then runs once, after the last one.
        if (at >= found.size) return then()
        val (_, phoneId, name) = found[at]
        yesNo(activity, question = "Found $name. Sync your data with it?",
            yes = { Native.syncApprove(phoneId, 1); askEach(activity, found, at + 1, then) },
            no = { Native.syncApprove(phoneId, 0); askEach(activity, found, at + 1, then) })
    }

    /** One sync attempt. A "Busy" reply is tried again up to five times. While
     *  a computer is asking, the reply is polled every 3 seconds, at most 40
     *  times in all, until Cancel is tapped; then the result is shown. */
    private fun trySync(activity: Activity, done: () -> Unit, looking: AlertDialog? = null) {
        var question: AlertDialog? = null
        // Once Cancel is tapped the polling stops.
        var cancelled = false
        Thread {
            var reply = ""
            var busy = 0
            for (attempt in 1..40) {
                if (cancelled) break
                // A thrown error becomes an ERROR line with an empty name and the error text
                // third, so resultWords still shows it.
                reply = try { Native.syncNow() } catch (t: Throwable) { "ERROR\t\t$t" }
                val waitFor = reply.lines()
                    .filter { it.startsWith("ASKING\t") }
                    .map { it.substringAfter("\t") }
                // Busy is retried only when no computer is asking, at most 5 times, and each retry
                // uses one of the 40 attempts.
                if (waitFor.isEmpty() && reply.lines().any { it.startsWith("BUSY\t") } && busy < 5) {
                    busy++
                    Thread.sleep(3000)
                    continue
                }
                // Nothing is waiting on approval, and either nothing is busy or the busy retries
                // are used up, so the last reply is final.
                if (waitFor.isEmpty()) break
                activity.runOnUiThread {
                    looking?.dismiss()
                    // The question is built once; later polls leave it showing, and none is shown
                    // on a closing screen.
                    if (question == null && !activity.isFinishing) {
                        question = AlertDialog.Builder(activity)
                            .setTitle(APP_NAME)
                            .setMessage("On ${waitFor.joinToString(" and ")}, choose Yes to allow this phone.")
                            .setNegativeButton("Cancel") { _, _ -> cancelled = true }
                            .setCancelable(false)
                            .showQuestionFirst()
                    }
                }
                Thread.sleep(3000)
            }
            // Reached on cancel, on a final reply, or after 40 attempts; the last reply decides
            // the message.
            activity.runOnUiThread {
                looking?.dismiss()
                question?.dismiss()
                if (!activity.isFinishing) message(activity, resultWords(reply)) { done() }
            }
        }.start()
    }

    /** Syncs right away, showing "Syncing..." while it runs and then the result.
     *  [done] runs after the result message is closed. */
    fun now(activity: Activity, done: () -> Unit) {
        val working = AlertDialog.Builder(activity)
            .setTitle(APP_NAME)
            .setMessage("Syncing...")
            .setCancelable(false)
            .showQuestionFirst()
        inBackground(activity, { Native.syncNowWords() }) { said: String ->
            working.dismiss()
            if (!activity.isFinishing) message(activity, said) { done() }
        }
    }

    /** Turns a sync reply into one sentence per computer, in plain words. */
    private fun resultWords(reply: String): String {
        val lines = reply.lines().filter { it.isNotBlank() }.map { it.split("\t") }
        if (lines.isEmpty())
            return "No computer with syncing turned on was found. On your computer, open Settings, choose the Sync tab, check the box, and choose Save. Make sure the phone is on the same Wi-Fi, then try again."
        val out = mutableListOf<String>()
        // All synced computers share one sentence, placed before the other results.
        lines.filter { it[0] == "SYNCED" }.map { it[1] }.takeIf { it.isNotEmpty() }?.let {
            out += "Synced with ${it.joinToString(" and ")}. " +
                    "From now on, your data syncs by itself whenever the app is open: " +
                    "on your home Wi-Fi, or anywhere through Tailscale if your phone and computer both have it."
        }
        for (fields in lines) when (fields[0]) {
            "NO" -> out += "${fields[1]} didn't allow this phone."
            "OFF" -> out += "Syncing is turned off on ${fields[1]}."
            "BUSY" -> out += "${fields[1]} was busy syncing with another device; this phone tries again by itself."
            "ERROR" -> out += "Couldn't sync with ${fields[1]}. ${fields.getOrElse(2) { "" }}"
            "ASKING" -> out += "${fields[1]} hasn't allowed this phone yet. " +
                    "On ${fields[1]}, choose Yes when it asks; this phone tries again by itself."
        }
        return out.joinToString("\n\n")
    }
}
