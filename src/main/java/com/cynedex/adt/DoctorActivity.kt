/*
 * Builds a doctor report screen where the user picks a date range, report sections, a meal filter,
 * personal details and a note, and passes those choices to Native to get a spoken summary or to
 * generate report files. The from and to arrays are prefilled from Native.reportStart and shown by
 * updateDates, and updateMeals keeps the meal controls in step with the last include box. make
 * asks Native.reportMake for two file names, which share sends out directly. saveToDownloads
 * stores them in made, may first ask for write permission, and then saveMade copies them either at
 * once or from onRequestPermissionsResult.
 */
package com.cynedex.adt

import android.app.DatePickerDialog
import android.content.ClipData
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import java.io.File

class DoctorActivity : AppActivity() {
    /**
     * Paragraphs shown under Results; saveMade later reads its text back to build the saved
     * message.
     */
    private lateinit var results: Paragraphs
    private lateinit var range: RadioGroup
    /**
     * Ids of the four range buttons in display order, so index 3 is "My own dates" and the index
     * is what rangeChosen passes to Native.
     */
    private val rangeIds = ArrayList<Int>()
    private lateinit var fromButton: Button
    private lateinit var toButton: Button
    /**
     * Year, month and day, with the month counted from 1; pickDate converts to and from the
     * picker's months, which count from 0.
     */
    private val from = IntArray(3)
    private val to = IntArray(3)
    /**
     * Box order matters: each box's position is its slot in ticks, and the last box switches the
     * meals section.
     */
    private val includes = ArrayList<CheckBox>()
    private lateinit var mealsAll: RadioButton
    private lateinit var mealsWord: RadioButton
    private lateinit var word: EditText
    private lateinit var name: EditText
    private lateinit var birth: EditText
    private lateinit var remember: CheckBox
    private lateinit var note: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = screen(this, "Doctor report")
        // Name, date of birth, remember flag, then the from and to dates (year, month, day each)
        val saved = Native.reportStart().split("\n")

        subheading(this, root, "Date range")
        range = RadioGroup(this)
        listOf("Last 7 days", "Last 14 days", "Last 30 days", "My own dates").forEach {
            val button = RadioButton(this)
            button.id = View.generateViewId()
            button.text = it
            button.textSize = 20f
            rangeIds.add(button.id)
            range.addView(button)
        }
        root.addView(range)
        range.check(rangeIds[0])
        for (i in 0..2) {
            from[i] = saved[i + 3].toInt(); to[i] = saved[i + 6].toInt()
        }
        // Labels start empty and are filled by updateDates, which needs both buttons to exist
        // before it runs.
        fromButton = button(this, root, "") { pickDate(from) }
        toButton = button(this, root, "") { pickDate(to) }
        // The listener is set after the first choice is checked, so the explicit updateDates call
        // sets the initial state.
        range.setOnCheckedChangeListener { _, _ -> updateDates() }
        updateDates()

        subheading(this, root, "Include in the report")
        listOf(
            "Average glucose" to true,
            "GMI, the estimated A1C (needs 14 days)" to true,
            "Lab A1C results" to false,
            "Weight" to false,
            "Blood pressure and pulse" to false,
            "My questions" to true,
            "Medicines" to true,
            "Time in range (five ranges, automatic readings)" to true,
            "Glucose variability" to true,
            "Lows (count and how long)" to true,
            "Highest and lowest readings" to true,
            "How much data there is" to true,
            "How each reading was taken (automatic, scan or finger stick)" to false,
            "Meals and medication section" to false,
        ).forEach {
            val box = CheckBox(this)
            box.text = it.first
            box.textSize = 20f
            box.isChecked = it.second
            includes.add(box)
            root.addView(box)
        }
        // Meals section: all entries, or only those containing a word
        val mealsChoice = RadioGroup(this)
        mealsAll = RadioButton(this).apply {
            id = View.generateViewId()
            text = "All entries"
            textSize = 20f
        }
        mealsWord = RadioButton(this).apply {
            id = View.generateViewId()
            text = "Only entries containing this word"
            textSize = 20f
        }
        mealsChoice.addView(mealsAll)
        mealsChoice.addView(mealsWord)
        mealsChoice.check(mealsAll.id)
        mealsChoice.setPadding(48, 0, 0, 0)
        root.addView(mealsChoice)
        // The word box must exist before updateMeals first runs, since that call sets whether it
        // is enabled.
        word = box(this, root, "Word to look for:", InputType.TYPE_CLASS_TEXT, 1)
        // The meal choices follow the last include box and the chosen meal option
        includes.last().setOnCheckedChangeListener { _, _ -> updateMeals() }
        mealsChoice.setOnCheckedChangeListener { _, _ -> updateMeals() }
        // The meals box starts unchecked, so this call leaves the meal options and word box
        // disabled.
        updateMeals()

        name = box(this, root, "Your name (optional):",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME, 1)
        birth = box(this, root, "Date of birth (optional):", InputType.TYPE_CLASS_TEXT, 1)
        name.setText(saved[0]); birth.setText(saved[1])
        remember = CheckBox(this).apply {
            text = "Remember my name and date of birth on this phone"
            textSize = 20f
            // Checked only when the third saved line is exactly "1".
            isChecked = saved[2] == "1"
        }
        root.addView(remember)
        note = box(this, root, "Note for your doctor (optional):",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 3)

        button(this, root, "Read report summary") { readSummary() }
        button(this, root, "Share report") { make()?.let { share(it) } }
        button(this, root, "Save report") { make()?.let { saveToDownloads(it) } }
        button(this, root, "Close") { finish() }

        subheading(this, root, "Results")
        results = Paragraphs(root)
        results.show("Choose the dates and what to include, then choose Read report summary to hear what the report will contain.")

        // Move the reader to the first date range choice when the screen opens
        announceHere(range.getChildAt(0))
    }

    private fun updateDates() {
        // Only "My own dates" enables the buttons, but both labels always show the stored dates.
        val mine = range.checkedRadioButtonId == rangeIds[3]
        fromButton.isEnabled = mine; toButton.isEnabled = mine
        fromButton.text = "From: " + Native.dayWords(from[0], from[1], from[2])
        toButton.text = "To: " + Native.dayWords(to[0], to[1], to[2])
    }

    private fun pickDate(date: IntArray) {
        // The array is changed in place, and the identity check decides whether the from or the to
        // button gets the reader's focus.
        DatePickerDialog(this, { _, y, m, d ->
            date[0] = y; date[1] = m + 1; date[2] = d; updateDates()
            announceHere(if (date === from) fromButton else toButton)
        }, date[0], date[1] - 1, date[2]).show()
    }

    private fun updateMeals() {
        val on = includes.last().isChecked
        // For example, with the meals box checked and All entries chosen, the two options are
        // enabled but the word box is not.
        mealsAll.isEnabled = on; mealsWord.isEnabled = on; word.isEnabled = on && mealsWord.isChecked
    }

    // Index of the chosen range, 0 if none is found
    private fun rangeChosen(): Int = rangeIds.indexOf(range.checkedRadioButtonId).coerceAtLeast(0)
    /**
     * Six numbers in order: from year, month and day, then to year, month and day.
     */
    private fun dates() = intArrayOf(from[0], from[1], from[2], to[0], to[1], to[2])
    /**
     * With the default ticks this gives 1,1,0,0,0,1,1,1,1,1,1,1,0,0.
     */
    private fun ticks() = IntArray(includes.size) { if (includes[it].isChecked) 1 else 0 }
    private fun onlyWord() = if (mealsWord.isChecked) 1 else 0

    /**
     * The text is shown and then the reader is moved to it.
     */
    private fun showResults(text: String) { results.show(text); results.announceHere() }

    private fun readSummary() {
        showResults(Native.reportSummary(rangeChosen(), dates(), ticks(), onlyWord(),
            word.text.toString(), name.text.toString(), birth.text.toString(),
            note.text.toString()))
    }

    // The report and spreadsheet file names from the last make, waiting to be saved
    private var made: List<String> = emptyList()

    /**
     * Expects a reply whose first line is MADE, followed by the report name, the spreadsheet name
     * and message lines; for example, "MADE", "A", "B", "Done" shows "Done" and returns A and B.
     */
    private fun make(): List<String>? {
        val folder = ReportFiles.folder(this).absolutePath
        val reply = Native.reportMake(folder, rangeChosen(), dates(), ticks(), onlyWord(),
            word.text.toString(), name.text.toString(), birth.text.toString(),
            note.text.toString(), if (remember.isChecked) 1 else 0).split("\n")
        if (reply.first() != "MADE" || reply.size < 4) { showResults(reply.drop(1).joinToString("\n")); return null }
        results.show(reply.drop(3).joinToString("\n"))
        return listOf(reply[1], reply[2])
    }

    private fun share(files: List<String>) {
        // Each file name is turned into a content uri through ReportFiles.
        val uris = files.map { ReportFiles.uriOf(this, it) }
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "*/*"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            // The subject is the report name with ".html" removed.
            putExtra(Intent.EXTRA_SUBJECT, files.first().removeSuffix(".html"))
            // Both files go on the clip so the read permission covers them
            clipData = ClipData.newRawUri(files.first(), uris[0]).apply {
                addItem(ClipData.Item(uris[1]))
            }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }, "Share report"))
    }

    private fun saveToDownloads(files: List<String>) {
        // Kept in a field because the permission result arrives later, in a separate callback that
        // has no access to this list.
        made = files
        if (needsWritePermission(this)) requestPermissions(
            arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE)
        else showResults(saveMade())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are ignored.
        if (requestCode != WRITE) return
        // firstOrNull treats an empty result as a denial.
        if (grantResults.firstOrNull() == android.content.pm.PackageManager.PERMISSION_GRANTED) showResults(saveMade())
        else showResults("The report can't be saved without permission to save files on this phone. Nothing was saved. You can still use Share report.")
    }

    private fun saveMade(): String {
        // The files are saved in order, and the first failure returns at once, so the report may
        // already be saved when the spreadsheet fails; the two saved names are then destructured.
        val (reportName, spreadsheet) = made.map {
            saveInDownloads(this, it, File(ReportFiles.folder(this), it))
                ?: return "The file $it could not be saved in your Download folder. Nothing more was saved. You can still use Share report."
        }
        // The first line of the current Results text is dropped and the rest follows the saved
        // names.
        return results.text.lines().drop(1).joinToString("\n")
            .let { "Saved in your Download folder, in the folder Accessible Diabetes Tracker:\nThe report: $reportName.\nThe spreadsheet file: $spreadsheet.\n$it" }
    }

    /**
     * Request code that links the write permission request to its result.
     */
    companion object { const val WRITE = 3 }
}
