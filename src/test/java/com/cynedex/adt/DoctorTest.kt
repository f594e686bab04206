/*
 * Tests the doctor report, the family summary, and the responses to meals, exercise and doses.
 * Each test imports readings into yesterday, then checks the exact lines Native returns or the
 * texts the screens show. day is yesterday's midnight, so readings placed at hours past it fall
 * inside the dates a report covers by default, where the summary counts 1 of 7 days. ticks and
 * only() build the 14 section switches, and summary() calls reportSummary with zeroed dates and
 * empty name fields.
 */
package com.cynedex.adt

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate

/** The doctor report, the family summary, and meals, exercise and medicine doses with their responses. */
class DoctorTest : AppTest() {
    private val day = LocalDate.now().minusDays(1).atStartOfDay()
    private val ticks = IntArray(14) { 1 }
    /**
     * only(7) gives 1 at index 7 and 0 everywhere else, so just that one section is made.
     */
    private fun only(vararg sections: Int) = IntArray(14) { if (it in sections) 1 else 0 }
    /**
     * The word flag is 1 only when a word is given. For example, summary(only(13), "pancake")
     * passes 1 and "pancake".
     */
    private fun summary(ticks: IntArray, word: String = "") =
        Native.reportSummary(0, IntArray(6), ticks, if (word.isEmpty()) 0 else 1, word, "", "", "").lines()

    @Test
    fun makeSaveAndShareTheDoctorReport() {
        importAt(day.plusHours(8) to 100, day.plusHours(9) to 200)
        val screen = open(DoctorActivity::class.java)
        type(screen, "Your name (optional):", "Pat Lee")
        press(screen, "Read report summary")
        assertTrue(texts(screen).contains("Average glucose: 150 mg/dL, from 2 readings."))
        press(screen, "Save report")
        // File names take their date from the sensor history name, so the expected names follow
        // the app's own dating.
        val date = Native.sensorHistoryName().removePrefix("Sensor history ")
        val folder = File(downloads, "Download/Accessible Diabetes Tracker")
        val d = day.toLocalDate()
        // Readings are listed in time order, and imported ones are marked automatic.
        assertEquals("Date,Time,mg/dL,How it was taken\n$d,08:00,100,automatic\n$d,09:00,200,automatic\n",
            File(folder, "Doctor report readings $date.csv").readText())
        val page = File(folder, "Doctor report $date.html").readText()
        assertTrue(page.contains("<h2>Time in range</h2>") && page.contains("<p>Doctor report for Pat Lee, from "))
        press(screen, "Share report")
        // Share starts a chooser that wraps a send intent carrying two streams, the page and the
        // readings file.
        val chooser = shadowOf(screen).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val shared = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(2, shared.size)
        // A shared URI resolves through the app's provider to the file's display name.
        app.contentResolver.query(shared[0], null, null, null, null)!!.use { it.moveToFirst(); assertEquals("Doctor report $date.html", it.getString(0)) }
        // The report folder's own files only, not the folder above it.
        assertNull(app.contentResolver.query(Uri.parse("content://com.cynedex.adt.files/.."), null, null, null, null))
        // Before any report is made, reportStart's first line is blank.
        assertEquals("", Native.reportStart().lines()[0])
        Native.reportMake(app.cacheDir.path, 0, IntArray(6), ticks, 0, "", "Pat Lee", "1960", "", 1)
        // After reportMake with details and a final flag of 1, reportStart gives back the first
        // three values that were passed.
        assertEquals(listOf("Pat Lee", "1960", "1"), Native.reportStart().lines().take(3))
    }

    @Test
    fun eachSectionsFigures() {
        // The readings at 1:00, 1:20 and 1:40 are all below 70, so they make one low lasting 40
        // minutes. The reading of 50 is also below 54.
        importAt(day.plusHours(1) to 60, day.plusHours(1).plusMinutes(20) to 50, day.plusHours(1).plusMinutes(40) to 90,
            day.plusHours(12) to 250)
        // The finger stick makes a fifth reading: (60+50+90+250+140)/5 = 118. Below 54 is 1 of the
        // 4 automatic readings, which is 25 percent, so the range figures leave the finger stick
        // out.
        Native.fingerSave(day.year, day.monthValue, day.dayOfMonth, "3:00 PM", "140", 0, -1, -1, 0)
        Native.questionSave(-1, 0, "Is this low normal?")
        Native.medicineSave("", "Metformin", "500 mg", 0, "2", "")
        val lines = summary(ticks)
        for (line in listOf("Average glucose: 118 mg/dL, from 5 readings.",
            "GMI isn't shown, because it needs 14 days of readings and these dates have 1.",
            "No lab A1C results are kept.", "No weights in these dates.", "Is this low normal?", "Metformin, 500 mg, 2 times a day.",
            "Below 54 mg/dL: 25 percent.", "Standard deviation: 73 mg/dL. Coefficient of variation: 62 percent.",
            "1 low below 70 mg/dL for 15 minutes or more, lasting 40 minutes in all.",
            "Highest: 250 mg/dL, on ${Native.dayWords(day.year, day.monthValue, day.dayOfMonth)}, 12:00 PM.",
            "Days with readings: 1 of 7.", "Automatic: 4. Scan: 0. Finger stick: 1.", "0 log entries in these dates."))
            assertTrue(line, lines.contains(line))
        // A first argument of 3 makes reportSummary use the six date numbers, from date then to
        // date. A reversed pair and a pair with no readings each return a message in place of the
        // summary.
        assertTrue(Native.reportSummary(3, intArrayOf(2026, 5, 2, 2026, 5, 1), ticks, 0, "", "", "", "").startsWith("The From date is after"))
        assertTrue(Native.reportSummary(3, intArrayOf(2020, 5, 1, 2020, 5, 2), ticks, 0, "", "", "", "").startsWith("There are no readings"))
    }

    @Test
    fun theFiveRangesEdges() {
        // Eight readings five minutes apart, two at the edges of each range: 53; 54 and 69; 70 and
        // 180; 181 and 250; 251.
        importAt(*listOf(53, 54, 69, 70, 180, 181, 250, 251).mapIndexed { i, v -> day.plusMinutes(5L * i) to v }.toTypedArray())
        assertEquals(listOf("Below 54 mg/dL: 13 percent.", "54 mg/dL to 69 mg/dL: 25 percent.", "70 mg/dL to 180 mg/dL: 25 percent.",
            "181 mg/dL to 250 mg/dL: 25 percent.", "Above 250 mg/dL: 13 percent."), summary(only(7)).subList(1, 6))
    }

    @Test
    fun theMealsSectionKeepsEntriesHoldingTheWord() {
        importAt(day.plusHours(8) to 100, day.plusHours(9) to 190, day.plusHours(18) to 120)
        Native.addEntry(day.year, day.monthValue, day.dayOfMonth, "8:00 AM", "Pancakes")
        Native.addEntry(day.year, day.monthValue, day.dayOfMonth, "6:00 PM", "Salad")
        // The match ignores case and accepts part of a word, so "pancake" finds Pancakes but not
        // Salad.
        val lines = summary(only(13), "pancake")
        assertEquals("1 log entry holding \"pancake\" in these dates.", lines[1])
        // The second line of the reply is the page's file name, inside the given folder.
        val page = Native.reportMake(app.cacheDir.path, 0, IntArray(6), only(13), 1, "pancake", "", "", "", 0).lines()
        // Before is the 8:00 reading of 100, and the highest within the next 3 hours is the 9:00
        // reading of 190.
        assertTrue(File(app.cacheDir, page[1]).readText().contains("<td>Pancakes</td><td>Before: 100 mg/dL at 8:00 AM. Highest in the 3 hours after: 190 mg/dL at 9:00 AM.</td>"))
    }

    @Test
    fun familySummary() {
        importAt(day.plusHours(8) to 100)
        val labels = listOf("The latest reading", "Today", "The last 7 days", "Lows in the last 7 days", "Sensor days left")
        fun ticked(screen: FamilyActivity) = labels.map { find(screen, CheckBox::class.java, it).isChecked }
        val screen = open(FamilyActivity::class.java)
        // The first four parts are ticked on a first open, and Sensor days left is not.
        assertEquals(listOf(true, true, true, true, false), ticked(screen))
        find(screen, CheckBox::class.java, "Today").isChecked = false
        find(screen, CheckBox::class.java, "Sensor days left").isChecked = true
        press(screen, "Save summary")
        val name = "Family summary " + Native.sensorHistoryName().removePrefix("Sensor history ") + ".txt"
        assertEquals("Saved the family summary in your Download folder, in the folder Accessible Diabetes Tracker, as $name.", dialogText())
        val text = File(downloads, "Download/Accessible Diabetes Tracker/$name").readText()
        assertTrue(text.contains("Lows in the last 7 days:\nNo lows in the last 7 days."))
        answer(DialogInterface.BUTTON_POSITIVE)
        // A fresh screen shows the ticks that were saved with the summary.
        assertEquals(listOf(true, false, true, true, true), ticked(open(FamilyActivity::class.java)))
        // These unticks are made on the first screen, not the reopened one.
        for (label in labels) find(screen, CheckBox::class.java, label).isChecked = false
        press(screen, "Share summary")
        assertEquals("Check at least one part to put in the summary.", dialogText())
    }

    @Test
    fun mealsExerciseAndDosesWithTheirResponses() {
        // For oat: 100 before and 160 an hour later, a rise of 60. For the walk at 5 PM: 150
        // before and 110 lowest afterwards.
        importAt(day.plusHours(8) to 100, day.plusHours(9) to 160, day.plusHours(17) to 150, day.plusHours(18) to 110)
        // The entry's second line names the medicine saved below, which meals(1, ...) counts as
        // one dose.
        Native.addEntry(day.year, day.monthValue, day.dayOfMonth, "8:00 AM", "Oatmeal\nMetformin")
        Native.addEntry(day.year, day.monthValue, day.dayOfMonth, "12:00 PM", "Soup")
        Native.exerciseSave(-1, day.year, day.monthValue, day.dayOfMonth, "5:00 PM", "Walk", "30")
        Native.medicineSave("", "Metformin", "", 0, "1", "")
        val meals = open(MealsActivity::class.java)
        type(meals, "Words to look for:", "oat")
        press(meals, "Show")
        assertTrue(texts(meals).contains("1 log entry holding \"oat\". On average, the highest reading in the 3 hours after was up 60 mg/dL from the reading before."))
        // With the exercise extra set to true, the same screen lists exercise with its lowest
        // reading afterwards.
        val exercise = open(MealsActivity::class.java, Intent(app, MealsActivity::class.java).putExtra("exercise", true))
        press(exercise, "Show")
        assertTrue(texts(exercise).any { it.endsWith("Walk, 30 minutes. Before: 150 mg/dL at 5:00 PM. Lowest in the 3 hours after: 110 mg/dL at 6:00 PM.") })
        assertTrue(Native.meals(1, 2, IntArray(6), "").startsWith("1 medicine dose."))
        // With no match, the reply is a single sentence that names the word.
        assertEquals("There are no log entries holding \"pizza\" in these dates.", Native.meals(0, 5, IntArray(6), "pizza"))
    }
}
