/*
 * Builds an add-or-edit form for one medicine and fills it from the newline-separated fields
 * Native returns for the old line. The chosen frequency decides whether the times box or the day
 * checkboxes are shown. Save sends the entries to Native, and the first line of its reply picks
 * the outcome: focus a field to fix, report, close, or return the saved line as the result,
 * sometimes after a fill-in question. Cancel and back compare a pipe-joined snapshot taken after
 * loading with the current form to decide whether to ask before closing. The lookup screen's
 * chosen name comes back through onActivityResult.
 */
package com.cynedex.adt

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

/** Add (when no old line is given) or edit a medicine. */
class MedicineEditActivity : AppActivity() {
    private lateinit var name: EditText
    private lateinit var dose: EditText
    private lateinit var how: RadioGroup
    private lateinit var times: EditText
    private lateinit var timesLabel: TextView
    /**
     * Generated ids of the four radio buttons in order, so a list index is the frequency code
     * shared with Native: 0 every day, 1 certain days, 2 once a week, 3 as needed.
     */
    private val howIds = mutableListOf<Int>()
    /**
     * Monday first through Sunday, so index i matches character i of the day string.
     */
    private val days = mutableListOf<CheckBox>()
    private var old = ""
    private var start = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        old = intent.getStringExtra(OLD) ?: ""
        val root = screen(if (old.isEmpty()) "Add a medicine" else "Edit medicine")

        name = box(root, "Medicine name:", InputType.TYPE_CLASS_TEXT, 1)
        button(root, "Look up the name") {
            startActivityForResult(Intent(this, MedLookupActivity::class.java)
                .putExtra(MedLookupActivity.NAME, name.text.toString().trim()), LOOKUP)
        }
        dose = box(root, "Usual dose (optional):", InputType.TYPE_CLASS_TEXT, 1)
        subheading(root, "How often")
        how = RadioGroup(this)
        for (label in listOf("Every day", "Only on certain days", "Once a week", "As needed")) {
            val option = RadioButton(this).apply { id = View.generateViewId(); text = label; textSize = 20f }
            how.addView(option); howIds.add(option.id)
        }
        root.addView(how)
        times = box(root, "Times a day:", InputType.TYPE_CLASS_NUMBER, 1)
        // Relies on box having added the field's label as the child just before it, so the label
        // can be hidden together with the field.
        timesLabel = root.getChildAt(root.indexOfChild(times) - 1) as TextView
        for (day in listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")) {
            days.add(CheckBox(this).apply { text = day; textSize = 20f }.also { root.addView(it) })
        }
        button(root, "Save") { save() }
        button(root, "Cancel") { cancel() }

        // Expected order is name, dose, frequency index, times, day string; a frequency that is
        // not an integer from 0 to 3 makes toInt or howIds throw.
        val fields = Native.medicineFields(old).split("\n")
        name.setText(fields[0])
        dose.setText(fields[1])
        how.check(howIds[fields[2].toInt()])
        times.setText(fields[3])
        // Example: "1010000" checks Monday and Wednesday and clears the rest.
        fields[4].forEachIndexed { i, on -> days[i].isChecked = (on == '1') }
        showChoices()
        // The listener is attached after the initial check, so showChoices is called once directly
        // for the loaded values.
        how.setOnCheckedChangeListener { _, _ -> showChoices() }

        // Taken after loading, so an untouched form closes without a question.
        start = state()
        onBack { cancel() }
        name.setSelection(name.text.length)
        name.requestFocus()
        announceHere(name)
    }

    /**
     * With nothing checked, the id is -1, indexOf gives -1 and the result is coerced to 0, every
     * day.
     */
    private fun howChosen() = howIds.indexOf(how.checkedRadioButtonId).coerceAtLeast(0)

    private fun showChoices() {
        val i = howChosen()
        val daily = (i == 0)
        // Once a week and as needed hide both the times box and the day checkboxes.
        timesLabel.visibility = if (daily) View.VISIBLE else View.GONE
        times.visibility = if (daily) View.VISIBLE else View.GONE
        for (day in days) day.visibility = if (i == 1) View.VISIBLE else View.GONE
    }

    /**
     * Example: Monday and Friday checked gives "1000100".
     */
    private fun daysChosen() = days.joinToString("") { if (it.isChecked) "1" else "0" }

    /**
     * Used only by cancel to detect changes; values are trimmed so added spaces alone do not count
     * as an edit.
     */
    private fun state() = arrayOf(name.text.toString().trim(), dose.text.toString().trim(),
        howChosen().toString(), times.text.toString().trim(), daysChosen()).joinToString("|")

    private fun save() {
        val findings = Native.medicineSave(old, name.text.toString(), dose.text.toString(),
            howChosen(), times.text.toString(), daysChosen()).split("\n")
        when (findings[0]) {
            "FIX" -> {
                // The second reply line names the field to focus, and an unknown name falls back
                // to the name box; the remaining lines form the message.
                val focus: View = when (findings[1]) {
                    "days" -> days[0]; "times" -> times; "dose" -> dose; else -> name
                }
                message(findings.drop(2).joinToString("\n")) { focus.requestFocus(); announceHere(focus) }
            }
            "SAME" -> message(findings[1]) { name.requestFocus() }
            "GONE" -> message(findings[1]) { finish() }
            "SAVED" -> {
                // Line two is the saved line, line three the message, and any further lines are a
                // question; with none, the result returns at once.
                val line = findings[1]; val extra = findings.drop(3).joinToString("\n")
                message(findings[2]) { if (extra.isBlank()) done(line) else askFillIn(line, extra) }
            }
        }
    }

    private fun askFillIn(line: String, extra: String) {
        // Not cancelable, so the dialog ends only through Yes or No, and both end in done.
        showQuestionFirst(AlertDialog.Builder(this)
            .setTitle(APP_NAME).setMessage(extra)
            .setPositiveButton("Yes") { _, _ -> message(Native.medicineFillIn(line)) { done(line) } }
            .setNegativeButton("No") { _, _ -> done(line) }.setCancelable(false))
    }

    private fun done(line: String) { setResult(RESULT_OK, Intent().putExtra(SAVED_LINE, line)); finish() }

    private fun cancel() {
        // An unchanged form closes without asking.
        if (state() == start) return finish()
        showQuestionFirst(AlertDialog.Builder(this).setTitle(APP_NAME)
            .setMessage("Close without saving this medicine? What you typed will be lost.")
            .setPositiveButton("Yes") { _, _ -> finish() }
            .setNegativeButton("No") { _, _ -> name.requestFocus() })
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = cancel()

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val chosen = data?.getStringExtra(MedLookupActivity.NAME)
        if (requestCode == LOOKUP && resultCode == RESULT_OK && chosen != null) {
            name.setText(chosen); name.setSelection(chosen.length)
        }
        // Focus returns to the name box after every result, including a cancelled lookup.
        name.requestFocus(); announceHere(name)
    }

    companion object {
        private const val LOOKUP = 1
        const val OLD = "old"
        const val SAVED_LINE = "savedLine"
    }
}
