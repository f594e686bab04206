/*
 * Robolectric tests for the list screens of finger sticks, lab A1C, weight, blood pressure,
 * exercise and questions. Each one adds, edits and removes through the screens, then calls the
 * matching Native save function directly. Those functions return a code on the first line, such as
 * ASK, ADDED, SAVED, or the name of the box to fix. The write and remove helpers carry out the
 * dialogs and the activity-result round trip that the list screens need between steps.
 */
package com.cynedex.adt

import android.app.Activity
import android.content.DialogInterface
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Finger sticks, lab A1C, weight, blood pressure, exercise and questions for the doctor. */
class ListsTest : AppTest() {
    /**
     * The first three lines of entryNow are used as year, month and day, to build dates and to
     * call the save functions.
     */
    private val now = Native.entryNow().split("\n")
    /**
     * A getter, so the day words are worked out anew each time they are used.
     */
    private val today get() = Native.dayWords(now[0].toInt(), now[1].toInt(), now[2].toInt())

    /**
     * Each row of a list is a RadioButton, and the rows are read in screen order.
     */
    private fun rows(list: Activity) = views(list).filterIsInstance<RadioButton>().map { it.text.toString() }

    /** Presses [button] on a list, fills the screen it opens, saves, and hands the result back. */
    private fun <T : Activity> write(list: Activity, button: String, screen: Class<T>, fill: (T) -> Unit): String {
        // Pressing the button starts the edit screen, and nextStartedActivity takes that start
        // request.
        press(list, button)
        val asked = shadowOf(list).nextStartedActivity
        // The same request is used to open the edit screen and, below, to deliver its result, so
        // the list matches the result to what it asked for.
        val edit = open(screen, asked)
        fill(edit)
        press(edit, "Save")
        // The saved message is read before it is answered, because answering dismisses the dialog.
        val said = dialogText()
        answer(DialogInterface.BUTTON_POSITIVE)
        // Robolectric doesn't pass results between activities on its own, so the edit screen's
        // result code and intent are handed to the list, and idle() lets the list redraw.
        shadowOf(list).receiveResult(asked, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        idle()
        return said
    }

    private fun remove(list: Activity): String {
        // Removal takes two dialogs: a question, answered yes, then a report, whose text is
        // returned once it has been dismissed.
        press(list, "Remove")
        answer(DialogInterface.BUTTON_POSITIVE)
        return dialogText().also { answer(DialogInterface.BUTTON_POSITIVE) }
    }

    @Test
    fun fingerSticks() {
        val add = open(FingerActivity::class.java)
        type(add, "Time:", "7:00 AM")
        type(add, "Reading:", "120")
        press(add, "Save")
        assertEquals("Added the finger-stick reading of 120 mg/dL at 7:00 AM on $today.\n\nWould you like to add another reading?", dialogText())
        // Declining "add another" closes the add screen without opening a second one.
        answer(DialogInterface.BUTTON_NEGATIVE)
        val list = open(FingerSticksActivity::class.java)
        assertEquals(listOf("120 mg/dL at 7:00 AM on $today"), rows(list))
        assertEquals("Changed the reading to 130 mg/dL at 7:00 AM on $today.",
            write(list, "Edit", FingerActivity::class.java) { type(it, "Reading:", "130") })
        assertEquals(listOf("130 mg/dL at 7:00 AM on $today"), rows(list))
        assertTrue(remove(list).startsWith("Removed the finger-stick reading of 130 mg/dL"))
        // Finger sticks are kept in readings.txt, so after the only one is removed the file is
        // empty.
        assertEquals("", File(data, "readings.txt").readText())
    }

    @Test
    fun anUnlikelyFingerStickIsAskedAbout() {
        val y = now[0].toInt(); val m = now[1].toInt(); val d = now[2].toInt()
        // The sixth argument picks the unit: 0 gives mg/dL and 1 gives mmol/L, as the messages
        // show. A value that is unlikely in its unit comes back ASK.
        assertTrue(Native.fingerSave(y, m, d, "8:00 AM", "5.5", 0, -1, -1, 0).startsWith("ASK\n5.5 mg/dL is unlikely"))
        assertTrue(Native.fingerSave(y, m, d, "8:00 AM", "120", 1, -1, -1, 0).startsWith("ASK\n120 mmol/L is unlikely"))
        assertTrue(Native.fingerSave(y, m, d, "8:00 AM", "700", 0, -1, -1, 0).startsWith("ASK"))
        // In mmol/L, 5.5 is likely and is added as 99 mg/dL.
        assertTrue(Native.fingerSave(y, m, d, "8:00 AM", "5.5", 1, -1, -1, 0).startsWith("ADDED\nAdded the finger-stick reading of 99 mg/dL"))
        // The last argument set to 1 lets the unlikely 5.5 mg/dL through as ADDED instead of ASK.
        assertTrue(Native.fingerSave(y, m, d, "9:00 AM", "5.5", 0, -1, -1, 1).startsWith("ADDED"))
        // Words that aren't a number fail as VALUE, and an unreadable time fails as TIME.
        assertTrue(Native.fingerSave(y, m, d, "9:00 AM", "lots", 0, -1, -1, 1).startsWith("VALUE"))
        assertTrue(Native.fingerSave(y, m, d, "9 o'clock", "99", 0, -1, -1, 1).startsWith("TIME"))
        Native.settingsSave(0, "", 0, "", intArrayOf(1, 0, 1), "3.9", "10", "70")
        // After the settings change, the last two field lines are expected to be 5.5 and 1, the
        // mmol/L form and unit flag.
        assertEquals(listOf("5.5", "1"), Native.fingerFields(1, 99).split("\n").takeLast(2))
    }

    @Test
    fun labResults() {
        val list = open(LabActivity::class.java)
        assertEquals("Saved the lab A1C of 7.2 percent on $today.",
            write(list, "Add", LabEditActivity::class.java) { type(it, "A1C (percent, such as 7.2):", "7.2") })
        assertEquals(listOf("7.2 percent on $today"), rows(list))
        assertEquals("Removed the lab A1C of 7.2 percent on $today.", remove(list))
        // An A1C of 2.5 is rejected as VALUE, and a date in the next year is rejected as DATE.
        assertTrue(Native.labSave(-1, -1, now[0].toInt(), now[1].toInt(), now[2].toInt(), "2.5").startsWith("VALUE"))
        assertTrue(Native.labSave(-1, -1, now[0].toInt() + 1, 1, 1, "6").startsWith("DATE"))
    }

    @Test
    fun weightsInPoundsAndKilograms() {
        val list = open(WeightActivity::class.java)
        assertEquals("Saved the weight of 165.5 pounds at 8:00 AM on $today.",
            write(list, "Add", WeightEditActivity::class.java) { type(it, "Time:", "8:00 AM"); type(it, "Weight in pounds:", "165.5") })
        assertEquals(listOf("165.5 pounds at 8:00 AM on $today"), rows(list))
        Native.settingsSave(0, "", 0, "", intArrayOf(1, 0, 1), "3.9", "10", "70")
        // The first line of weights() is a header, and the row after it shows kilograms: 165.5
        // pounds × 0.4536 ≈ 75.07, shown as 75.1.
        assertTrue(Native.weights().split("\n")[1].endsWith("\t75.1 kilograms at 8:00 AM on $today"))
        assertEquals("Weight in kilograms:", Native.weightFields(-1, -1).split("\n")[5])
        assertTrue(remove(list).startsWith("Removed the weight of "))
    }

    @Test
    fun bloodPressureWithThePulseLeftOut() {
        val list = open(PressureActivity::class.java)
        assertEquals("Saved the blood pressure of 120 over 80, at 8:00 AM on $today.",
            write(list, "Add", PressureEditActivity::class.java) {
                type(it, "Time:", "8:00 AM"); type(it, "Top number (systolic):", "120"); type(it, "Bottom number (diastolic):", "80")
            })
        // The edit keeps 80 and the time, changes the top number to 125 and adds a pulse, which
        // the message places after "over 80,".
        assertEquals("Saved the blood pressure of 125 over 80, pulse 70, at 8:00 AM on $today.",
            write(list, "Edit", PressureEditActivity::class.java) {
                type(it, "Top number (systolic):", "125"); type(it, "Pulse (optional):", "70")
            })
        val y = now[0].toInt(); val m = now[1].toInt(); val d = now[2].toInt()
        val none = intArrayOf(-1, -1, -1)
        // Each case breaks one box: an "x" top number gives TOP, a bottom of 130 above a top of
        // 120 gives BOTTOM, and "fast" as a pulse gives PULSE.
        for ((typed, fix) in listOf(listOf("x", "80", "") to "TOP", listOf("120", "130", "") to "BOTTOM", listOf("120", "80", "fast") to "PULSE"))
            assertEquals(fix, Native.pressureSave(-1, none, y, m, d, "9:00 AM", typed[0], typed[1], typed[2]).substringBefore("\n"))
        assertTrue(remove(list).startsWith("Removed the blood pressure of 125 over 80"))
    }

    @Test
    fun exercises() {
        val list = open(ExerciseActivity::class.java)
        assertEquals("Saved the exercise: $today, 6:30 PM: brisk walk, 30 minutes.",
            write(list, "Add", ExerciseEditActivity::class.java) {
                type(it, "Time you started:", "6:30 PM"); type(it, "Activity:", "brisk walk"); type(it, "Minutes:", "30")
            })
        assertEquals(listOf("$today, 6:30 PM: brisk walk, 30 minutes"), rows(list))
        val y = now[0].toInt(); val m = now[1].toInt(); val d = now[2].toInt()
        // Minutes written in words fail as MINUTES, and a blank activity fails as ACTIVITY.
        assertTrue(Native.exerciseSave(-1, y, m, d, "7 pm", "swim", "half an hour").startsWith("MINUTES"))
        assertTrue(Native.exerciseSave(-1, y, m, d, "7 pm", " ", "20").startsWith("ACTIVITY"))
        assertTrue(remove(list).startsWith("Removed the exercise "))
    }

    @Test
    fun questionsForMyDoctor() {
        val list = open(QuestionsActivity::class.java)
        assertEquals("Saved your question.",
            write(list, "Add", QuestionEditActivity::class.java) { type(it, "Your question:", "Should I change my dose?") })
        // "Mark as asked" opens the same edit screen, where the answer may be left empty, and the
        // row then shows the question, the day it was asked and the answer.
        assertEquals("Marked the question as asked today.",
            write(list, "Mark as asked", QuestionEditActivity::class.java) { type(it, "Doctor's answer (optional):", "Not yet.") })
        assertEquals(listOf("Should I change my dose? Asked on $today. Answer: Not yet."), rows(list))
        // A question of only spaces comes back EMPTY.
        assertTrue(Native.questionSave(-1, 0, "  ").startsWith("EMPTY"))
        assertEquals("Removed the question.", remove(list))
    }
}
