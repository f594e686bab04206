/*
 * Checks app start, the menus, Settings, the crash offer and Help, through the AppTest screen
 * helpers and direct Native calls. Until an agreement is recorded, the main screen is followed by
 * the agreement screen, so tests that need other dialogs first call Native.agreementRecord. Native
 * replies are split on newlines; for Settings the second line names the box to fix.
 */
package com.cynedex.adt

import android.app.Activity
import android.app.AppOpsManager
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** The app starts, its menus, Settings, the crash offer and Help. */
class StartTest : AppTest() {
    private fun choose(a: Activity, label: String) = find(a, RadioButton::class.java, label).performClick()

    @Test
    fun theAgreementComesFirstThenTheMainScreen() {
        // No agreement has been recorded, so the agreement screen opens after the main screen.
        val main = open(MainActivity::class.java)
        val shown = texts(main)
        assertTrue(shown.containsAll(listOf("File", "Readings", "Add", "Tools", "Help", "Android version: 1.0.")))
        val agreement = next(main, AgreementActivity::class.java)
        assertTrue(texts(agreement).any { it.contains("not a medical device") })
        press(agreement, "Start")
        // Start without the box ticked only raises a dialog.
        assertTrue(dialogText().startsWith("Please check the box"))
        answer(DialogInterface.BUTTON_POSITIVE)
        tick(agreement, "I have read this page and I agree to it.")
        press(agreement, "Start")
        assertTrue(agreement.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(agreement).resultCode)
        assertTrue(AgreementActivity.agreed())
    }

    @Test
    fun eachMenuListsItsEntries() {
        // Each menu's first entry and last entry before Close.
        val expected = mapOf(
            "File" to listOf("Import data", "Back up my data"),
            "Readings" to listOf("Latest reading", "Weekly summary"),
            "Add" to listOf("Add log entry", "Reminders"),
            "Tools" to listOf("Food lookup", "Settings"),
            "Help" to listOf("Open the manual", "About"),
        )
        // Entries without Close, so Readings has 12 + 1 = 13 buttons.
        val counts = mapOf("File" to 5, "Readings" to 12, "Add" to 13, "Tools" to 5, "Help" to 6)
        for ((menu, ends) in expected) {
            val screen = open(MenuActivity::class.java, Intent(app, MenuActivity::class.java).putExtra(MenuActivity.MENU, menu))
            val buttons = views(screen).filterIsInstance<Button>().map { it.text.toString() }
            assertEquals(listOf(ends[0]), buttons.take(1))
            assertEquals(listOf(ends[1], "Close"), buttons.takeLast(2))
            assertEquals(counts[menu]!! + 1, buttons.size)
        }
    }

    @Test
    fun settingsSaveAndComeBack() {
        // The note is shown until a sensor is chosen; after this save it is empty.
        assertTrue(Native.noSensorNote().isNotEmpty())
        val settings = open(SettingsActivity::class.java)
        choose(settings, "Dexcom G7, worn 10 and a half days")
        tick(settings, "Look up foods at the USDA's FoodData Central")
        type(settings, "Your USDA key:", "my-key")
        tick(settings, "Show glucose in mmol/L instead of mg/dL")
        // Ticking mmol/L rewrites the range boxes: 70 / 18 ≈ 3.9 and 180 / 18 = 10.0.
        assertEquals("3.9", box(settings, "Low end of my target range:").text.toString())
        assertEquals("10.0", box(settings, "High end of my target range:").text.toString())
        type(settings, "Email address sent with problem reports (optional):", "me@example.com")
        choose(settings, "Latest reading")
        press(settings, "Save")
        assertEquals("Your settings were saved.", dialogText())
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(settings.isFinishing)

        val again = open(SettingsActivity::class.java)
        assertTrue(find(again, RadioButton::class.java, "Dexcom G7, worn 10 and a half days").isChecked)
        assertTrue(find(again, RadioButton::class.java, "Latest reading").isChecked)
        assertTrue(find(again, CheckBox::class.java, "Show glucose in mmol/L instead of mg/dL").isChecked)
        assertEquals("my-key", box(again, "Your USDA key:").text.toString())
        assertEquals("3.9", box(again, "Low end of my target range:").text.toString())
        // The first line of problemStart holds the saved email address.
        assertEquals("me@example.com", Native.problemStart().substringBefore("\n"))
        assertEquals("", Native.noSensorNote())
        assertEquals("1", Native.phoneSettings().substringBefore("\n"))
    }

    @Test
    fun lookingForFilesAsksForAllFilesAccess() {
        // Marks all-files access as refused, so the app sees it is missing and asks for it.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)
        val settings = open(SettingsActivity::class.java)
        tick(settings, "Look for new readings files in my Download folder by itself")
        press(settings, "Save")
        // Positive starts the permission screen, and a cancelled result brings the STILL_OFF text.
        assertEquals(WatchAlarms.WHY, dialogText())
        answer(DialogInterface.BUTTON_POSITIVE)
        val asked = shadowOf(settings).nextStartedActivity
        shadowOf(settings).receiveResult(asked, Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(dialogText().endsWith(WatchAlarms.STILL_OFF))
        assertEquals("1", Native.phoneSettings().split("\n")[2])
    }

    @Test
    fun closingSettingsAfterAChangeAsksFirst() {
        val settings = open(SettingsActivity::class.java)
        // With nothing changed, Close ends the screen at once; after a change it asks and stays
        // open.
        press(settings, "Close")
        assertTrue(settings.isFinishing)
        val changed = open(SettingsActivity::class.java)
        type(changed, "Your USDA key:", "typed")
        press(changed, "Close")
        assertEquals("Close without saving your settings?", dialogText())
        assertFalse(changed.isFinishing)
    }

    @Test
    fun settingsNameTheBoxToFix() {
        // Each input breaks one rule, and the reply names the box: "me@" is not an address, an
        // empty key with the third argument 1, a low of 20, a low of 120 over a high of 100, and
        // an all-day goal of 101.
        val cases = listOf(
            listOf("me@", "", "70", "180", "70") to "email",
            listOf("", "", "70", "180", "70") to "key",
            listOf("", "k", "20", "180", "70") to "low",
            listOf("", "k", "120", "100", "70") to "high",
            listOf("", "k", "70", "180", "101") to "allDay",
        )
        for ((typed, fix) in cases) {
            val reply = Native.settingsSave(1, typed[0], 1, typed[1], intArrayOf(0, 0, 1), typed[2], typed[3], typed[4])
            assertEquals(fix, reply.split("\n")[1])
        }
        val settings = open(SettingsActivity::class.java)
        type(settings, "Email address sent with problem reports (optional):", "not an address")
        press(settings, "Save")
        assertTrue(dialogText().contains("isn't an email address"))
        answer(DialogInterface.BUTTON_POSITIVE)
        // After the dialog, focus goes to the box that needs fixing.
        assertTrue(box(settings, "Email address sent with problem reports (optional):").hasFocus())
    }

    @Test
    fun rangeInUnitsRewritesWhatCanBeRead() {
        assertEquals("3.9\n10.0", Native.rangeInUnits("70", "180", 1))
        assertEquals("70\n180", Native.rangeInUnits("3.9", "10", 0))
        // Text that cannot be read, such as "low", is kept as typed, while 10.0 still becomes 180.
        assertEquals("low\n180", Native.rangeInUnits("low", "10.0", 0))
    }

    @Test
    fun aNewTextSizeRebuildsTheScreens() {
        Native.agreementRecord()
        // A main screen built before the change checks that pause and resume apply the new text
        // size.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val settings = open(SettingsActivity::class.java)
        choose(settings, "150 percent")
        press(settings, "Save")
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(150, TextSize.percent(app))
        controller.pause().resume()
        idle()
        // 150 percent becomes a font scale of 1.5.
        assertEquals(1.5f, controller.get().resources.configuration.fontScale, 0.01f)
    }

    @Test
    fun theCrashOfferLeadsToReportAProblem() {
        Native.agreementRecord()
        // A crash file in the data folder makes the main screen offer a problem report.
        File(data, "app crashed.txt").writeText("java.lang.IllegalStateException: broken at A.b line 3")
        val main = open(MainActivity::class.java)
        assertTrue(dialogText().startsWith("The app closed unexpectedly"))
        answer(DialogInterface.BUTTON_POSITIVE)
        val problem = next(main, ProblemActivity::class.java)
        val include = find(problem, CheckBox::class.java, "Include the problem log")
        assertTrue(include.isChecked && include.isEnabled)
        assertTrue(Native.problemLogText().contains("broken at A.b line 3"))
        // Clears dialogs so the check below sees only those from the second open; the offer is
        // made once.
        ShadowAlertDialog.reset()
        open(MainActivity::class.java)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun noCrashOfferOnceAskingIsOff() {
        Native.crashAskOff()
        File(data, "app crashed.txt").writeText("java.lang.Error: gone")
        // With asking off, no offer is made, yet the crash still reaches the problem log.
        assertEquals("0", Native.crashOffer())
        assertTrue(Native.problemLogText().contains("java.lang.Error: gone"))
    }

    @Test
    fun helpShowsAboutAndTheChangeLog() {
        val help = open(MenuActivity::class.java, Intent(app, MenuActivity::class.java).putExtra(MenuActivity.MENU, "Help"))
        press(help, "About")
        assertTrue(dialogText().startsWith("Accessible Diabetes Tracker, version 1.0."))
        press(help, "Open the change log")
        val log = next(help, ReportActivity::class.java)
        assertTrue(texts(log).contains("Version 1.0"))
    }

    @Test
    fun settingsOpenTheProblemLogAndTheAgreement() {
        // Accented letters and an emoji outside the Basic Multilingual Plane must come back
        // unchanged.
        Native.problemLogInfo("café ☕ 😀 broke")
        val settings = open(SettingsActivity::class.java)
        press(settings, "Problem log")
        val log = next(settings, ReportActivity::class.java)
        assertTrue(texts(log).any { it.endsWith(": café ☕ 😀 broke") })
        press(settings, "Agreement")
        val agreement = next(settings, AgreementActivity::class.java)
        assertTrue(texts(agreement).contains("Close"))
        // Opened from Settings, the agreement offers Close and no Start.
        assertFalse(texts(agreement).contains("Start"))
    }

    @Test
    fun dayWordsNameTheWeekday() {
        assertEquals("Tuesday, December 15, 2026", Native.dayWords(2026, 12, 15))
        // 2024 is a leap year, so February 29 must be accepted and given its weekday.
        assertEquals("Thursday, February 29, 2024", Native.dayWords(2024, 2, 29))
    }
}
