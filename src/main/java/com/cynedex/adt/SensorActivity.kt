/*
 * Shows and edits sensor put-on dates from a screen description that Native.sensorScreen returns
 * as newline-separated lines. load parses that reply into a current item, a fallback newAt item
 * and a list of older items, then fillBoxes copies whichever item the chosen mode points at into
 * the date button, time box and serial box and records a snapshot. save sends the fields to
 * Native.sensorSave and branches on the reply's first line: FIX shows a message, ASK asks for
 * confirmation and resends, and SAVED queues questions that nextWhy hands one at a time to
 * WhyActivity before finishSave reloads. The filling flag keeps the radio listeners quiet while
 * load rebuilds the groups, and close compares state against the snapshot to decide whether to
 * warn.
 */
package com.cynedex.adt

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

/** Manage sensor days. Everything is worked out by the core. */
class SensorActivity : AppActivity() {

    /**
     * Parallel to the radio buttons in which, so a button's child position indexes this list.
     */
    private var items: List<Item> = emptyList()

    private var current: Item? = null
    /**
     * Fallback values shown for a new sensor, or when there is no current sensor or no chosen
     * older one.
     */
    private lateinit var newAt: Item

    private lateinit var daysLeft: Paragraphs
    private lateinit var what: RadioGroup
    private lateinit var edit: RadioButton
    private lateinit var newSensor: RadioButton
    private lateinit var older: RadioButton
    private lateinit var whichHeading: TextView
    private lateinit var which: RadioGroup
    private lateinit var dateButton: Button
    private lateinit var time: EditText
    private lateinit var serial: EditText
    private lateinit var remove: Button

    /**
     * month is 1-based here; pickDate converts to and from the picker's 0-based month.
     */
    private var year = 0
    private var month = 0
    private var day = 0

    /**
     * True while load rebuilds the radio groups, so the change listeners don't refill the boxes
     * halfway.
     */
    private var filling = false
    /**
     * state() as it was right after the last fillBoxes; close compares against it.
     */
    private var snapshot = ""
    /**
     * at value of the item just saved, reselected by the next load and then reset to -1.
     */
    private var keep = -1L
    /**
     * Value passed in the SUGGEST extra, with -1 meaning none; finishSave clears it.
     */
    private var suggest = -1L
    private var said = ""
    /**
     * Each pair holds a start value and the question text for one WhyActivity screen.
     */
    private val whyQueue = mutableListOf<Pair<Long, String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        suggest = intent.getLongExtra(SUGGEST, -1L)

        val layout = screen(this, "Sensor days left")
        subheading(this, layout, "Days left")
        daysLeft = Paragraphs(layout)

        subheading(this, layout, "What do you want to do?")
        what = RadioGroup(this)
        edit = radio(what, "Edit current sensor")
        newSensor = radio(what, "New sensor")
        older = radio(what, "Older sensor")
        layout.addView(what)

        whichHeading = subheading(this, layout, "Which older sensor")
        which = RadioGroup(this)
        layout.addView(which)

        dateButton = button(this, layout, "") { pickDate() }
        time = box(this, layout, "Time put on:", InputType.TYPE_CLASS_TEXT, 1)
        serial = box(this, layout, "Serial number (optional):", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 1)

        button(this, layout, "Save") { save(false) }
        remove = button(this, layout, "Remove") { removeOlder() }
        button(this, layout, "Close") { close() }

        what.setOnCheckedChangeListener { _, _ -> if (!filling) fillBoxes() }
        which.setOnCheckedChangeListener { _, _ -> if (!filling) fillBoxes() }
        onBack(this) { close() }
        load(true)
    }

    private fun radio(group: RadioGroup, label: String): RadioButton {
        val button = RadioButton(this)
        // A generated id lets RadioGroup.check and checkedRadioButtonId pick out this button.
        button.id = View.generateViewId()
        button.text = label
        button.textSize = 20f
        group.addView(button)
        return button
    }

    private class Item(val kind: String, val at: Long, val y: Int, val m: Int,
                       val d: Int, val time: String, val serial: String, val label: String)

    /**
     * Builds an item from five fields: at, year, month, day and time.
     */
    private fun item(fields: List<String>, kind: String = "", serial: String = "",
                     label: String = "") =
        Item(kind, fields[0].toLong(), fields[1].toInt(), fields[2].toInt(),
            fields[3].toInt(), fields[4], serial, label)

    private fun load(firstTime: Boolean) {
        /**
         * Reply lines: 0 is the matches flag, 1 chooses editing on first load, 2 is the current
         * item or empty, 3 is newAt, then the older items up to a "TEXT" line, then the days-left
         * text.
         */
        val parts = Native.sensorScreen(suggest).split("\n")
        val matches = parts[0] == "1"
        current = if (parts[2].isEmpty()) null
            else parts[2].split("\t").let { item(it, serial = if (5 < it.size) it[5] else "") }
        newAt = item(parts[3].split("\t"))
        val divider = parts.indexOf("TEXT")
        /**
         * Each older line has eight tab-separated fields: kind, at, year, month, day, time,
         * serial, label.
         */
        items = parts.subList(4, divider).map {
            val fields = it.split("\t")
            Item(fields[0], fields[1].toLong(), fields[2].toInt(), fields[3].toInt(),
                fields[4].toInt(), fields[5], fields[6], fields[7])
        }
        daysLeft.show(parts.drop(divider + 1).joinToString("\n"))

        filling = true
        edit.visibility = if (matches) View.VISIBLE else View.GONE
        older.visibility = if (matches) View.VISIBLE else View.GONE
        /**
         * Later loads keep the Older choice if it was selected and otherwise switch to editing.
         */
        if (firstTime) what.check(if (parts[1] == "1") edit.id else newSensor.id)
        else if (what.checkedRadioButtonId != older.id) what.check(edit.id)
        which.removeAllViews()
        val ids = items.map { radio(which, it.label).id }
        /**
         * For example, with keep 500 and items of kinds X then E at 500, wanted is 1; with no
         * match, indexOfFirst gives -1, which is raised to 0.
         */
        val wanted = items.indexOfFirst { it.kind == "E" && it.at == keep }.coerceAtLeast(0)
        keep = -1L
        if (ids.isNotEmpty()) which.check(ids[wanted])
        filling = false
        fillBoxes()
        if (firstTime && suggest >= 0L) announceHere(dateButton) else daysLeft.announceHere()
    }

    /**
     * Finds the checked button's position among the children and maps it to items; gives null when
     * nothing is checked.
     */
    private fun chosenItem(): Item? =
        (0 until which.childCount).firstOrNull { which.getChildAt(it).id ==
            which.checkedRadioButtonId }?.let { items.getOrNull(it) }

    /**
     * 0 edits the current sensor, 1 is a new sensor, 2 is an older one; nothing checked counts as
     * 1.
     */
    private fun mode(): Int = when (what.checkedRadioButtonId) {
        edit.id -> 0
        older.id -> 2
        else -> 1
    }

    private fun fillBoxes() {
        val old = mode() == 2
        whichHeading.visibility = if (old) View.VISIBLE else View.GONE
        which.visibility = if (old) View.VISIBLE else View.GONE
        val shown = when (mode()) {
            0 -> current ?: newAt
            2 -> chosenItem() ?: newAt
            else -> newAt
        }
        // Only older entries of kind E can be removed.
        remove.visibility = if (old && chosenItem()?.kind == "E") View.VISIBLE else View.GONE
        year = shown.y
        month = shown.m
        day = shown.d
        showDate()
        time.setText(shown.time)
        serial.setText(if (mode() == 1) "" else shown.serial) // nothing is guessed for a new sensor
        snapshot = state()
    }

    /**
     * Trimmed date, time and serial joined with separators, used only for change detection.
     */
    private fun state() = "$year-$month-$day|${time.text.toString().trim()}|${serial.text.toString().trim()}"

    private fun showDate() {
        dateButton.text = "Date put on: ${Native.dayWords(year, month, day)}"
    }

    private fun pickDate() {
        DatePickerDialog(this, { _, y, m, d ->
            year = y
            // The picker reports a 0-based month, so 1 is added here and subtracted when the
            // dialog opens.
            month = m + 1
            day = d
            showDate()
            announceHere(dateButton)
        }, year, month - 1, day).show()
    }

    private fun save(confirmed: Boolean) {
        // An at value is sent only when an older kind-E entry is chosen; every other case sends
        // -1.
        val at = if (mode() == 2) chosenItem()?.takeIf { it.kind == "E" }?.at ?: -1L else -1L
        val parts = Native.sensorSave(mode(), at, year, month, day, time.text.toString(),
            serial.text.toString(), if (confirmed) 1 else 0).split("\n")
        when (parts[0]) {
            "FIX" -> message(this, parts[2].replace('\u001E', '\n')) {
                // parts[1] names the field at fault: "time" focuses the time box, anything else
                // points at the date button.
                val warned = if (parts[1] == "time") time else dateButton
                if (parts[1] == "time") time.requestFocus()
                announceHere(warned)
            }
            "ASK" -> {
                // Yes resends the same fields with confirmed set, so the core skips this question.
                yesNo(this, parts[1].replace('\u001E', '\n'),
                    { save(true) },
                    { announceHere(dateButton) })
            }
            "SAVED" -> {
                if (parts[1].isNotEmpty()) keep = parts[1].toLong()
                said = parts[2].replace('\u001E', '\n')
                whyQueue.clear()
                for (record in parts.drop(3))
                    // Each remaining line is "start<TAB>question".
                    whyQueue.add(record.substringBefore("\t").toLong() to
                        record.substringAfter("\t").replace('\u001E', '\n'))
                nextWhy()
            }
        }
    }

    // Asks each queued question in its own screen, one at a time, then finishes the save.
    private fun nextWhy() {
        if (whyQueue.isEmpty()) { finishSave(); return }
        val (start, asking) = whyQueue.removeAt(0)
        startActivityForResult(Intent(this, WhyActivity::class.java).putExtra(WhyActivity.START, start)
            .putExtra(WhyActivity.QUESTION, asking), WHY)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result, including a cancel, moves on to the next question.
        if (requestCode == WHY) nextWhy()
    }

    private fun finishSave() {
        // Cleared so the reload doesn't treat the first suggestion as still pending.
        suggest = -1L
        message(this, said) { load(false) }
    }

    private fun removeOlder() {
        // Nothing happens unless an older kind-E entry is chosen.
        val chosen = chosenItem()?.takeIf { it.kind == "E" } ?: return
        yesNo(this, Native.sensorRemoveQuestion(chosen.at), {
            val reply = Native.sensorRemove(chosen.at)
            // The reply's first line says whether it succeeded, and the text after it is shown
            // either way.
            if (reply.startsWith("SAVED")) {
                said = reply.substringAfter("\n")
                finishSave()
            } else message(this, reply.substringAfter("\n"))
        }, { announceHere(remove) })
    }

    private fun close() {
        // Unchanged fields close at once; otherwise the user is asked before changes are lost.
        if (state() == snapshot) { finish(); return }
        yesNo(this, "Close without saving the new sensor date and time, or the serial number?",
            { finish() }, { announceHere(dateButton) })
    }

    /**
     * SUGGEST is the extra key read in onCreate, and WHY marks the WhyActivity request.
     */
    companion object { const val SUGGEST = "suggest" ; private const val WHY = 1}
}
