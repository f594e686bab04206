/*
 * Robolectric tests for reminders. One path makes a reminder through the screens and the alarm
 * check. Others call Native directly to find each schedule's next time, the box to fix, and missed
 * reminders. reminders.txt is edited between calls to move each reminder's last-looked-at time
 * into the past, so that due times fall inside the span being checked. Expected times are worked
 * out with java.time from the current moment.
 */
package com.cynedex.adt

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/** Reminders: made through the screens, coming at their time, and each schedule's next time. */
class RemindersTest : AppTest() {
    /**
     * Seconds and nanoseconds are dropped, so a time built from now is a whole minute that matches
     * the saved clock time.
     */
    private val now = LocalDateTime.now().withSecond(0).withNano(0)
    private fun clock(t: LocalDateTime) = t.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))
    /**
     * Fills the rest of reminderSave's arguments with fixed values and returns its code text.
     */
    private fun save(words: String, time: String, how: Int, days: String = "0000000", date: LocalDate = now.toLocalDate(),
                     byWeekday: Int = 0, monthDay: String = "", week: Int = 0, weekday: Int = 0) =
        Native.reminderSave(-1, words, time, how, days, date.year, date.monthValue, date.dayOfMonth, 1, "", 1, 0,
            byWeekday, monthDay, week, weekday)

    /** As if each reminder had last been looked at [minutes] earlier. */
    private fun rewind(minutes: Long) {
        // Field 14 of each tab line is lowered by minutes, and every line is written back with its
        // newline.
        val file = File(data, "reminders.txt")
        file.writeText(file.readLines().joinToString("") { line ->
            val f = line.split("\t").toMutableList(); f[14] = (f[14].toLong() - minutes).toString(); f.joinToString("\t") + "\n"
        })
    }

    /**
     * LocalDate prints as year-month-day, which matches the form that reminderNext returns.
     */
    private fun next(day: LocalDate, time: String = "09:00") = "$day $time"

    @Test
    fun aReminderMadeThroughTheScreensComesAtItsTime() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val list = open(RemindersActivity::class.java)
        press(list, "Add")
        val asked = shadowOf(list).nextStartedActivity
        val edit = open(ReminderEditActivity::class.java, asked)
        type(edit, "Reminder words:", "Take my insulin")
        type(edit, "Time:", clock(now))
        press(edit, "Save")
        assertEquals("Saved the reminder: ${clock(now)}, every day: Take my insulin.", dialogText())
        answer(DialogInterface.BUTTON_POSITIVE)
        shadowOf(list).receiveResult(asked, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        idle()
        assertEquals(listOf("${clock(now)}, every day: Take my insulin"), views(list).filterIsInstance<RadioButton>().map { it.text.toString() })
        // Two minutes back puts the reminder's time inside the span that the check looks at, so
        // one notice is posted.
        rewind(2)
        ReminderAlarms.check(app)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("Take my insulin, ${clock(now)}", shadowOf(posted.single()).contentText.toString())
        press(list, "Turn off or on")
        assertEquals("Turned off the reminder \"${clock(now)}, every day: Take my insulin\".", dialogText())
        answer(DialogInterface.BUTTON_POSITIVE)
        // With the only reminder turned off, there is no next time.
        assertEquals("", Native.reminderNext())
        press(list, "Turn off or on")
        answer(DialogInterface.BUTTON_POSITIVE)
        find(list, CheckBox::class.java, "Pause all reminders").performClick()
        assertEquals("All reminders are paused. Uncheck the box to have them come again.", dialogText())
        assertEquals("", Native.reminderNext())
        // While reminders are paused, a tick over a span that holds the time still gives nothing.
        rewind(2)
        assertEquals("", Native.reminderTick())
    }

    @Test
    fun eachScheduleComesNext() {
        val monday = now.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // Every second week on Monday, starting last week's Monday, falls on this Monday plus one
        // week, even when today is Monday before 9:00.
        save("fortnight", "9:00 AM", 2, "1000000", monday.minusWeeks(1))
        assertEquals(next(monday.plusWeeks(1)), Native.reminderNext())
        File(data, "reminders.txt").delete()
        save("last friday", "9:00 AM", 3, byWeekday = 1, week = 4, weekday = 4)
        var friday = now.toLocalDate().with(TemporalAdjusters.lastInMonth(DayOfWeek.FRIDAY))
        // If this month's last Friday at 9:00 has already passed, the next one is in the next
        // month.
        if (friday.atTime(9, 0) <= now) friday = now.toLocalDate().plusMonths(1).with(TemporalAdjusters.lastInMonth(DayOfWeek.FRIDAY))
        assertEquals(next(friday), Native.reminderNext())
        File(data, "reminders.txt").delete()
        save("the 31st", "9:00 AM", 3, monthDay = "31")
        var end = now.toLocalDate().with(TemporalAdjusters.lastDayOfMonth())
        // The 31st falls back to the month's last day, and it moves to the next month once that
        // time has passed.
        if (end.atTime(9, 0) <= now) end = now.toLocalDate().plusMonths(1).with(TemporalAdjusters.lastDayOfMonth())
        assertEquals(next(end), Native.reminderNext())
        assertTrue(Native.reminders().endsWith("9:00 AM, every month on the 31st, or the month's last day: the 31st"))
    }

    @Test
    fun eachBoxToFix() {
        val today = now.toLocalDate()
        assertEquals("words", save(" ", "9:00 AM", 0).split("\n")[1])
        assertEquals("time", save("x", "morning", 0).split("\n")[1])
        assertEquals("days", save("x", "9:00 AM", 1).split("\n")[1])
        assertEquals("monthday", save("x", "9:00 AM", 3, monthDay = "32").split("\n")[1])
        // A date before today fails as date.
        assertEquals("date", save("x", "9:00 AM", 4, date = today.minusDays(1)).split("\n")[1])
    }

    @Test
    fun whatCameWhileThePhoneWasOffIsMissed() {
        save("Check my feet", clock(now.minusHours(2)), 0)
        save("Take a walk", clock(now.minusMinutes(10)), 0)
        // 180 minutes back covers both times, 2 hours ago and 10 minutes ago.
        rewind(180)
        val rows = Native.reminderTick().trim().split("\n")
        assertEquals(2, rows.size)
        // The newest reminder comes as DUE, and the older one is summed up in a MISSED line with
        // its time.
        assertTrue(rows[0].startsWith("DUE\t1\t\t1\t0\tTake a walk, ${clock(now.minusMinutes(10))}\t"))
        assertTrue(rows[1].startsWith("MISSED\t1 reminder came while the app couldn't show it.\t${clock(now.minusHours(2))} on "))
        // A second tick finds nothing, so each reminder is reported once.
        assertEquals("", Native.reminderTick())
    }
}
