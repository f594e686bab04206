/*
 * Runs the Day report screen for one chosen day. The day starts from Native.dayStart and changes
 * through a date picker. Show puts the text from Native.day under Results. Save writes that text
 * to a file in the report folder and copies it to Downloads through saveInDownloads. When
 * needsWritePermission says so, Save first asks for storage permission and finishes in
 * onRequestPermissionsResult. Each path ends with a message giving the outcome.
 */
package com.cynedex.adt

import android.app.DatePickerDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import java.io.File

class DayActivity : AppActivity() {
    /**
     * Holds year, month (1 to 12) and day of month.
     */
    private val day = IntArray(3)
    private lateinit var dayButton: Button
    private lateinit var results: Paragraphs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = screen(this, "Day report")

        val start = Native.dayStart().split("\n")
        // Only the first three lines are read, and any extra lines are ignored.
        for (i in 0..2) day[i] = start[i].toInt()

        dayButton = button(this, root, "") { pickDate() }
        button(this, root, "Show") { show() }
        subheading(this, root, "Results")
        results = Paragraphs(root)
        results.show("Choose a day, then choose Show.")
        button(this, root, "Save as a text file") { save() }
        button(this, root, "Close") { finish() }

        showDay()
        announceHere(dayButton)
    }

    private fun showDay() { dayButton.text = "Day: " + Native.dayWords(day[0], day[1], day[2]) }

    private fun pickDate() {
        DatePickerDialog(this, { _, y, m, d ->
            day[0] = y; day[1] = m + 1; day[2] = d
            showDay()
            announceHere(dayButton)
        }, day[0], day[1] - 1, day[2]).show()
    }

    private fun show() { results.show(Native.day(day[0], day[1], day[2])); results.announceHere() }

    private fun save() {
        // Asks for permission and stops here. The save goes on in onRequestPermissionsResult,
        // which checks for the same request code.
        if (needsWritePermission(this)) {
            @Suppress("DEPRECATION")
            requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE)
            return
        }
        message(this, saveNow())
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != WRITE) return
        // An empty result array, as Android gives when the request is interrupted, counts as
        // refused.
        message(this, if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) saveNow() else
            "The day report can't be saved without permission to save files on this phone. Nothing was saved.")
    }

    private fun saveNow(): String {
        // The file name comes from Native.dayName for the chosen day, with ".txt" added.
        val name = Native.dayName(day[0], day[1], day[2]) + ".txt"
        val dir = ReportFiles.folder(this)
        dir.mkdirs()
        val file = File(dir, name)
        return try {
            // Builds the report again from the day, so saving works even if Show was never chosen.
            file.writeText(Native.day(day[0], day[1], day[2]))
            // Returns the name shown to the user, or null when the copy to Downloads failed.
            val shown = saveInDownloads(this, name, file)
            if (shown != null) "Day report saved in your Download folder, in the folder Accessible Diabetes Tracker, as $shown."
            else "The day report could not be saved in your Download folder. Nothing was saved."
        } catch (e: Exception) {
            "The day report could not be saved ($e). Nothing was saved."
        }
    }

    companion object {
        private const val WRITE = 1
    }
}
