/*
 * Robolectric tests for log entries, favorites and the My log report. Most of them add entries
 * through Native.addEntry and then check either the screens or the text that Native returns. The
 * search, listing and change functions return tab- and newline-separated rows under a first header
 * line. Entries and favorites keep their inner line breaks, which are shown joined by "; " in the
 * report.
 */
package com.cynedex.adt

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The log: entries, favorites, My log. */
class LogTest : AppTest() {
    /**
     * The box is found by its label, so this text must match the screen's label exactly.
     */
    private val entryBox = "Entry (what you ate, medicine, a sensor change, or anything else):"
    private fun today() = Native.entryNow().split("\n")
    /**
     * The year and month come from today, and day defaults to today's, so the days 1, 2 and 3 used
     * below fall in the current month.
     */
    private fun add(time: String, words: String, day: Int = today()[2].toInt()) =
        Native.addEntry(today()[0].toInt(), today()[1].toInt(), day, time, words)

    @Test
    fun addALogEntryWithAFavorite() {
        Native.favoriteSave(0, "", "coffee")
        val entry = open(EntryActivity::class.java)
        type(entry, "Time:", "8:15 am")
        type(entry, entryBox, "eggs")
        press(entry, "Favorites")
        val asked = shadowOf(entry).nextStartedActivity
        val favorites = open(FavoritesActivity::class.java, asked)
        press(favorites, "coffee")
        // The chosen favorite is added to the box on its own line, after the "eggs" already typed.
        shadowOf(entry).receiveResult(asked, Activity.RESULT_OK, shadowOf(favorites).resultIntent)
        assertEquals("eggs\ncoffee", box(entry, entryBox).text.toString())
        press(entry, "Save as a favorite")
        // The favorite screen opens from the entry with the entry's words, so saving keeps
        // "eggs\ncoffee" as one favorite.
        val favorite = next(entry, FavoriteEditActivity::class.java)
        press(favorite, "Save")
        assertEquals("Saved as a favorite.", dialogText())
        press(entry, "Save")
        // The time was typed as "8:15 am" and is saved as "8:15 AM".
        assertEquals("Saved your entry for 8:15 AM on ${Native.dayWords(today()[0].toInt(), today()[1].toInt(), today()[2].toInt())}." +
            "\n\nWould you like to add another entry?", dialogText())
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(entry.isFinishing)
        assertTrue(Native.favorites(0).endsWith("coffee\u001eeggs\ncoffee"))
    }

    @Test
    fun editAndRemoveLogEntries() {
        add("8:00 AM", "Eggs and toast")
        add("12:30 PM", "Soup")
        val list = open(LogEntriesActivity::class.java)
        val rows = views(list).filterIsInstance<RadioButton>().map { it.text.toString() }
        assertEquals(2, rows.size)
        // Rows come newest first, so the 12:30 PM entry is row 0, and it is the one that is edited
        // and removed.
        assertTrue(rows[0].endsWith("12:30 PM: Soup"))
        press(list, "Edit")
        val edit = next(list, EntryActivity::class.java)
        assertEquals("Soup", box(edit, entryBox).text.toString())
        type(edit, entryBox, "Soup and bread")
        press(edit, "Save")
        assertTrue(dialogText().startsWith("Changed the entry for 12:30 PM on "))
        press(list, "Remove")
        assertTrue(dialogText().startsWith("Remove the entry for 12:30 PM on "))
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(dialogText().startsWith("Removed the entry for 12:30 PM"))
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(1, views(list).filterIsInstance<RadioButton>().size)
        // Removing an entry leaves a backup of the log, named from "food log ", in Backups.
        assertTrue(data.resolve("Backups").list()!!.any { it.startsWith("food log ") })
    }

    @Test
    fun searchKeepsEntriesHoldingEveryWord() {
        add("8:00 AM", "Eggs and TOAST")
        add("9:00 AM", "toast with jam")
        // Every word must appear, in any case: "Eggs and TOAST" matches, but "toast with jam"
        // lacks eggs. That leaves the header plus 1 row.
        val found = Native.logEntries("toast eggs").split("\n")
        assertEquals(2, found.size)
        assertTrue(found[1].endsWith("Eggs and TOAST"))
        assertTrue(Native.logEntries("pizza").startsWith("NONE"))
    }

    @Test
    fun timesThatCantBeRead() {
        // Rejected: hour 25, a 13 with pm, one-digit minutes, a word, a bare hour, and hour 0 with
        // am. The time is the assertion's message, so a failure names it.
        for (time in listOf("25:00", "13 pm", "3:7", "noon", "3", "0 am"))
            assertTrue(time, add(time, "tea").startsWith("TIME"))
        // Accepted: an hour with pm, minutes with no space before pm, a 24-hour time, and 12:05
        // AM.
        for (time in listOf("3 pm", "3:45pm", "15:45", "12:05 AM"))
            assertTrue(time, add(time, "tea").startsWith("SAVED"))
        // Words of only spaces and line breaks fail as WORDS.
        assertTrue(add("3 pm", "  \n ").startsWith("WORDS"))
    }

    @Test
    fun anEntryEditedToAnotherDayMoves() {
        add("8:00 AM", "first", 1)
        add("8:00 AM", "second", 2)
        // The entry moves to day 3 at 9:00 AM. The second line of SAVED matches the second field
        // of the newest row, so the moved entry now lists first.
        val change = Native.logEntryChange(0, today()[0].toInt(), today()[1].toInt(), 3, "9:00 AM", "first")
        assertTrue(change.startsWith("SAVED\n"))
        val newest = Native.logEntries("").split("\n")[1].split("\t")
        assertEquals(change.split("\n")[1], newest[1])
        assertTrue(newest[2].endsWith("9:00 AM: first"))
        // With 7 as the first argument, when only two entries exist, the change fails with ERROR.
        assertTrue(Native.logEntryChange(7, 2026, 1, 1, "9:00 AM", "x").startsWith("ERROR"))
    }

    @Test
    fun favoriteMealsAndActivities() {
        val list = open(FavoritesActivity::class.java)
        press(list, "Add a favorite")
        val add = next(list, FavoriteEditActivity::class.java)
        // The words are trimmed, the blank line is dropped, and the message shows the lines joined
        // by a space.
        type(add, "Favorite's words:", " oatmeal \n\n berries ")
        press(add, "Save")
        assertEquals("Added the favorite \"oatmeal berries\".", dialogText())
        // The same lines without the padding count as a duplicate.
        assertEquals("That's already one of your favorites.", Native.favoriteSave(0, "", "oatmeal\nberries"))
        // With first argument 1, runs of spaces shrink to one and lines are joined by a space, as
        // favorites(1) shows.
        assertEquals("", Native.favoriteSave(1, "", "brisk   walk\noutside"))
        assertEquals("FAVORITES\nbrisk walk outside", Native.favorites(1))
        assertEquals("FAVORITES\noatmeal\nberries", Native.favorites(0))
        // Giving old words that no favorite has, here "gone", gets a "no longer" message back.
        assertTrue(Native.favoriteSave(0, "gone", "x").contains("no longer"))
        val again = open(FavoritesActivity::class.java)
        press(again, "Remove")
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Removed the favorite \"oatmeal berries\".", dialogText())
        assertEquals("FAVORITES\n", Native.favorites(0))
    }

    @Test
    fun myLogShowsEntriesByDay() {
        // With no entries, the report text is empty.
        assertEquals("", Native.foodLogText())
        add("8:00 AM", "Eggs", 1)
        add("1:00 PM", "Salad\nwater", 2)
        add("7:00 AM", "Tea", 2)
        val report = open(ReportActivity::class.java, Intent(app, ReportActivity::class.java).putExtra(ReportActivity.WHICH, "My log"))
        val shown = texts(report)
        val second = shown.indexOf(Native.dayWords(today()[0].toInt(), today()[1].toInt(), 2))
        // Days list newest first, times within a day list earliest first, and the two-line entry
        // shows as "Salad; water".
        assertEquals(listOf("7:00 AM: Tea", "1:00 PM: Salad; water", Native.dayWords(today()[0].toInt(), today()[1].toInt(), 1), "8:00 AM: Eggs"),
            shown.subList(second + 1, second + 5))
    }
}
