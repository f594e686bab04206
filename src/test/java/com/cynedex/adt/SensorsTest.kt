/*
 * Checks sensor wear tracking, sensor history, supplies and the sensor question on app start.
 * Tests choose a sensor through the first argument of Native.settingsSave and record starts
 * through Native.sensorSave, whose replies are split on newlines. The first line of a reply is a
 * kind such as ASK, SAVED, ERROR or TEXT, and when input is refused the second line names the
 * field. Screens are driven with the AppTest helpers, and the Native calls are checked directly.
 */
package com.cynedex.adt

import android.content.DialogInterface
import android.content.Intent
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDateTime

/** Sensor days left, sensor history, supplies, and the questions when the app opens. */
class SensorsTest : AppTest() {
    private val now = LocalDateTime.now().withSecond(0).withNano(0)
    /**
     * From the tests, with sensor 1 a start 10 days ago has ended, and with sensor 2 it has 12
     * hours left.
     */
    private fun choose(sensor: Int) = Native.settingsSave(sensor, "", 0, "", intArrayOf(0, 0, 1), "70", "180", "70")
    /**
     * The time is written on a 24-hour clock, for example "14:05". Confirmed 0 lets the app answer
     * ASK instead of saving.
     */
    private fun record(at: LocalDateTime, confirmed: Int = 1) = Native.sensorSave(1, -1, at.year, at.monthValue, at.dayOfMonth,
        "%d:%02d".format(at.hour, at.minute), "", confirmed)

    @Test
    fun recordANewSensorAndSayWhyTheLastOneEndedEarly() {
        val tools = open(MenuActivity::class.java, Intent(app, MenuActivity::class.java).putExtra(MenuActivity.MENU, "Tools"))
        press(tools, "Sensor days left")
        // No sensor is chosen yet, so the tool refuses.
        assertTrue(dialogText().startsWith("Choose your sensor in Settings first"))
        choose(1)
        // Five days into a 10-day sensor leaves 5 days.
        record(now.minusDays(5))
        press(tools, "Sensor days left")
        val screen = next(tools, SensorActivity::class.java)
        assertTrue(texts(screen).any { it.startsWith("It has 5 days left, and ends on ") })
        find(screen, RadioButton::class.java, "New sensor").performClick()
        press(screen, "Save")
        // The old sensor lasted 5 of its 10 days, so saving a new one opens the screen asking why.
        val why = next(screen, WhyActivity::class.java)
        assertTrue(texts(why).any { it.endsWith("was changed after 5 days, before its 10 days were up.") })
        find(why, RadioButton::class.java, "It fell off or came loose").performClick()
        press(why, "Save")
        assertTrue(why.isFinishing)
        assertTrue(Native.sensorHistory().contains("Changed early: It fell off or came loose."))
        // One line for the first sensor and one for the new one.
        assertEquals(2, Native.sensorHistory().lines().count { it.startsWith("Put on") })
        // Asked once only: saving again asks nothing.
        val on = Native.sensorScreen(-1).lines()[2].split("\t")
        // Saving the same start again gives a three-line reply with no second why question.
        assertEquals(3, Native.sensorSave(0, -1, on[1].toInt(), on[2].toInt(), on[3].toInt(), on[4], "AB12", 0).split("\n").size)
    }

    @Test
    fun daysLeftAcrossTheWearTime() {
        choose(2)
        record(now.minusDays(10))
        // Ten days into a sensor that lasts 10 and a half days leaves 12 hours.
        assertTrue(Native.sensorScreen(-1).contains("\nIt has 12 hours left, and ends on "))
        assertTrue(Native.sensorWarning().startsWith("Your sensor ends in 12 hours"))
        choose(1)
        assertTrue(Native.sensorScreen(-1).contains("TEXT\nYour last sensor, put on "))
        assertTrue(Native.sensorWarning().startsWith("Your sensor ended on "))
    }

    @Test
    fun eachFixAndAsk() {
        choose(1)
        val d = now.toLocalDate()
        // The unreadable time "soon" makes the second reply line "time".
        assertEquals("time", Native.sensorSave(1, -1, d.year, d.monthValue, d.dayOfMonth, "soon", "", 0).split("\n")[1])
        // An unconfirmed start two days in the future is questioned rather than saved.
        assertTrue(record(now.plusDays(2), 0).startsWith("ASK\nThat date and time"))
        // Eleven days ago is longer than the sensor's wear, so the app asks.
        assertTrue(record(now.minusDays(11), 0).startsWith("ASK\nA sensor put on "))
        record(now.minusDays(3))
        // Recording the same start twice is refused on "date".
        assertEquals("date", record(now.minusDays(3)).split("\n")[1])
        val start = Native.sensorScreen(-1).lines()[2].substringBefore("\t").toLong()
        assertTrue(Native.sensorRemove(start).startsWith("SAVED\nRemoved the sensor"))
        // A second removal of the same start finds nothing and gives ERROR.
        assertTrue(Native.sensorRemove(start).startsWith("ERROR"))
    }

    @Test
    fun aStartFoundFromAGapIsAskedAboutWhenTheAppOpens() {
        choose(1)
        val first = now.minusDays(12)
        // Readings every 15 minutes (96 a day) for 12 days, without hours 228 to 230 and without
        // any future times, so there is one two-hour gap.
        val readings = (0 until 96 * 12).map { first.plusMinutes(15L * it) }
            .filter { it < first.plusHours(228) || it >= first.plusHours(230) }.filter { it <= now }
        import(clarityFile("gap.csv", readings.map { it to 120 }))
        // The first reading after the gap is where the new start should be found.
        val found = first.plusHours(230)
        val screen = Native.sensorScreen(-1).lines()
        // Converts to the 12-hour clock, where hours 0 and 12 show as 12; for example hour 13
        // gives "1:00 PM".
        assertEquals("%d:%02d %s".format(if (found.hour % 12 == 0) 12 else found.hour % 12, found.minute, if (found.hour < 12) "AM" else "PM"),
            screen[2].split("\t")[4])
        Native.agreementRecord()
        // With the agreement recorded and weeklyDue called first, the dialog checked next is the
        // sensor question.
        Native.weeklyDue()
        val main = open(MainActivity::class.java)
        assertTrue(dialogText().startsWith("Your readings show a new sensor starting around "))
        answer(DialogInterface.BUTTON_POSITIVE)
        val sensor = shadowOf(main).nextStartedActivity
        assertEquals(SensorActivity::class.java.name, sensor.component?.className)
        // The sensor screen is opened with a positive SUGGEST extra for the found start.
        assertTrue(sensor.getLongExtra(SensorActivity.SUGGEST, -1) > 0)
        // The question is asked only once; afterwards the reply is empty.
        assertEquals("", Native.sensorQuestion())
    }

    @Test
    fun sensorHistorySavedToAFile() {
        choose(1)
        record(now.minusDays(2))
        val screen = open(SensorHistoryActivity::class.java)
        assertTrue(texts(screen).any { it.contains("still on; worn 2 days of its 10 days.") })
        press(screen, "Save to a file")
        val name = Native.sensorHistoryName() + ".txt"
        assertEquals("Sensor history saved in your Download folder, in the folder Accessible Diabetes Tracker, as $name.", dialogText())
        assertTrue(File(downloads, "Download/Accessible Diabetes Tracker/$name").readText().contains("still on"))
    }

    @Test
    fun suppliesCountDownAndRemind() {
        val screen = open(SuppliesActivity::class.java)
        // The box labels are how the helpers find each text field.
        val boxes = listOf("Sensors left, not counting the one you are wearing (leave empty to not count them):",
            "Remind me when this many sensors are left:", "Test strips left (leave empty to not count them):",
            "Remind me when this many test strips are left:")
        // A strip reminder with no strip count is refused, and focus moves to the empty strips
        // box.
        listOf("3", "2", "", "10").forEachIndexed { i, typed -> type(screen, boxes[i], typed) }
        press(screen, "Save")
        assertEquals("Type how many you have left, so the app can remind you.", dialogText())
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(box(screen, boxes[2]).hasFocus())
        type(screen, boxes[2], "many")
        press(screen, "Save")
        assertEquals("Type a whole number, such as 5, or leave the box empty.", dialogText())
        type(screen, boxes[2], "11")
        press(screen, "Save")
        assertEquals("Your supplies were saved.", dialogText())
        choose(1)
        // The new sensor uses one, 3 to 2, and the finger-stick reading uses one strip, 11 to 10.
        // Both counts reach their reminder numbers.
        record(now.minusHours(2))
        val d = now.toLocalDate()
        Native.fingerSave(d.year, d.monthValue, d.dayOfMonth, "12:00 AM", "110", 0, -1, -1, 0)
        assertEquals(listOf("2", "2", "10", "10"), Native.suppliesFields().lines().take(4))
        assertEquals("You have 2 sensors left. It's time to order more.\nYou have 10 test strips left. It's time to order more.",
            Native.suppliesReminder())
        // Each reminder is given once, so the second call returns nothing.
        assertEquals("", Native.suppliesReminder())
    }
}
