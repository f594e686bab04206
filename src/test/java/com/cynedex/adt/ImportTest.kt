/*
 * Robolectric tests that drive the import screens and the checks for new files in a watched
 * folder, then back up and restore the app's data. They assert on two things: the text the screens
 * show and the lines written to readings.txt under data. A file reaches ImportActivity in one of
 * two ways: it is picked after "Choose a file", or its path arrives in the FILE extra. The screen
 * then shows a summary, and pressing Import writes the readings. Native calls change settings and
 * query state directly, between the steps the screens drive.
 */
package com.cynedex.adt

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Import data, looking for new files, backing up and restoring. */
class ImportTest : AppTest() {
    /**
     * Joins every text on the screen with newlines, so contains() can match a whole sentence
     * wherever it sits among the views.
     */
    private fun shown(a: ImportActivity) = texts(a).joinToString("\n")

    @Test
    fun importAChosenFile() {
        val screen = open(ImportActivity::class.java)
        assertTrue(shown(screen).contains("You have no readings yet."))
        press(screen, "Choose a file")
        // The numbers become reading times in minutes after midnight: 5, 10 and 15 give 3 readings
        // from 12:05 AM to 12:15 AM, as the next assertion shows.
        pick(screen, dexcomFile("clarity.csv", 5, 10, 15))
        assertTrue(shown(screen).contains("clarity.csv is a Dexcom Clarity export with 3 readings, from Tuesday, December 1, 2026 at 12:05 AM to Tuesday, December 1, 2026 at 12:15 AM. 3 of them are new."))
        press(screen, "Import")
        assertTrue(shown(screen).contains("Imported 3 new readings."))
        assertTrue(shown(screen).contains("You have 3 readings, from Tuesday, December 1, 2026 to Tuesday, December 1, 2026."))
        // Before the settings change below, no button starting with "Open " is on the screen.
        assertFalse(texts(screen).any { it.startsWith("Open ") })
        Native.settingsSave(3, "", 0, "", intArrayOf(0, 0, 1), "70", "180", "70")
        // A newly opened screen reflects the saved settings, so a fresh ImportActivity is opened
        // rather than reusing screen.
        assertTrue(texts(open(ImportActivity::class.java)).contains("Open LibreView, where your readings are exported"))
        // The leading digits of the first line vary from run to run, so they are replaced with
        // 1000 and only the value 120 and the source "automatic" are really compared.
        assertEquals("1000\t120\tautomatic", File(data, "readings.txt").readLines()[0].replace(Regex("^\\d+"), "1000"))
    }

    @Test
    fun aFileWithTwoDevicesAsksWhich() {
        // The path goes in through the FILE extra, so the screen reads the file as it is created,
        // with no picking step.
        val controller = Robolectric.buildActivity(ImportActivity::class.java,
            Intent(app, ImportActivity::class.java).putExtra(ImportActivity.FILE, libreViewFile().path)).setup()
        val screen = controller.get()
        // Runs the posted work so that the device question is showing before its list is read.
        idle()
        val items = dialog().listView.adapter
        assertEquals(listOf("FreeStyle Libre 3 (serial AAA1)", "FreeStyle Libre 2 (serial BBB2)", "All of them"),
            (0 until items.count).map { items.getItem(it).toString() })
        // Index 1 is the second device, serial BBB2, which holds the 2 readings named in the
        // summary.
        shadowOf(dialog()).clickOnItem(1)
        idle()
        assertTrue(shown(screen).contains("with 2 readings, from the FreeStyle Libre 2 (serial BBB2)"))
        press(screen, "Import")
        // substringAfter drops the leading field of each line, leaving the value and source of the
        // two readings from the chosen device.
        assertEquals(listOf("150\tautomatic", "160\tfinger stick"), File(data, "readings.txt").readLines().map { it.substringAfter("\t") })
        // Turned twice, the screen doesn't read the imported file again.
        repeat(2) { controller.recreate(); idle() }
        // Had the FILE extra been read again after the import, the device dialog would be showing
        // here.
        assertFalse(dialog().isShowing)
        // None of the devices means all of them; what is kept already isn't added twice.
        assertTrue(Native.readFile(libreViewFile().path, intArrayOf(-1)).endsWith("2 of them are new."))
    }

    @Test
    fun nothingIsAddedTwice() {
        import(dexcomFile("a.csv", 5, 10))
        val again = open(ImportActivity::class.java,
            Intent(app, ImportActivity::class.java).putExtra(ImportActivity.FILE, dexcomFile("b.csv", 10, 5, 10).path))
        assertEquals(ImportActivity.NO_NEW_READINGS, dialogText())
        // Answering the no-new-readings message closes the screen, and readings.txt still has only
        // the 2 lines from a.csv.
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(again.isFinishing)
        assertEquals(2, File(data, "readings.txt").readLines().size)
    }

    @Test
    fun mmolValuesAreKeptAsMgdl() {
        import(dexcomFile("mmol.csv", 5, unit = "mmol/L", value = "5.5"))
        // The second tab field holds mg/dL: 5.5 mmol/L times the usual factor of about 18 is 99.
        assertEquals("99", File(data, "readings.txt").readLines()[0].split("\t")[1])
    }

    @Test
    fun aFileThatHoldsNoReadingsIsSkipped() {
        val screen = open(ImportActivity::class.java)
        press(screen, "Choose a file")
        // The file's two lines look like no readings export, so the summary says it will be
        // skipped and no Import button is offered.
        pick(screen, File(app.cacheDir, "notes.csv").apply { writeText("Shopping,list\nmilk,eggs\n") })
        assertTrue(shown(screen).contains("notes.csv isn't a Dexcom Clarity or LibreView readings file, or a copy of this app's data. It will be skipped."))
        assertTrue(shown(screen).contains("Nothing will be imported."))
        assertFalse(texts(screen).contains("Import"))
    }

    private fun lookIn(folder: File) {
        // Creates the folder first, then stores its path with phoneSettingsSave so the checks
        // below look in it.
        folder.mkdirs()
        Native.phoneSettingsSave(intArrayOf(0, 100, 1, 2), folder.path)
    }

    @Test
    fun aNewFileInDownloadIsOfferedWhenTheAppOpens() {
        val folder = File(app.cacheDir, "Download")
        lookIn(folder)
        dexcomFile("old.csv", 5).copyTo(File(folder, "clarity.csv"))
        Native.agreementRecord()
        open(MainActivity::class.java)
        // old.csv has one reading, at minute 5, and it is copied in as clarity.csv, so the
        // question names clarity.csv and 1 new reading.
        assertEquals("The file clarity.csv in your Download folder has 1 new reading. Import it now?", dialogText())
        answer(DialogInterface.BUTTON_NEGATIVE)
        // After the offer is declined, watchCheck(0) is empty, so the same file isn't offered
        // again.
        assertEquals("", Native.watchCheck(0))
    }

    @Test
    fun theAlarmNotifiesOfANewFileOnce() {
        val folder = File(app.cacheDir, "Download")
        lookIn(folder)
        dexcomFile("clarity.csv", 5, 10).copyTo(File(folder, "clarity.csv"))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Calls the receiver directly with an empty Intent, which runs the new-file check that the
        // alarm would run.
        WatchReceiver().onReceive(app, Intent())
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, notices.size)
        // The notice's tap intent carries the found file's path in FILE, so tapping opens the
        // import for that file.
        val tap = shadowOf(notices[0].contentIntent).savedIntent
        assertEquals(File(folder, "clarity.csv").path, tap.getStringExtra(ImportActivity.FILE))
        // watchCheck(1) is empty once the notice is posted, while watchCheck(0) still begins with
        // the file's path.
        assertEquals("", Native.watchCheck(1))
        assertTrue(Native.watchCheck(0).startsWith(File(folder, "clarity.csv").path))
    }

    @Test
    fun aBackupBringsBackWhatItHolds() {
        import(dexcomFile("a.csv", 5, 10))
        val backup = open(BackupActivity::class.java)
        press(backup, "Save the backup")
        // The save runs while the test waits, and idle() then runs whatever it posted, which
        // includes the result dialog.
        Thread.sleep(500)
        idle()
        assertTrue(dialogText().startsWith("Your backup was saved in your Download folder"))
        val zip = downloads.walk().first { it.name.endsWith(".zip") }
        // Deleting data and calling Native.start again leaves the app with no readings, so the
        // import below starts from empty.
        data.deleteRecursively()
        Native.start(app.filesDir.path)
        val screen = open(ImportActivity::class.java)
        press(screen, "Choose a file")
        pick(screen, zip)
        // The zip is recognized as the app's own data, holding the 2 readings of a.csv.
        assertTrue(shown(screen).contains("This is a copy of Accessible Diabetes Tracker's data. It has 2 readings"))
        press(screen, "Import")
        assertEquals(2, File(data, "readings.txt").readLines().size)
    }

    @Test
    fun restorePutsABackupBack() {
        import(dexcomFile("a.csv", 5))
        import(dexcomFile("b.csv", 10))
        // Importing b.csv saved the one-reading state as a backup, and that backup is the single
        // choice offered here.
        val screen = open(RestoreActivity::class.java)
        val choice = views(screen).filterIsInstance<RadioButton>().single()
        assertTrue(choice.text.startsWith("your readings as they were on "))
        assertTrue(choice.text.endsWith(", 1 reading"))
        press(screen, "Restore")
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(dialogText().endsWith("are back. What was there before is saved as a backup, so you can undo this."))
        assertEquals(1, File(data, "readings.txt").readLines().size)
        answer(DialogInterface.BUTTON_POSITIVE)
        // The 2 readings from before the restore became a second backup, so two choices are now
        // listed.
        assertEquals(2, views(screen).filterIsInstance<RadioButton>().size)
    }
}
