package com.cynedex.adt

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout

/**
 * The reminders screen: the list, a switch under it to pause all reminders, and a button to turn
 * the chosen reminder off or on. Once there are reminders, opening this screen asks first for
 * permission to send notifications, then for permission to set alarms.
 */
class RemindersActivity : KeptListActivity() {

    override val heading = "Reminders"
    override val listName = "Reminders, by time of day"
    override val empty = "You have no reminders yet. Choose Add to make one."

    private var pause: CheckBox? = null
    private var filling = false
    private var any = false

    override fun load(): Pair<String?, List<Item>> {
        // The reply is a status line, then "1" when reminders are paused, then one reminder per
        // line. On an error, the lines after the first are the message.
        val lines = Native.reminders().split("\n")
        if (lines[0].startsWith("ERROR")) return lines.drop(1).joinToString("\n") to emptyList()
        // filling stops the switch's listener from sending this change back to Native as if the
        // user had made it.
        filling = true
        pause?.isChecked = lines.getOrNull(1) == "1"
        filling = false
        val rows = lines.drop(2).filter { it.isNotEmpty() }
        any = rows.isNotEmpty()
        // A reminder's key is its position in this list, so a key only holds until the list is
        // loaded again.
        return null to rows.mapIndexed { index, line -> Item(index.toString(), line) }
    }

    override fun afterList(column: LinearLayout) {
        pause = CheckBox(this).apply {
            text = "Pause all reminders"
            textSize = 20f
            setOnCheckedChangeListener { box, on ->
                if (filling) return@setOnCheckedChangeListener
                val out = Native.reminderPause(if (on) 1 else 0)
                if (out.startsWith("ERROR")) {
                    // The switch is put back with filling set, so the listener does not run again
                    // for this change.
                    filling = true; box.isChecked = !on; filling = false
                }
                // Alarms are rescheduled even after an error, so they follow whatever state Native
                // now holds.
                ReminderAlarms.schedule(this@RemindersActivity)
                message(this@RemindersActivity, out.substringAfter("\n")) { announceHere(box) }
            }
        }
        column.addView(pause)
    }

    override fun addIntent() = Intent(this, ReminderEditActivity::class.java)
    override fun editIntent(key: String) =
        Intent(this, ReminderEditActivity::class.java).putExtra(KEY, key)

    override fun removeQuestion(item: Item) = Native.reminderRemoveQuestion(item.key.toInt())
    override fun remove(key: String): String {
        val out = Native.reminderRemove(key.toInt())
        ReminderAlarms.schedule(this)
        return out
    }

    override fun extraButtons(column: LinearLayout) {
        button(this, column, "Turn off or on") {
            val item = chosen() ?: return@button
            val out = Native.reminderToggle(item.key.toInt())
            ReminderAlarms.schedule(this)
            message(this, out) { fill(item.key) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The questions are asked only on a fresh start, not when the screen is recreated, for
        // example on rotation.
        if (savedInstanceState == null) askPermissions()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Alarms are rescheduled on every return from the edit screen, even a cancelled one.
        ReminderAlarms.schedule(this)
        if (resultCode == RESULT_OK) askPermissions()   // the reminder was made or changed: ask now
    }

    // Request code for the notification permission.
    companion object {
        private const val NOTIFY = 7
    }

    private fun askPermissions() {
        if (!any) return  // no reminders: nothing to be on time about, so no question yet
        // Notifications: without them the app cannot show any of its reminders at all.
        if (!ReminderAlarms.mayNotify(this)) {
            message(
                this,
                "To show your reminders, the app needs your permission to send notifications." +
                    " Android asks you next: choose Allow."
            ) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFY)
            }
            return
        }
        askAlarms()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The alarm question comes next whether notifications were allowed or refused.
        // allowedOrNot then warns if either is still missing.
        if (requestCode == NOTIFY) askAlarms()
    }

    private fun askAlarms() {
        // Alarms: needed to bring the reminders on time while the app is closed.
        if (ReminderAlarms.mayAlarm(this)) { allowedOrNot(); return }
        message(
            this,
            "To bring your reminders on time, even when the app is closed, Android needs your" +
                " permission for alarms and reminders. This is only asked once. On the next" +
                " screen, turn on the switch called Allow setting alarms and reminders, then go" +
                " back to this app."
        ) {
            // The flag is set before leaving, so onResume rechecks on the way back. If the
            // settings screen cannot be opened, the answer is checked at once instead.
            waitingForAlarms = true
            try {
                startActivity(ReminderAlarms.alarmSettings(this))
            } catch (error: Exception) {
                waitingForAlarms = false
                allowedOrNot()
            }
        }
    }

    // Back from the system screen, the answer is rechecked here.
    private var waitingForAlarms = false

    override fun onResume() {
        super.onResume()
        if (waitingForAlarms) { waitingForAlarms = false; allowedOrNot() }
    }

    private fun allowedOrNot() {
        // Alarms are scheduled before the check, with whatever permissions there are now.
        ReminderAlarms.schedule(this)
        if (ReminderAlarms.mayNotify(this) && ReminderAlarms.mayAlarm(this)) return
        message(
            this,
            "Your reminder was saved, but it can't come until the app is allowed to send" +
                " notifications and set alarms. Choose Reminders, under Add, to be asked again."
        )
    }
}
