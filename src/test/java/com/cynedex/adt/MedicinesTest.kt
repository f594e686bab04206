/*
 * Robolectric tests for the medicines list and its edit screen, for picking medicines into a log
 * entry, for name lookup against a local RxNav server, and for the doses menu. The edit helper
 * fills and saves MedicineEditActivity, and the tests answer the dialogs that follow.
 * Native.medicineSave returns a code, and on its second line it gives either the box to fix or the
 * new stored form, which is "name; dose; schedule". Lookup runs while the test waits, so waitUntil
 * polls the screen for results.
 */
package com.cynedex.adt

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** My medicines, picking them into an entry, looking up a name, and medicine doses. */
class MedicinesTest : AppTest() {
    private fun edit(list: Activity, button: String, fill: (MedicineEditActivity) -> Unit): MedicineEditActivity {
        // Unlike the list tests' helper, this one leaves the dialog and the result to the caller.
        press(list, button)
        val asked = shadowOf(list).nextStartedActivity
        val screen = open(MedicineEditActivity::class.java, asked)
        fill(screen)
        press(screen, "Save")
        return screen
    }

    @Test
    fun addEditAndRemoveAMedicine() {
        val list = open(MedicinesActivity::class.java)
        edit(list, "Add a medicine") { type(it, "Medicine name:", "Metformin"); type(it, "Usual dose (optional):", "500 mg"); type(it, "Times a day:", "2") }
        assertEquals("Added Metformin.", dialogText())
        answer(DialogInterface.BUTTON_POSITIVE)
        val again = open(MedicinesActivity::class.java)
        assertEquals("Metformin, 500 mg, 2 times a day", views(again).filterIsInstance<RadioButton>().first().text.toString())
        // Once this choice is picked, a medicine is written as name and dose, which sets up the
        // question about changing log entries.
        find(again, RadioButton::class.java, "The name and usual dose, such as Metformin 500 mg").performClick()
        // Only the first entry has a line equal to "Metformin 500 mg", so 1 entry is counted, and
        // "Metformin 500 mg twice" is left as it is.
        Native.addEntry(2026, 12, 1, "8:00 AM", "Metformin 500 mg\nToast")
        Native.addEntry(2026, 12, 1, "9:00 AM", "Metformin 500 mg twice")
        val changed = edit(again, "Edit") { type(it, "Usual dose (optional):", "1000 mg") }
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("1 entry in your log has \"Metformin 500 mg\". Change them to \"Metformin 1000 mg\" too?", dialogText())
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Changed 1 log entry.", dialogText())
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(changed.isFinishing)
        assertEquals(listOf("Metformin 1000 mg\u001eToast", "Metformin 500 mg twice"), File(data, "food log.txt").readLines().map { it.substringAfter("\t") })
        val last = open(MedicinesActivity::class.java)
        press(last, "Remove")
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Removed \"Metformin\" from your medicines.", dialogText())
    }

    @Test
    fun eachBoxToFixAndNames() {
        assertTrue(Native.medicineSave("", "Insulin", "", 0, "2", "1111111").startsWith("SAVED"))
        // Each case breaks one box: a blank name, a dose holding ";", times given in words, and
        // all seven day flags off with 1 as the schedule argument.
        val fixes = listOf(listOf(" ", "", "0", "1", "1111111") to "name", listOf("A", "5; mg", "0", "1", "1111111") to "dose",
            listOf("A", "", "0", "twice", "1111111") to "times", listOf("A", "", "1", "", "0000000") to "days")
        for ((f, box) in fixes)
            assertEquals(box, Native.medicineSave("", f[0], f[1], f[2].toInt(), f[3], f[4]).split("\n")[1])
        // "insulin" matches the saved "Insulin" regardless of case, so it comes back SAME.
        assertTrue(Native.medicineSave("", "insulin", "", 3, "", "").startsWith("SAME"))
        // An old record that isn't saved comes back GONE.
        assertTrue(Native.medicineSave("Gone; ; once a day", "Gone", "", 0, "1", "").startsWith("GONE"))
        // The seven flags "1000100" put days 1 and 5 on, which gives Monday and Friday in place of
        // "2 times a day".
        assertEquals("Insulin; ; on Monday, Friday", Native.medicineSave("Insulin; ; 2 times a day", "Insulin", "", 1, "", "1000100").split("\n")[1])
    }

    @Test
    fun pickMedicinesIntoAnEntry() {
        Native.medicineSave("", "Metformin", "500 mg", 0, "2", "")
        Native.medicineSave("", "Lisinopril", "10 mg", 0, "1", "")
        val entry = open(EntryActivity::class.java)
        press(entry, "My medicines")
        val asked = shadowOf(entry).nextStartedActivity
        val pick = open(MedicinesActivity::class.java, asked)
        find(pick, CheckBox::class.java, "Metformin 500 mg").isChecked = true
        find(pick, CheckBox::class.java, "Lisinopril 10 mg").isChecked = true
        press(pick, "Add to my entry")
        shadowOf(entry).receiveResult(asked, Activity.RESULT_OK, shadowOf(pick).resultIntent)
        // Only the names of the checked medicines go into the entry, one per line, in list order.
        assertEquals("Metformin\nLisinopril", box(entry, "Entry (what you ate, medicine, a sensor change, or anything else):").text.toString())
    }

    @Test
    fun lookUpAName() {
        val rxNav = RxNav()
        try {
            // The app is pointed at the local server, and the finally block stops the server even
            // when an assertion fails.
            setting("medicine server", rxNav.address)
            val screen = open(MedLookupActivity::class.java)
            type(screen, "Name to look up:", "METFOR")
            press(screen, "Search")
            // The first search asks for consent, and answering yes sends it.
            assertTrue(dialogText().contains("sends what you typed to the U.S. National Library of Medicine"))
            answer(DialogInterface.BUTTON_POSITIVE)
            // More than two buttons means Search plus at least two results.
            waitUntil { views(screen).filterIsInstance<Button>().size > 2 }
            val names = views(screen).filterIsInstance<Button>().map { it.text.toString() }
            assertEquals(listOf("Search", "metformin", "metformin hydrochloride 500 MG Oral Tablet"), names.take(3))
            type(screen, "Name to look up:", "pizzazz")
            press(screen, "Search")
            waitUntil { dialog().isShowing }
            assertEquals("No medicine names match \"pizzazz\". Check the spelling, or type part of the name.", dialogText())
            answer(DialogInterface.BUTTON_POSITIVE)
            // A misspelled name still brings back the right name and at least one product with "
            // MG " in it.
            for ((typo, name) in listOf("glipizde" to "glipizide", "metfromin" to "metformin")) {
                type(screen, "Name to look up:", typo)
                press(screen, "Search")
                waitUntil { views(screen).filterIsInstance<Button>().any { it.text.toString() == name } }
                assertTrue(views(screen).filterIsInstance<Button>().any { it.text.startsWith("$name ") && it.text.contains(" MG ") })
            }
            press(screen, "metformin hydrochloride 500 MG Oral Tablet")
            // Pressing a result gives it back to the caller in the "name" extra.
            assertEquals("metformin hydrochloride 500 MG Oral Tablet", shadowOf(screen).resultIntent.getStringExtra("name"))
            assertTrue(Native.medLookup("zzz").startsWith("NONE"))
        } finally {
            rxNav.stop()
        }
    }

    @Test
    fun aLookupWhenTheServiceIsDown() {
        // The server is stopped before it is used, so its address refuses connections.
        val rxNav = RxNav().apply { stop() }
        setting("medicine server", rxNav.address)
        // With consent recorded beforehand, the first dialog is the connection error.
        Native.medLookupAgreed()
        val screen = open(MedLookupActivity::class.java)
        type(screen, "Name to look up:", "aspirin")
        press(screen, "Search")
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("The name couldn't be looked up, because no connection could be made, so this phone may not be connected to the internet.", dialogText())
    }

    @Test
    fun medicineDosesWaitForAMedicine() {
        val readings = open(MenuActivity::class.java, Intent(app, MenuActivity::class.java).putExtra(MenuActivity.MENU, "Readings"))
        press(readings, "Medicine doses")
        assertTrue(dialogText().startsWith("You have no medicines yet."))
        Native.medicineSave("", "Insulin", "", 3, "", "")
        // Once a medicine exists, dosesReady returns empty.
        assertEquals("", Native.dosesReady())
    }
}
