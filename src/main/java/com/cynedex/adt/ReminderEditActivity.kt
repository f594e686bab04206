/*
 * Lets the user add or edit one reminder: onCreate builds every question, fills them from the
 * newline-separated fields that Native.reminderFields returns for index, and records a snapshot of
 * the filled state. The "How often", month-kind and sound groups decide which other questions
 * showChoices leaves visible. Sounds come either from the system ringtone picker or from a user's
 * file that copyToNotifications writes into the shared notification sounds through MediaStore; the
 * resulting address is kept in phoneAddress or ownAddress. Save sends all values to
 * Native.reminderSave and acts on its reply, while Cancel and Back compare state() with the
 * snapshot before closing.
 */
package com.cynedex.adt

import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import java.io.File
import java.io.FileOutputStream

// Screen for adding or editing one reminder; the fields are read from and saved through [Native].
class ReminderEditActivity : AppActivity() {

    private lateinit var words: EditText
    private lateinit var time: EditText
    private lateinit var how: RadioGroup
    private val dayBoxes = mutableListOf<CheckBox>()
    /**
     * Year, month and day, with the month counted from 1; pickDate converts it to and from the
     * picker's month, which is counted from 0.
     */
    private val date = IntArray(3)
    private lateinit var dateButton: Button
    private lateinit var sound: RadioGroup
    private lateinit var phoneSound: Button
    private lateinit var ownSound: Button
    /**
     * Empty means no sound of that kind is chosen; noSoundYet blocks playing and saving in that
     * case.
     */
    private var phoneAddress = ""
    private var ownAddress = ""
    private lateinit var vibrate: CheckBox
    private lateinit var alarm: CheckBox

    // Monthly reminders: a date in the month, or a weekday in a chosen week.
    private lateinit var monthKind: RadioGroup
    private lateinit var monthDay: EditText
    private lateinit var week: RadioGroup
    private lateinit var weekday: RadioGroup
    private lateinit var monthPanel: LinearLayout
    private lateinit var weekPanel: LinearLayout

    /**
     * The last ringtone that play() started; it is stopped before a new play, on save, on cancel
     * and on destroy.
     */
    private var playing: Ringtone? = null
    /**
     * Stays -1 when the screen was opened without the extra; the same value goes to Native both
     * for loading and for saving.
     */
    private var index = -1
    /**
     * Taken from state() only after every field is loaded, so opening and closing the screen
     * untouched never asks for confirmation.
     */
    private var snapshot = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra arrives as a string and is turned into a number here.
        index = intent.getStringExtra(KeptListActivity.KEY)?.toInt() ?: -1

        // A non-negative index selects the edit title; -1 selects the add title.
        val layout = screen(this, if (index >= 0) "Edit reminder" else "Add a reminder")

        words = box(this, layout, "Reminder words:", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 1)
        time = box(this, layout, "Time:", InputType.TYPE_CLASS_TEXT, 1)

        subheading(this, layout, "How often")
        how = choiceList(
            this, layout,
            listOf(
                "Every day", "Only on these days", "Every two weeks, on these days",
                "Every month", "One time, on a date"
            ),
            0
        )

        // The weekday boxes, for the choices that repeat on certain days.
        for (weekname in listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")) {
            val day = CheckBox(this).apply {
                text = weekname
                textSize = 20f
            }
            layout.addView(day)
            dayBoxes.add(day)
        }

        // Monthly choices; the chosen index of each group is what gets saved.
        monthPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { layout.addView(it) }
        monthKind = choiceList(this, monthPanel, listOf("On a date in the month", "On a weekday in the month"), 0)
        monthDay = box(this, monthPanel, "Day of the month, 1 to 31:", InputType.TYPE_CLASS_NUMBER, 1)
        weekPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { monthPanel.addView(it) }
        subheading(this, weekPanel, "Which week of the month")
        week = choiceList(this, weekPanel, listOf("First", "Second", "Third", "Fourth", "Last"), 0)
        subheading(this, weekPanel, "Day of the week")
        weekday = choiceList(
            this, weekPanel,
            listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"),
            0
        )

        dateButton = button(this, layout, "") { pickDate() }

        subheading(this, layout, "Sound")
        sound = choiceList(
            this, layout,
            listOf("No sound", "The phone's notification sound", "One of the phone's sounds", "My own sound file"),
            1
        )
        phoneSound = button(this, layout, "Choose a sound") { pickPhoneSound() }
        ownSound = button(this, layout, "Choose a sound file") { pickOwnSound() }

        button(this, layout, "Play the sound") { play() }

        vibrate = CheckBox(this).apply {
            text = "Vibrate"
            textSize = 20f
            layout.addView(this)
        }
        alarm = CheckBox(this).apply {
            text = "Ring even when Do Not Disturb is on"
            textSize = 20f
            layout.addView(this)
        }

        button(this, layout, "Save") { save() }
        button(this, layout, "Cancel") { cancel() }

        // Fill what is already known.
        val fields = Native.reminderFields(index).split("\n")
        words.setText(fields[0])
        time.setText(fields[1])
        // The stored number is a child position within the group, so it has to match the order of
        // the choices listed above.
        how.check(how.getChildAt(fields[2].toInt()).id)
        var dayAt = 0
        // One character per weekday box, starting with Monday; for example "1000001" checks Monday
        // and Sunday. Extra characters are skipped by getOrNull, and boxes without a character
        // keep their unchecked default.
        for (char in fields[3]) dayBoxes.getOrNull(dayAt++)?.let { it.isChecked = char == '1' }
        for (i in 0..2) date[i] = fields[4 + i].toInt()
        val soundIndex = fields[7].toInt()
        sound.check(sound.getChildAt(soundIndex).id)
        // The single stored address belongs to whichever kind is chosen; for positions 0 and 1
        // both addresses stay empty.
        if (soundIndex == 2) phoneAddress = fields[8]
        if (soundIndex == 3) ownAddress = fields[8]
        vibrate.isChecked = fields[9] == "1"
        alarm.isChecked = fields[10] == "1"
        monthKind.check(monthKind.getChildAt(fields[11].toInt()).id)
        monthDay.setText(fields[12])
        week.check(week.getChildAt(fields[13].toInt()).id)
        weekday.check(weekday.getChildAt(fields[14].toInt()).id)
        showDate()
        showSoundNames()

        // The group chosen hides the questions that do not apply to it.
        how.setOnCheckedChangeListener { _, _ -> showChoices() }
        monthKind.setOnCheckedChangeListener { _, _ -> showChoices() }
        sound.setOnCheckedChangeListener { _, _ -> showChoices() }
        showChoices()

        snapshot = state()
        onBack(this) { cancel() }
        goTo(words)
    }

    /** Shows only the questions that apply to the chosen options. */
    private fun showChoices() {
        // Positions 1 and 2 repeat on chosen days, 3 is monthly, and 2 and 4 use a start or
        // one-time date.
        val repeat = indexOfChosen(how)
        for (day in dayBoxes) day.visibility = if (repeat == 1 || repeat == 2) View.VISIBLE else View.GONE
        monthPanel.visibility = if (repeat == 3) View.VISIBLE else View.GONE
        val byWeekday = indexOfChosen(monthKind) == 1
        monthDay.visibility = if (byWeekday) View.GONE else View.VISIBLE
        // The view added to monthPanel just before monthDay is shown or hidden together with it.
        monthPanel.getChildAt(monthPanel.indexOfChild(monthDay) - 1).visibility = monthDay.visibility
        weekPanel.visibility = if (byWeekday) View.VISIBLE else View.GONE
        // The date is asked only for every-two-weeks and one-time reminders.
        dateButton.visibility = if (repeat == 2 || repeat == 4) View.VISIBLE else View.GONE
        // The button's wording depends on the how-often choice, so it is refreshed on every
        // change.
        showDate()
        val soundIndex = indexOfChosen(sound)
        phoneSound.visibility = if (soundIndex == 2) View.VISIBLE else View.GONE
        ownSound.visibility = if (soundIndex == 3) View.VISIBLE else View.GONE
    }

    private fun showDate() {
        // For example, with how-often position 2 and date 2024, 3, 5, the text is "Date of the
        // first one: " followed by Native's words for that day.
        val prefix = if (indexOfChosen(how) == 2) "Date of the first one: " else "Date: "
        dateButton.text = prefix + Native.dayWords(date[0], date[1], date[2])
    }

    private fun showSoundNames() {
        if (phoneAddress.isEmpty()) phoneSound.text = "Choose a sound"
        else phoneSound.text = "Choose a sound (${ReminderAlarms.soundName(this, Uri.parse(phoneAddress))} chosen)"
        if (ownAddress.isEmpty()) ownSound.text = "Choose a sound file"
        else ownSound.text = "Choose a sound file (${ReminderAlarms.soundName(this, Uri.parse(ownAddress))} chosen)"
    }

    // Everything that would be saved. Comparing against it is how Cancel knows whether anything
    // was changed.
    private fun state(): String = listOf(
        words.text.trim(), time.text.trim(), indexOfChosen(how), days(),
        date.joinToString("-"), indexOfChosen(sound), phoneAddress, ownAddress,
        vibrate.isChecked, alarm.isChecked,
        indexOfChosen(monthKind), monthDay.text.trim(), indexOfChosen(week), indexOfChosen(weekday),
    ).joinToString("|")

    /**
     * Same one-character-per-day format as the loaded flags and as the value passed to
     * reminderSave.
     */
    private fun days(): String = dayBoxes.joinToString("") { if (it.isChecked) "1" else "0" }

    private fun pickDate() {
        // The picker counts months from 0, so a stored 3 opens it on month 2, and a picked m of 2
        // is stored back as 3.
        DatePickerDialog(this, { _, y, m, d ->
            date[0] = y; date[1] = m + 1; date[2] = d
            showDate()
            announceHere(dateButton)
        }, date[0], date[1] - 1, date[2]).show()
    }

    private fun pickPhoneSound() {
        // The list holds notification and alarm sounds only, without default or silent entries; a
        // sound chosen earlier is preselected.
        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
            .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Choose a sound")
        if (phoneAddress.isNotEmpty()) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(phoneAddress))
        }
        startActivityForResult(intent, PHONE_SOUND)
    }

    private fun pickOwnSound() {
        // The file is copied into the phone's sounds, which may need write permission first.
        if (needsWritePermission(this)) {
            // The answer arrives in onRequestPermissionsResult, which starts this method again
            // only when the permission is no longer needed; a refusal ends here.
            requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE)
            return
        }
        startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("audio/*"),
            OWN_SOUND
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == WRITE && !needsWritePermission(this)) pickOwnSound()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a result without data leaves both addresses as they were.
        if (resultCode != RESULT_OK || data == null) return
        when (requestCode) {
            PHONE_SOUND -> {
                // A result without a picked address changes nothing.
                val picked = data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) ?: return
                phoneAddress = picked.toString()
                showSoundNames()
                announceHere(phoneSound)
            }
            OWN_SOUND -> {
                // The document is read and copied at once; afterwards only the copy's address is
                // kept.
                val file = data.data ?: return
                // The chosen file is used through its copy in the phone's notification sounds.
                val copied = copyToNotifications(file)
                if (copied == null) {
                    message(this, "That sound file couldn't be copied into the phone's sounds, so it can't be used.") {
                        announceHere(ownSound)
                    }
                    return
                }
                ownAddress = copied.toString()
                showSoundNames()
                announceHere(ownSound)
            }
        }
    }

    /**
     * Copies the chosen sound file into the phone's notification sounds and returns the copy's
     * address, or null when that fails.
     */
    private fun copyToNotifications(source: Uri): Uri? {
        return try {
            // Used when the query gives no row or a null name.
            var name = "reminder sound"
            contentResolver.query(source, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) name = cursor.getString(0) ?: name
                }
            val mime = contentResolver.getType(source) ?: "audio/mpeg"
            val details = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                // The title drops the last extension, so "beep.mp3" becomes "beep"; a name without
                // a dot stays whole.
                put(MediaStore.MediaColumns.TITLE, name.substringBeforeLast('.'))
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.Audio.Media.IS_NOTIFICATION, 1)
            }
            // From version 29 the row is inserted first with a relative folder, and the returned
            // address is then written to; a failed insert gives null.
            if (Build.VERSION.SDK_INT >= 29) {
                details.put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_NOTIFICATIONS + "/Accessible Diabetes Tracker"
                )
                contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, details)
                    ?.also { destination ->
                        try {
                            contentResolver.openOutputStream(destination)?.use { output ->
                                contentResolver.openInputStream(source)?.use { input -> input.copyTo(output) }
                            }
                        } catch (error: Exception) {
                            // A copy that fails leaves no empty or partial sound behind.
                            contentResolver.delete(destination, null, null)
                            // Rethrown so the outer catch returns null after the row is deleted.
                            throw error
                        }
                    }
            } else {
                // Only ever run below version 29, where writing the public folder itself is
                // allowed.
                @Suppress("DEPRECATION")
                val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "Accessible Diabetes Tracker")
                folder.mkdirs()
                // Slashes in the display name are replaced so the file lands directly in the
                // folder.
                val path = File(folder, name.replace('/', '_'))
                contentResolver.openInputStream(source)?.use { input ->
                    FileOutputStream(path).use { output -> input.copyTo(output) }
                }
                @Suppress("DEPRECATION")
                details.put(MediaStore.MediaColumns.DATA, path.absolutePath)
                contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, details)
            }
        } catch (error: Exception) {
            // Any failure in either branch gives null, which onActivityResult reports to the user.
            null
        }
    }

    /**
     * Null means no sound. Position 1 uses the system default notification sound, and 2 and 3 use
     * the stored addresses, which noSoundYet checks before play and save call this.
     */
    private fun chosenAddress(): String? = when (indexOfChosen(sound)) {
        0 -> null
        2 -> phoneAddress
        3 -> ownAddress
        else -> Settings.System.DEFAULT_NOTIFICATION_URI.toString()
    }

    /**
     * Returns true after showing a message when kind 2 or 3 is chosen but its address is still
     * empty.
     */
    private fun noSoundYet(): Boolean {
        val soundIndex = indexOfChosen(sound)
        if (soundIndex == 2 && phoneAddress.isEmpty()) {
            message(this, "Choose one of the phone's sounds first, with Choose a sound.") { announceHere(phoneSound) }
            return true
        }
        if (soundIndex == 3 && ownAddress.isEmpty()) {
            message(this, "Choose your sound file first, with Choose a sound file.") { announceHere(ownSound) }
            return true
        }
        return false
    }

    private fun play() {
        // Stopping first keeps two previews from playing over each other.
        playing?.stop()
        if (noSoundYet()) return
        val address = chosenAddress() ?: run {
            message(this, "No sound is chosen, so there is nothing to play.")
            return
        }
        // The usage follows the Do Not Disturb box, so the preview plays on the same stream the
        // reminder would use.
        val ringtone = RingtoneManager.getRingtone(this, Uri.parse(address))
        if (ringtone != null) {
            ringtone.audioAttributes = AudioAttributes.Builder()
                .setUsage(if (alarm.isChecked) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        }
        ringtone?.play()
        playing = ringtone
        if (ringtone == null) message(this, "That sound couldn't be played.")
    }

    /**
     * Only the address that matches the chosen kind is sent; for no sound or the default sound an
     * empty string goes instead.
     */
    private fun save() {
        playing?.stop()
        if (noSoundYet()) return
        val kind = indexOfChosen(sound)
        val reply = Native.reminderSave(
            index,
            words.text.toString(), time.text.toString(),
            indexOfChosen(how), days(),
            date[0], date[1], date[2],
            kind, if (kind == 2) phoneAddress else if (kind == 3) ownAddress else "",
            if (vibrate.isChecked) 1 else 0, if (alarm.isChecked) 1 else 0,
            indexOfChosen(monthKind), monthDay.text.toString(),
            indexOfChosen(week), indexOfChosen(weekday),
        ).split("\n", limit = 3)
        // The reply is split into at most three parts, so a message in the third part may contain
        // newlines. For example, "FIX", then "time", then a message shows the message and then
        // moves focus to the time box; "SAVED" passes both remaining parts to savedAndClose, and
        // any other first line shows the second part.
        when (reply[0]) {
            "FIX" -> message(this, reply.getOrElse(2) { "" }) {
                when (reply[1]) {
                    "days" -> announceHere(dayBoxes[0])
                    "monthday" -> goTo(monthDay)
                    "date" -> announceHere(dateButton)
                    "time" -> goTo(time)
                    else -> goTo(words)
                }
            }
            "SAVED" -> savedAndClose(this, reply[1], reply.getOrElse(2) { "" })
            else -> message(this, reply.getOrElse(1) { "" }) { goTo(words) }
        }
    }

    /**
     * A confirmation is asked only when state() differs from the snapshot taken after loading;
     * declining returns focus to the words box.
     */
    private fun cancel() {
        playing?.stop()
        if (state() == snapshot) finish()
        else yesNo(this, "Close without saving this reminder?", { finish() }) { goTo(words) }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = cancel()

    override fun onDestroy() {
        // Stops any preview so it does not keep playing after the screen is gone.
        playing?.stop()
        super.onDestroy()
    }

    companion object {
        /**
         * Request codes that tell the two picker results apart; WRITE marks the storage permission
         * request.
         */
        private const val PHONE_SOUND = 1
        private const val OWN_SOUND = 2
        private const val WRITE = 3
    }
}
