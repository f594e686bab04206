/*
 * Robolectric tests for the problem-report screen. They run against a local ProblemServer that
 * stores what it receives in a folder, and the "problem server" setting points the app at it. A
 * report is previewed, then sent, or saved under Download when the send fails. The Native problem
 * functions return a code and box name, or the report's text, and the test checks these directly.
 */
package com.cynedex.adt

import android.content.DialogInterface
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Report a problem, with the problem-report stand-in on this machine. */
class ProblemTest : AppTest() {
    private val what = "What happened:"
    private val email = "Your email address, if you'd like a reply:"

    @Test
    fun sendAReportWithTheProblemLog() {
        // The folder is cleared first, so single() sees only this report.
        val reports = ProblemServer(File(app.cacheDir, "reports").apply { deleteRecursively() })
        try {
            setting("problem server", reports.address)
            // This log line is added so the sent report can be checked to end with it.
            Native.problemLogInfo("The import stopped.")
            val screen = open(ProblemActivity::class.java)
            assertTrue(find(screen, CheckBox::class.java, "Include the problem log").isChecked)
            type(screen, what, "The day report was empty.")
            type(screen, email, "pat@example.com")
            press(screen, "Preview")
            assertTrue(texts(screen).containsAll(listOf("What happened: The day report was empty.", "Email: pat@example.com", "Problem log:")))
            press(screen, "Send")
            waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
            assertEquals("Thank you. Your report was sent to the designer.", dialogText())
            val sent = reports.reports().single()
            assertTrue(sent.contains("What happened: The day report was empty.") && sent.endsWith(": The import stopped.\n"))
            // After sending, problemStart gives back the email that was typed, followed by 1.
            assertEquals("pat@example.com\n1", Native.problemStart())
        } finally {
            reports.stop()
        }
    }

    @Test
    fun eachFixAndTheLogLeftOut() {
        // A blank description fails on what, and an address with nothing after @ fails on email.
        assertEquals("what", Native.problemSend("1.0", "phone", " ", "", 1).split("\n")[1])
        assertEquals("email", Native.problemSend("1.0", "phone", "It broke.", "pat@", 1).split("\n")[1])
        Native.problemLogInfo("Something")
        // The last argument decides whether the problem log is added to the report text.
        assertFalse(Native.problemText("1.0", "phone", "It broke.", "", 0).contains("Problem log:"))
        assertTrue(Native.problemText("1.0", "phone", "It broke.", "", 1).contains("Problem log:"))
    }

    @Test
    fun whenTheServerIsDownTheReportIsSaved() {
        // Stopped before use, so the send fails to connect.
        val reports = ProblemServer(File(app.cacheDir, "reports")).apply { stop() }
        setting("problem server", reports.address)
        val screen = open(ProblemActivity::class.java)
        type(screen, what, "It closed.")
        press(screen, "Send")
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertTrue(dialogText().startsWith("The report couldn't be sent, because no connection could be made"))
        answer(DialogInterface.BUTTON_POSITIVE)
        // The first line of problemFileName is the saved file's name, and the file is expected
        // under downloads in Download and then the app's folder.
        val name = Native.problemFileName().lines()[0]
        assertEquals("Saved in your Download folder, in the folder Accessible Diabetes Tracker, as $name. " +
            "You can attach it to an email to problems@adt-developer.example.", dialogText())
        assertTrue(File(downloads, "Download/Accessible Diabetes Tracker/$name").readText().contains("What happened: It closed."))
    }
}
