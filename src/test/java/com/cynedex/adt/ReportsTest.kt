/*
 * Checks the readings reports by importing readings at times measured from the current minute or
 * from today's midnight, then reading back the texts a report screen shows or the strings a Native
 * call returns. Each test imports before it opens a screen, because the reports are built from
 * what is stored when the screen opens. Readings pass through importAt as pairs of time and mg/dL.
 * The default target range of 70 to 180 mg/dL decides what counts as low, in range or high in the
 * expected texts.
 */
package com.cynedex.adt

import android.content.DialogInterface
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The readings reports under Readings, on readings the tests import. */
class ReportsTest : AppTest() {
    /**
     * Seconds and nanoseconds are cut off so imported times fall on whole minutes, as the reports
     * print them.
     */
    private val now = LocalDateTime.now().withSecond(0).withNano(0)
    /**
     * Readings before this instant belong to yesterday, which lets a test add a reading that
     * today's report must leave out.
     */
    private val midnight = LocalDate.now().atStartOfDay()
    /**
     * Gives the same day text the screens print, such as "Tuesday, December 15, 2026".
     */
    private fun dayWords(date: LocalDate) = Native.dayWords(date.year, date.monthValue, date.dayOfMonth)
    /**
     * The WHICH extra names the report to build, and the result is every text on the opened
     * screen.
     */
    private fun report(which: String) = texts(open(ReportActivity::class.java,
        Intent(app, ReportActivity::class.java).putExtra(ReportActivity.WHICH, which)))

    @Test
    fun latestReading() {
        assertTrue(report("Latest reading").contains("You have no readings yet. Choose Import data, under File, to bring in your sensor's readings."))
        // The older reading, at 100, must not be taken as the latest one.
        importAt(now.minusMinutes(90) to 100, now.minusMinutes(25) to 250)
        val shown = report("Latest reading")
        // 25 minutes, or 26 when the clock turned a minute since the test began.
        assertTrue(shown.any { it.matches(Regex("Your latest reading is 250 mg/dL, at .*, 2[56] minutes ago\\.")) })
        // 250 is over the high end of 180, so the report calls it above range.
        assertTrue(shown.contains("It is above your target range, 70 mg/dL to 180 mg/dL."))
    }

    @Test
    fun todaysReadings() {
        // Half the minutes since midnight, so the middle reading lands between midnight and now,
        // inside today.
        val half = java.time.Duration.between(midnight, now).toMinutes() / 2
        // The reading 30 minutes before midnight is yesterday's and is left out: count 3, and
        // average (60 + 150 + 200) / 3 = 136.7, shown as 137.
        importAt(midnight to 60, midnight.plusMinutes(half) to 150, now to 200, midnight.minusMinutes(30) to 300)
        val shown = report("Today's readings")
        // The highest time is formatted as "h:mm a" in the US locale to match the report's clock
        // text.
        assertTrue(shown.containsAll(listOf("Readings: 3.", "Average: 137 mg/dL.", "Highest: 200 mg/dL at ${now.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))}.",
            "Lowest: 60 mg/dL at 12:00 AM.")))
        // One reading is under 70, one is between 70 and 180 and one is over 180, so each share is
        // 1 of 3, or 33 percent.
        assertTrue(shown.contains("Time below range: 33 percent. Time in range, 70 mg/dL to 180 mg/dL: 33 percent, and your goal is 70 percent. Time above range: 33 percent."))
        // The list is newest first, so the midnight reading, the oldest, is the third line after
        // the heading.
        assertEquals("12:00 AM: 60 mg/dL", shown[shown.indexOf("Readings, newest first:") + 3])
    }

    @Test
    fun dayReportShownAndSaved() {
        val yesterday = midnight.minusDays(1)
        importAt(yesterday.plusHours(8) to 110, yesterday.plusHours(9) to 190)
        // The log entry at 8:30 falls between the two readings, to check that entries and readings
        // are merged in time order.
        Native.addEntry(yesterday.year, yesterday.monthValue, yesterday.dayOfMonth, "8:30 AM", "Oatmeal")
        val screen = open(DayActivity::class.java)
        // The day button is labelled with today's date and opens a date picker.
        press(screen, "Day: " + dayWords(LocalDate.now()))
        val picker = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
        // DatePickerDialog counts months from zero, hence the minus one.
        picker.updateDate(yesterday.year, yesterday.monthValue - 1, yesterday.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the pending main-thread work so the chosen day reaches the screen before Show is
        // pressed.
        idle()
        press(screen, "Show")
        val shown = texts(screen)
        assertTrue(shown.contains("Day report for ${dayWords(yesterday.toLocalDate())}."))
        assertEquals(listOf("8:00 AM: 110 mg/dL", "8:30 AM, log entry: Oatmeal", "9:00 AM: 190 mg/dL"),
            shown.subList(shown.indexOf("Readings and log entries, in time order:") + 1, shown.indexOf("Readings and log entries, in time order:") + 4))
        press(screen, "Save as a text file")
        // The saved file's name comes from Native.dayName plus ".txt".
        val name = Native.dayName(yesterday.year, yesterday.monthValue, yesterday.dayOfMonth) + ".txt"
        assertEquals("Day report saved in your Download folder, in the folder Accessible Diabetes Tracker, as $name.", dialogText())
        assertTrue(File(downloads, "Download/Accessible Diabetes Tracker/$name").readText().contains("Oatmeal"))
    }

    @Test
    fun dayReportsSaveThemselvesAfterAnImport() {
        // Settings are saved before the import, and the import screen's reply then reports a saved
        // day report.
        Native.settingsSave(0, "", 0, "", intArrayOf(0, 1, 1), "70", "180", "70")
        val screen = open(ImportActivity::class.java, Intent(app, ImportActivity::class.java).putExtra(ImportActivity.FILE,
            clarityFile("days.csv", listOf(midnight.minusDays(2).plusHours(9) to 120, midnight.minusDays(9) to 120)).path))
        press(screen, "Import")
        assertTrue(texts(screen).contains("Saved 1 day report in your Download folder, in the folder Accessible Diabetes Tracker, Day reports."))
        // An empty reply means no day report is left waiting to be saved.
        assertEquals("", Native.dayReportsDue())
    }

    @Test
    fun lastNightAndItsLows() {
        // The low runs from 60 at 2:00 through 55 until 80 at 2:20, which is 20 minutes. The
        // average includes the 11 PM reading: (100 + 60 + 55 + 80 + 65 + 90) / 6 = 75.
        importAt(midnight.minusHours(1) to 100, midnight.plusMinutes(120) to 60, midnight.plusMinutes(130) to 55,
            midnight.plusMinutes(140) to 80, midnight.plusMinutes(200) to 65, midnight.plusMinutes(210) to 90)
        val shown = texts(open(NightActivity::class.java))
        assertTrue(shown.contains("Lowest: 55 mg/dL at 2:10 AM."))
        assertTrue(shown.contains("A low began at 2:00 AM and lasted 20 minutes, down to 55 mg/dL."))
        // The 65 at 3:20 is under 70, yet only one low line may appear.
        assertEquals(1, shown.count { it.startsWith("A low began") })
        assertTrue(shown.contains("Average: 75 mg/dL."))
        val today = LocalDate.now()
        // An unreadable start time makes the second reply line "begins", and an hour of 25 makes
        // it "ends".
        assertEquals("begins", Native.night(today.year, today.monthValue, today.dayOfMonth, "late", "7 am").split("\n")[1])
        assertEquals("ends", Native.night(today.year, today.monthValue, today.dayOfMonth, "1 am", "25:00").split("\n")[1])
        // The reply ends with the night's start and end times, 10:00 PM and 7:00 AM.
        assertTrue(Native.nightStart().endsWith("\n10:00 PM\n7:00 AM"))
    }

    @Test
    fun weekHighsAndLowsAndFind() {
        // The 300 from 20 days ago is outside the last 7 days, so a search at 250 finds only the
        // 260.
        importAt(midnight.minusDays(1).plusHours(7) to 60, midnight.minusDays(1).plusHours(13) to 260, midnight.minusDays(20) to 300)
        val screen = open(WeekActivity::class.java)
        assertTrue(texts(screen).contains("${dayWords(LocalDate.now().minusDays(1))}: highest 260 mg/dL at 1:00 PM, lowest 60 mg/dL at 7:00 AM."))
        // The number box starts at 180.
        assertEquals("180", box(screen, "Number:").text.toString())
        type(screen, "Number:", "250")
        press(screen, "Find")
        assertTrue(texts(screen).contains("1 reading in the last 7 days was at or above 250 mg/dL, newest first:"))
        type(screen, "Number:", "lots")
        press(screen, "Find")
        assertEquals("Type a number, such as 180.", dialogText())
    }

    @Test
    fun compareTwoWeeks() {
        // Two days ago and nine days ago fall in different weeks, so the average goes from 120 to
        // 150, up 30. Both readings are in range, so time in range does not change.
        importAt(midnight.minusDays(2) to 150, midnight.minusDays(9) to 120)
        val screen = open(CompareActivity::class.java)
        press(screen, "Show")
        val shown = texts(screen)
        // GMI from an average of 150: 3.31 + 0.02392 × 150 = 6.898, shown as 6.9.
        assertTrue(shown.contains("Estimated A1C (GMI): 6.9 percent."))
        assertTrue(shown.contains("What changed: the average went up by 30 mg/dL, and time in range went unchanged."))
    }

    @Test
    fun patternsByTimeOfDay() {
        val day = midnight.minusDays(1)
        // Overnight has 60, 60 and 100: average 73.3, shown as 73, and one of three in range, 33
        // percent. The two 60s count as one low, and the 250 at 2 PM is the afternoon's one high.
        importAt(day.plusMinutes(60) to 60, day.plusMinutes(80) to 60, day.plusMinutes(90) to 100, day.plusHours(14) to 250, day.plusHours(15) to 100)
        val screen = open(PatternsActivity::class.java)
        press(screen, "Show")
        val shown = texts(screen)
        assertTrue(shown.contains("Overnight, 12 AM to 6 AM: average 73 mg/dL, lowest 60 mg/dL, highest 100 mg/dL, 33 percent in range."))
        assertTrue(shown.contains("Most lows: overnight, with 1."))
        assertTrue(shown.contains("Most highs: the afternoon, with 1."))
    }

    @Test
    fun estimatedA1cAfterTheWarning() {
        // 140 and 160 on two days average 150, which gives 6.9 percent.
        importAt(midnight.minusDays(1) to 140, midnight.minusDays(2) to 160)
        Native.labSave(-1, -1, 2026, 3, 3, "7.2")
        val screen = open(A1cActivity::class.java)
        // The estimate is held back behind a warning until the user agrees.
        assertTrue(texts(screen).any { it.startsWith("The estimated A1C") })
        press(screen, "I understand and agree")
        val shown = texts(screen)
        assertTrue(shown.contains("Over the last 14 days, with readings on 2 days: estimated A1C 6.9 percent, from an average of 150 mg/dL."))
        assertTrue(shown.contains("Your latest lab A1C result is 7.2 percent on Tuesday, March 3, 2026."))
    }

    @Test
    fun theWeeklySummaryComesWhenTheAppOpens() {
        // With the agreement recorded, the main screen's next screen is the summary rather than
        // the agreement.
        Native.agreementRecord()
        // The week before has 200, which is above range, and this week has 150, which is in range:
        // the average falls by 50 and time in range goes from 0 to 100 percent.
        importAt(midnight.minusDays(1) to 150, midnight.minusDays(8) to 200)
        val main = open(MainActivity::class.java)
        val summary = next(main, ReportActivity::class.java)
        assertTrue(texts(summary).contains("What changed: the average went down by 50 mg/dL, and time in range went up by 100 percentage points."))
        // Once the summary has been shown, weeklyDue returns "0".
        assertEquals("0", Native.weeklyDue())
    }
}
