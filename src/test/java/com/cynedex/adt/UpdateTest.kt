package com.cynedex.adt

import android.content.DialogInterface
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Updates, with the update server's stand-in on this machine. */
class UpdateTest : AppTest() {
    private val folder = File(app.cacheDir, "updates").apply {
        deleteRecursively(); mkdirs()
        File(this, "version.txt").writeText("2\n1.1\nadt-1.1.apk\nReminders can ring through Do Not Disturb.\n")
        File(this, "adt-1.1.apk").writeBytes(ByteArray(2048) { it.toByte() })
    }
    private val updates = UpdateServer(folder)

    @Before
    fun pointAtIt() {
        setting("update server", updates.address)
        Native.agreementRecord()
        Native.weeklyDue()
    }

    @After
    fun stop() = updates.stop()

    @Test
    fun whenTheAppOpens() {
        val first = open(MainActivity::class.java)
        val question = next(first, UpdateActivity::class.java)
        assertTrue(texts(question).contains("Checking for updates"))
        press(question, "Ask me first")
        answer(DialogInterface.BUTTON_POSITIVE)
        val main = open(MainActivity::class.java)
        waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val offer = next(main, UpdateActivity::class.java)
        assertTrue(texts(offer).contains("Version 1.1 is out, a download of 2 KB. You have version 1.0."))
        press(offer, "Skip this version")
        assertTrue(Native.updateCheck(1, "1.0", 1).startsWith("SKIPPED"))
        assertEquals("", Native.updateStart(1, "1.0", ""))
    }

    @Test
    fun updatedOnceAfterAnUpdateAndTheQuestionUntilChosen() {
        val log = "Version 1.1\n\nReminders can ring through Do Not Disturb.\n\nVersion 1.0\n\nThe first version.\n"
        assertTrue(Native.updateStart(1, "1.0", log).startsWith("QUESTION"))
        assertTrue(Native.updateStart(2, "1.1", log).endsWith("What's new:\nReminders can ring through Do Not Disturb.\n"))
        assertTrue(Native.updateStart(2, "1.1", log).startsWith("QUESTION"))
        Native.updateChosen(0)
        assertEquals("", Native.updateStart(2, "1.1", log))
        assertTrue(Native.updateCheck(2, "1.1", 0).startsWith("NEWEST\nYou have the newest version, 1.1."))
    }

    @Test
    fun checkForUpdatesAndInstall() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val help = open(MenuActivity::class.java, Intent(app, MenuActivity::class.java).putExtra(MenuActivity.MENU, "Help"))
        press(help, "Check for updates")
        waitUntil { shadowOf(help).peekNextStartedActivity() != null }
        val offer = next(help, UpdateActivity::class.java)
        press(offer, "Yes, update now")
        waitUntil { offer.isFinishing }
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        assertEquals(2048, File(ReportFiles.folder(app), "adt-1.1.apk").length())
    }

    @Test
    fun aDownloadThatFails() {
        assertTrue(Native.updateCheck(1, "1.0", 0).startsWith("NEWER"))
        File(folder, "adt-1.1.apk").delete()
        val offer = open(UpdateActivity::class.java, Intent(app, UpdateActivity::class.java).putExtra(UpdateActivity.KIND, UpdateActivity.OFFER))
        press(offer, "Yes, update now")
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("The update couldn't be downloaded, because the update server answered with an error (status 404).", dialogText())
    }
}
