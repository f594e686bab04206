package com.cynedex.adt

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

/** The front screen: a button for each menu, the Android version, and a
 *  line about syncing. The questions owed at start are asked from here,
 *  one after another. */
class MainActivity : AppActivity() {
    /**
     * True only when Native.start returned an empty string; every Native call made on resume is
     * guarded by it.
     */
    private var started = false
    private var syncLine: TextView? = null
    // Whether this screen is in front, so a late update answer is only
    // shown while it is.
    private var inFront = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = screen(APP_NAME)
        // The shared code is told the folder to keep data in; if it fails,
        // the problem is shown instead of closing the app.
        val problem = try {
            // An empty answer means the shared code started; any other text is the problem to
            // show.
            Native.start(filesDir.absolutePath)
        } catch (error: Throwable) {
            "The shared code could not start: $error"
        }
        if (problem.isNotEmpty()) words(root, problem)
        started = problem.isEmpty()
        // One button per menu.
        for (name in listOf(MenuActivity.FILE, MenuActivity.READINGS, MenuActivity.ADD, MenuActivity.TOOLS, MenuActivity.HELP))
            button(root, name) { MenuActivity.open(this, name) }
        words(root, "Android version: ${packageManager.getPackageInfo(packageName, 0).versionName}.")
        // How syncing is getting along; hidden while there is nothing to say.
        syncLine = words(root, "")
        // If the shared code would not start there is nothing to answer
        // questions with, so none are asked.
        if (problem.isEmpty() && savedInstanceState == null) {
            // Questions are asked only on a fresh start, not when the screen is rebuilt from saved
            // state.
            if (AgreementActivity.agreed()) {
                Sync.startIfOn()
                opening()
            } else {
                // Nothing else starts until the agreement has been accepted.
                startActivityForResult(
                    Intent(this, AgreementActivity::class.java), AgreementActivity.CODE
                )
            }
        }
    }

    @Deprecated("Activity's own")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If the agreement is not accepted, nothing here starts.
        if (requestCode == AgreementActivity.CODE && resultCode == Activity.RESULT_OK) {
            Sync.startIfOn()
            opening()
        }
    }

    // What to do once this screen is shown again after being left; it only
    // runs if the screen has been left since the job was set.
    private var resumeThen: (() -> Unit)? = null
    private var leftSinceThen = false
    // Whether this screen has been left at least once.
    private var leftOnce = false
    // The update step, held until this screen comes back.
    private var updatesWaiting = false
    // Whether the sensor questions have been reached.
    private var sensorTurnCame = false
    private fun setResumeThen(value: (() -> Unit)?) {
        // A new job must wait for a fresh leave and return, so a pause that came before it was set
        // cannot run it early.
        resumeThen = value; leftSinceThen = false
    }

    private fun setSyncLine() {
        val line = if (started) Native.syncStatus() else ""
        syncLine?.text = line
        syncLine?.visibility = if (line.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        inFront = true
        if (started) ReminderAlarms.check(this)
        // Deliver anything new at once.
        if (started && Native.syncChoice() == "1") Native.syncSoon()
        setSyncLine()
        val job = resumeThen
        // Only one of these runs per return. A pending job comes first, then the held update step,
        // then the repeated sensor warning.
        if (job != null && leftSinceThen) {
            setResumeThen(null)
            job()
        } else if (updatesWaiting && leftOnce) {
            updatesWaiting = false
            updates()
        } else if (started && leftOnce && sensorTurnCame) {
            val warning = Native.sensorWarning()
            if (warning.isNotEmpty()) message(warning)
        }
    }

    override fun onPause() {
        super.onPause()
        inFront = false
        leftOnce = true
        leftSinceThen = true
    }

    /** The reminders, asked in turn: the sync notice, the sensor warning,
     *  the supplies reminder, then the sensor question, then updates. */
    private fun sensorReminders() {
        sensorTurnCame = true
        // The steps are built in reverse order, so each can call the one after it once its message
        // is dismissed.
        val question = {
            val turn = Native.sensorQuestion()
            if (turn.isNotEmpty()) {
                // The first line is the suggested date as a number, and the rest is the question.
                val date = turn.substringBefore("\n").toLong()
                yesNo(turn.substringAfter("\n"), {
                    // The update step then runs when this screen comes back from SensorActivity.
                    updatesWaiting = true
                    startActivity(
                        Intent(this, SensorActivity::class.java).putExtra(SensorActivity.SUGGEST, date)
                    )
                }, { updates() })
            } else updates()
        }
        val supplies = {
            val reminder = Native.suppliesReminder()
            if (reminder.isNotEmpty()) message(reminder) { question() } else question()
        }
        val sensorWarning = {
            val sensor = Native.sensorWarning()
            if (sensor.isNotEmpty()) message(sensor) { supplies() } else supplies()
        }
        val syncNotice = Native.syncNotice()
        if (syncNotice.isNotEmpty()) {
            // The rest of the chain runs from the message's callback, so it must not also run
            // here.
            message(syncNotice) { sensorWarning() }
            return
        }
        sensorWarning()
    }

    /** What happens when the program first opens: the alarms are set, then
     *  the crash offer, then the questions after it. */
    private fun opening() {
        WatchAlarms.schedule(this)
        // The crash offer comes first, the run of questions behind it.
        Crashes.offer(
            this,
            { setResumeThen { afterTheCrashOffer() } },
            { afterTheCrashOffer() }
        )
    }

    private fun afterTheCrashOffer() {
        // The weekly summary if it is due, else the report chosen in the
        // phone settings, if any.
        val report =
            if (Native.weeklyDue() == "1") ReportActivity.WEEKLY
            else when (Native.phoneSettings().substringBefore("\n")) {
                "1" -> ReportActivity.LATEST
                "2" -> ReportActivity.TODAY
                else -> null
            }
        if (report == null) newFile()
        else {
            // Set before opening the report, so the pause that follows counts as leaving.
            setResumeThen { newFile() }
            ReportActivity.open(this, report)
        }
    }

    /** Offers to import a file the watch check found; the first line holds
     *  the file's name and a number, tab-separated, the second the question. */
    private fun newFile() {
        val found = Native.watchCheck(0).split("\n")
        // Fewer than two lines means there is no file to offer.
        if (found.size < 2) { sensorReminders(); return }
        val parts = found[0].split("\t", limit = 2)
        // A missing or non-numeric number becomes 0; "a.csv\t12" gives the name a.csv and the
        // number 12.
        val name = parts[0]; val stamp = parts.getOrNull(1)?.toLongOrNull() ?: 0
        yesNo(found[1], {
            setResumeThen { sensorReminders() }
            ImportActivity.openFile(this, name)
        }, {
            Native.watchDeclined(stamp)
            sensorReminders()
        })
    }

    /** Starts the update step; a background check only opens the update
     *  screen if a newer version turns up while this screen is in front. */
    private fun updates() {
        val answer = Native.updateStart(
            UpdateActivity.versionNumber(this),
            UpdateActivity.versionName(this),
            UpdateActivity.changeLog(this)
        )
        if (answer.startsWith("UPDATED") || answer.startsWith("QUESTION")) {
            // The update step runs again on the next return to this screen.
            updatesWaiting = true
            UpdateActivity.open(this, answer)
        } else if (answer == "CHECK") {
            // Read here on the main thread, before the background call uses them.
            val number = UpdateActivity.versionNumber(this)
            val name = UpdateActivity.versionName(this)
            // The answer can arrive after this screen has been left, so it is only shown while
            // inFront.
            inBackground({ Native.updateCheck(number, name, 1) }) { found ->
                if (found.startsWith("NEWER") && inFront) UpdateActivity.open(this, found, true)
            }
        }
    }
}
