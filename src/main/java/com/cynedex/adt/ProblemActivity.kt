/*
 * Runs a report-a-problem screen where the user describes what happened, may give an email address
 * for a reply, and chooses whether to include the problem log. Preview shows the report text that
 * Native.problemText builds from those entries. Send passes the same entries to Native.problemSend
 * through inBackground and branches on the first line of its reply. If sending does not succeed,
 * the user can save the report text to the Download folder, with a permission request first when
 * needsWritePermission says one is needed. Cancel, the back button and the back callback all share
 * one path, which does nothing while a send is under way.
 */
package com.cynedex.adt

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.io.File

class ProblemActivity : AppActivity() {

    private lateinit var what: EditText
    private lateinit var email: EditText
    private lateinit var include: CheckBox
    private lateinit var send: Button
    private lateinit var shownHeading: TextView
    private lateinit var shown: Paragraphs

    /**
     * Blocks repeat taps on Send and blocks closing the screen until the reply comes back.
     */
    private var sending = false
    /**
     * Holds the report text as it stood when Send was tapped, so a later save writes that text
     * even if the boxes were edited while the dialog was open.
     */
    private var toSave = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val page = screen(this, "Report a problem")

        // The first line is the remembered email address; the second line is read as the log
        // option.
        val remembered = Native.problemStart().split("\n")
        what = box(
            this, page, "What happened:",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
            4,
        )
        email = box(
            this, page, "Your email address, if you'd like a reply:",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            1,
        )
        email.setText(remembered[0])

        // Both the tick and whether it can be changed follow this flag. When the second line is
        // missing or is anything but "1", the log cannot be included at all.
        val setting = remembered.getOrNull(1) == "1"
        include = CheckBox(this).apply {
            text = "Include the problem log"
            textSize = 20f
            isChecked = setting
            isEnabled = setting
        }
        page.addView(include)

        button(this, page, "Preview") { preview() }
        send = button(this, page, "Send") { send() }
        button(this, page, "Cancel") { cancel() }

        shownHeading = subheading(this, page, "Report as it will be sent")
        // Stays hidden until the first Preview.
        shownHeading.visibility = View.GONE
        shown = Paragraphs(page)

        onBack(this) { cancel() }
        goTo(what)
    }

    private fun version(): String =
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""

    private fun phone(): String {
        val system = Build.VERSION.RELEASE
        val maker = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        return "Android $system ($maker ${Build.MODEL})"
    }

    private fun reportText(): String =
        Native.problemText(
            version(), phone(), what.text.toString(), email.text.toString(),
            if (include.isChecked) 1 else 0,
        )

    private fun preview() {
        shownHeading.visibility = View.VISIBLE
        shown.show(reportText())
        shown.announceHere()
    }

    private fun send() {
        if (sending) return
        sending = true
        send.text = "Sending..."
        toSave = reportText()

        // These values are read before the call goes to inBackground, so the call works with the
        // entries as they stood when Send was tapped.
        val app = version()
        val device = phone()
        val happened = what.text.toString()
        val address = email.text.toString()
        val included = if (include.isChecked) 1 else 0

        inBackground(this, { Native.problemSend(app, device, happened, address, included) }) { outcome ->
            sending = false
            send.text = "Send"

            // The first line is the status. With limit 3, a reply like "FIX\nemail\nThat address
            // looks wrong" moves focus to the email box; any other second line moves it to the
            // description box. The third part keeps any further newlines.
            val parts = outcome.split("\n", limit = 3)
            when (parts[0]) {
                "SENT" -> message(
                    this,
                    "Thank you. Your report was sent to the designer.",
                ) { finish() }

                "FIX" -> message(this, parts[2]) {
                    goTo(if (parts[1] == "email") email else what)
                }

                else -> yesNo(
                    this,
                    parts.drop(1).joinToString("\n") +
                        "\n\nWould you like to save the report as a text file now, " +
                        "so you can email it yourself?",
                    yes = { save() },
                    no = { announceHere(send) },
                )
            }
        }
    }

    private fun save() {
        if (needsWritePermission(this)) {
            // The answer arrives in onRequestPermissionsResult under the WRITE code.
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE)
        } else {
            saveNow()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != WRITE) return
        // An empty results array counts as a refusal.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            saveNow()
        } else {
            message(this, "The report can't be saved without permission to save files on this phone. Nothing was saved.")
        }
    }

    private fun saveNow() {
        // The first line gives the file name and the second gives the address shown for emailing
        // the file.
        val answer = Native.problemFileName().split("\n")
        val name = answer[0]
        val support = answer[1]

        val folder = ReportFiles.folder(this)
        folder.mkdirs()
        val file = File(folder, name)

        val result = try {
            file.writeText(toSave)
            // A null result means the copy failed, even though the file was already written in the
            // report folder.
            val shown = saveInDownloads(this, name, file)
            if (shown == null) {
                "The report could not be saved in your Download folder. Nothing was saved."
            } else {
                "Saved in your Download folder, in the folder Accessible Diabetes Tracker, as $shown. " +
                    "You can attach it to an email to $support."
            }
        } catch (e: Exception) {
            "The report could not be saved ($e)."
        }
        message(this, result) {
            // Only a successful save closes the screen. After a failure the user stays on the
            // screen and can try again.
            if (result.startsWith("Saved")) finish()
        }
    }

    private fun cancel() {
        if (sending) return
        // Only the description decides this; an email address on its own is discarded without
        // asking.
        if (what.text.isBlank()) {
            finish()
        } else {
            yesNo(this, "Close without sending your report?", yes = { finish() }, no = { goTo(what) })
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = cancel()

    companion object {
        private const val WRITE = 1
    }
}
