/*
 * Builds one settings screen from newline-separated strings that Native returns, and keeps every
 * input in a lateinit field. state() turns those inputs into a fingerprint, so Close can tell
 * whether anything changed. Save first sends the settings kept with the data to
 * Native.settingsSave. Only when that reply is SAVED does it go on to the phone settings, the text
 * size and the update choice, and then ask for All files access if it is needed. afterAsking is
 * the one way to end a save: it is reached directly or through either result callback carrying
 * WatchAlarms.ASK_CODE. Syncing acts at once through its own check box and Sync now, outside Save
 * and state().
 */
package com.cynedex.adt

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView

/**
 * Settings: those kept with the data (sensor, email, food lookup, target range and the check
 * boxes), this phone's own, updates and syncing. Opened from Tools and from Food lookup.
 */
class SettingsActivity : AppActivity() {

    private lateinit var sensor: RadioGroup
    private lateinit var email: EditText
    private lateinit var usda: CheckBox
    private lateinit var key: EditText
    /**
     * One check box for each stored line from the seventh on, in stored order. The first of them
     * is the unit box, whose listener rewrites the range boxes.
     */
    private lateinit var more: List<CheckBox>
    private lateinit var low: EditText
    private lateinit var high: EditText
    private lateinit var allDay: EditText
    private lateinit var report: RadioGroup
    private lateinit var size: RadioGroup
    private lateinit var look: CheckBox
    private lateinit var every: RadioGroup
    private lateinit var update: RadioGroup
    private lateinit var syncLine: TextView
    private lateinit var sync: CheckBox
    /**
     * Text size percents, index-aligned with the size radio group, so a chosen index maps back to
     * a percent in save().
     */
    private var sizes: List<Int> = emptyList()
    /**
     * The state() string as of the last fill or successful save. close() compares the current
     * state() against it.
     */
    private var snapshot = ""
    // The words Save answered, shown once the All files access question is over.
    private var savedWords = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = screen(this, "Settings")

        subheading(this, root, "My sensor")
        val sensors = Native.sensorChoices().split("\n")
        // The first line is the chosen index and the rest are the labels. A first line that isn't
        // a number selects index 0.
        sensor = choiceList(this, root, sensors.drop(1), sensors[0].toIntOrNull() ?: 0)

        // Lines: email, food lookup, USDA key, low, high, time in range goal, then "tick<TAB>label"
        // for each check box.
        val stored = Native.moreSettings().split("\n")
        subheading(this, root, "Food lookup")
        words(this, root, Native.foodSettings())
        usda = checkBox(root, "Look up foods at the USDA's FoodData Central", stored[1] == "1")
        key = box(this, root, "Your USDA key:", InputType.TYPE_CLASS_TEXT, 1)
        key.setText(stored[2])
        button(this, root, "Get a USDA key") { openPage(Native.usdaKeyPage()) }

        subheading(this, root, "Glucose and reports")
        // Each line is split at its first tab only, so a label may itself hold tabs. A line with
        // no tab gets an empty label.
        more = stored.drop(6).map { it.split("\t", limit = 2) }
            .map { checkBox(root, it.getOrElse(1) { "" }, it[0] == "1") }
        low = box(this, root, "Low end of my target range:", InputType.TYPE_CLASS_TEXT, 1)
        high = box(this, root, "High end of my target range:", InputType.TYPE_CLASS_TEXT, 1)
        allDay = box(this, root, "My goal for time in range, in percent of the day:", InputType.TYPE_CLASS_NUMBER, 1)
        low.setText(stored[3]); high.setText(stored[4]); allDay.setText(stored[5])
        // The first box is the unit: the range boxes are rewritten in the unit chosen.
        more.first().setOnCheckedChangeListener { _, mmol ->
            val range = Native.rangeInUnits(low.text.toString(), high.text.toString(), if (mmol) 1 else 0).split("\n")
            // rangeInUnits answers with low and high on two lines. If the second line is missing,
            // high is cleared rather than the split failing.
            low.setText(range[0]); high.setText(range.getOrElse(1) { "" })
        }
        email = box(this, root, "Email address sent with problem reports (optional):",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 1)
        email.setText(stored[0])

        // Lines 0 to 3 are the values; the choices for each follow, split by tabs.
        val phone = Native.phoneSettings().split("\n")
        subheading(this, root, "This phone")
        words(this, root, "Report to show when the app opens:")
        // phone[4] holds the report names, separated by tabs. phone[0] holds the index of the
        // report chosen.
        report = choiceList(this, root, phone[4].split("\t"), phone[0].toIntOrNull() ?: 0)
        words(this, root, "Text size:")
        sizes = phone[5].split("\t").map { it.toInt() }
        // Each label is the percent with " percent" added, so 100 becomes "100 percent". If the
        // stored size isn't one of those offered, indexOf passes -1 to choiceList.
        size = choiceList(this, root, sizes.map { "$it percent" }, sizes.indexOf(phone[1].toIntOrNull() ?: 100))
        look = checkBox(root, "Look for new readings files in my Download folder by itself", phone[2] == "1")
        // Index 0 of WatchAlarms' list is off, so the choices start at 1.
        every = choiceList(this, root, phone[6].split("\t"), (phone[3].toIntOrNull() ?: 2) - 1)

        subheading(this, root, "Updates")
        // The choices run opposite to the stored flag. A stored "0" selects the second choice,
        // "Don't check", and save() writes 0 when index 1 is chosen.
        update = choiceList(this, root, listOf("Ask me first", "Don't check when the app opens"),
            if (Native.updateChoice() == "0") 1 else 0)

        subheading(this, root, "Sync with my computer")
        // Starts empty. showSync fills this line and hides it whenever Native has no status to
        // show.
        syncLine = words(this, root, "")
        sync = checkBox(root, "Sync with my computer", false)
        showSync()
        // The callback re-reads the status, so the line and the box show the result of the sync.
        button(this, root, "Sync now") { Sync.now(this) { showSync() } }

        button(this, root, "Save") { save() }
        button(this, root, "Restore from a backup") { startActivity(Intent(this, RestoreActivity::class.java)) }
        button(this, root, "Problem log") { ReportActivity.open(this, ReportActivity.PROBLEM_LOG) }
        button(this, root, "Agreement") { AgreementActivity.read(this) }
        button(this, root, "Close") { close() }
        onBack(this) { close() }

        // Taken after filling, so Close asks only when the user changed something.
        snapshot = state()
        // announceHere gets the checked sensor button, or the whole group when chosenView returns
        // null.
        announceHere(sensor.chosenView() ?: sensor)
    }

    /**
     * Each box is appended to the column when it is made, so the order on screen follows the order
     * of the calls.
     */
    private fun checkBox(column: LinearLayout, label: String, ticked: Boolean) = CheckBox(this).apply {
        text = label
        textSize = 20f
        isChecked = ticked
        column.addView(this)
    }

    /**
     * Reads the status and the choice afresh from Native every time. It runs on open, after Sync
     * now, and after each toggle.
     */
    private fun showSync() {
        val line = Native.syncStatus()
        syncLine.text = line
        syncLine.visibility = if (line.isEmpty()) View.GONE else View.VISIBLE
        // Set without its listener, so showing the choice doesn't act on it.
        sync.setOnCheckedChangeListener(null)
        sync.isChecked = Native.syncChoice() == "1"
        // Ticking runs Sync.setUp, and unticking stores 0 through syncSet. Both paths end in
        // showSync, which sets the box back to whatever Native now stores.
        sync.setOnCheckedChangeListener { _, on ->
            if (on) Sync.setUp(this) { showSync() } else { Native.syncSet(0, Sync.model()); showSync() }
        }
    }

    /**
     * Any failure to start a viewer, such as no app that handles the link, becomes a message that
     * shows the page address instead.
     */
    private fun openPage(page: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(page)))
        } catch (e: Exception) {
            message(this, "Your web browser could not be opened. The page is at $page")
        }
    }

    /**
     * Joins every field that Save stores, trimmed, with "|". Edits that only add surrounding
     * spaces therefore count as no change. The more list appears as its list text, for example
     * [true, false, true]. The sync box is left out, since it acts at once.
     */
    private fun state() = listOf(
        indexOfChosen(sensor), email.text.trim(), usda.isChecked, key.text.trim(), more.map { it.isChecked },
        low.text.trim(), high.text.trim(), allDay.text.trim(), indexOfChosen(report), indexOfChosen(size),
        look.isChecked, indexOfChosen(every), indexOfChosen(update),
    ).joinToString("|")

    /**
     * Order matters. The phone settings are saved only after the data settings are accepted, and
     * snapshot moves only after both succeed, so after a failure Close still asks before closing.
     */
    private fun save() {
        // Split into at most three parts, so a message in the third part may itself hold newlines.
        val reply = Native.settingsSave(
            indexOfChosen(sensor), email.text.toString(), if (usda.isChecked) 1 else 0, key.text.toString(),
            more.map { if (it.isChecked) 1 else 0 }.toIntArray(),
            low.text.toString(), high.text.toString(), allDay.text.toString(),
        ).split("\n", limit = 3)
        if (reply[0] == "FIX") {
            // reply[1] names the field to correct, and any unrecognised name falls to the time in
            // range box. Once the message is dismissed, goTo moves to that box.
            val box = when (reply[1]) { "email" -> email; "key" -> key; "low" -> low; "high" -> high; else -> allDay }
            message(this, reply[2]) { goTo(box) }
            return
        }
        // Any reply other than SAVED or FIX is shown without its first line.
        if (reply[0] != "SAVED") { message(this, reply.drop(1).joinToString("\n")); return }
        // The size is sent as a percent, not an index, and an index outside sizes falls back to
        // 100. The interval gets 1 added back: a stored 3 was shown as index 2, and is saved as 3
        // again.
        val phone = Native.phoneSettingsSave(
            intArrayOf(
                indexOfChosen(report), sizes.getOrElse(indexOfChosen(size)) { 100 },
                if (look.isChecked) 1 else 0, indexOfChosen(every) + 1,
            ),
            WatchAlarms.downloadFolder(),
        )
        if (phone.startsWith("ERROR")) { message(this, phone.substringAfter("\n")); return }
        TextSize.remember(this)
        // Inverted as in onCreate: choice 1, "Don't check", is stored as 0.
        Native.updateChosen(if (indexOfChosen(update) == 1) 0 else 1)
        snapshot = state()
        // Kept in a field because afterAsking may run later, from a result callback, after save()
        // has returned.
        savedWords = reply[1]
        // Asks only when watching is ticked and access isn't held yet. Otherwise it goes straight
        // on.
        if (look.isChecked && !WatchAlarms.allowed(this)) WatchAlarms.ask(this) { afterAsking() }
        else afterAsking()
    }

    /** Once the All files access question is over: the alarm is set and the saved words shown. */
    private fun afterAsking() {
        WatchAlarms.schedule(this)
        // Access is checked again, since the user may have declined. If it is still missing,
        // STILL_OFF is added after a blank line.
        val still = if (look.isChecked && !WatchAlarms.allowed(this)) "\n\n${WatchAlarms.STILL_OFF}" else ""
        message(this, savedWords + still) { finish() }
    }

    @Deprecated("Activity's own")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both result callbacks lead to afterAsking for ASK_CODE, so the save ends the same way
        // whichever route brings the answer back.
        if (requestCode == WatchAlarms.ASK_CODE) afterAsking()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == WatchAlarms.ASK_CODE) afterAsking()
    }

    /**
     * Finishes at once when nothing changed since the fill or the last save. Otherwise it asks
     * first, and answering no keeps the screen open.
     */
    private fun close() {
        if (state() == snapshot) finish()
        else yesNo(this, "Close without saving your settings?", yes = { finish() }, no = {})
    }
}
