package com.cynedex.adt

import android.content.DialogInterface
import android.content.Intent
import android.widget.CheckBox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.time.LocalDateTime

/** Syncing with a computer, with the computer's stand-in on this machine. */
class SyncTest : AppTest() {
    private val copy = File(app.cacheDir, "computer").apply { deleteRecursively() }
    private val computer = SyncComputer(copy, "Pat's computer")
    private fun phone() = File(data, "settings.txt").readLines().first { it.startsWith("phone id\t") }.substringAfter("\t")

    @After
    fun stop() = computer.stop()

    private fun keep() {
        setting("sync address", computer.findAddress)
        val found = Native.syncFind().trim().split("\t")
        assertEquals(listOf(computer.key, "Pat's computer"), found.drop(1))
        Native.syncApprove(found[1], 1)
        Native.syncSet(1, "Test phone")
    }

    @Test
    fun turnItOnInSettingsAndGetTheComputersReadings() {
        copy.mkdirs()
        val minutes = LocalDateTime.now().minusMinutes(10).let { it.toLocalDate().toEpochDay() * 1440 + it.hour * 60 + it.minute }
        File(copy, "readings.txt").writeText("$minutes\t144\tautomatic\n")
        setting("sync address", computer.findAddress)
        val settings = open(SettingsActivity::class.java)
        tick(settings, "Sync with my computer")
        waitUntil { dialogText().startsWith("Found Pat's computer") }
        answer(DialogInterface.BUTTON_POSITIVE)
        waitUntil { computer.asking.isNotEmpty() && dialogText().startsWith("On Pat's computer") }
        computer.allow(phone())
        waitUntil(20) { dialogText().startsWith("Synced with Pat's computer.") }
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(find(settings, CheckBox::class.java, "Sync with my computer").isChecked)
        assertTrue(texts(settings).any { it.startsWith("Syncing with Pat's computer. Last synced ") })
        val latest = open(ReportActivity::class.java, Intent(app, ReportActivity::class.java).putExtra(ReportActivity.WHICH, "Latest reading"))
        assertTrue(texts(latest).any { it.startsWith("Your latest reading is 144 mg/dL") })
        assertEquals("From Pat's computer: Imported 1 new reading.\n", Native.syncNotice())
        assertEquals("", Native.syncNotice())
    }

    @Test
    fun askingThenAllowedAndNothingAddedTwice() {
        keep()
        Native.fingerSave(2026, 12, 1, "8:00 AM", "120", 0, -1, -1, 0)
        assertEquals("ASKING\tPat's computer\n", Native.syncNow())
        computer.allow(phone())
        val settings = open(SettingsActivity::class.java)
        assertTrue(texts(settings).contains("Syncing with Pat's computer. Not synced yet."))
        press(settings, "Sync now")
        waitUntil { dialogText().startsWith("Synced with Pat's computer.") }
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(texts(settings).any { it.startsWith("Syncing with Pat's computer. Last synced ") })
        assertEquals("SYNCED\tPat's computer\n", Native.syncNow())
        assertEquals(1, File(copy, "readings.txt").readLines().size)
        assertEquals(1, File(data, "readings.txt").readLines().size)
        Native.fingerSave(2026, 12, 2, "8:00 AM", "130", 0, -1, -1, 0)
        Native.syncSoon()
        waitUntil { File(copy, "readings.txt").readLines().size == 2 }
        assertEquals(2, File(copy, "readings.txt").readLines().size)
    }

    @Test
    fun aComputerThatSaysNo() {
        keep()
        computer.refuse(phone())
        assertEquals("NO\tPat's computer\n", Native.syncNow())
        assertEquals("Pat's computer didn't allow this phone.\n", Native.syncNowWords())
        computer.syncingOn = false
        assertEquals("Syncing is turned off on Pat's computer.\n", Native.syncNowWords())
        Native.syncSet(0, "Test phone")
        assertEquals("", Native.syncStatus())
    }
}
