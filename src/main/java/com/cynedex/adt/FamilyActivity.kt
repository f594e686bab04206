/*
 * Lets the user choose what goes into a family summary and in which format, has the native library
 * write the files, then shares them or copies them into the Download folder. familyStart returns
 * four lines: tab-separated option labels, their 1 or 0 flags, the format names and the index of
 * the chosen format. make sends the checked flags and format to familyMake and reads back either
 * an ERROR message or the file names and a text. Before saving, the file names are kept in a field
 * so they are still there after the permission request returns.
 */
package com.cynedex.adt

import android.Manifest
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.CheckBox
import android.widget.RadioGroup
import java.io.File

class FamilyActivity : AppActivity() {

    private lateinit var checks: List<CheckBox>
    private lateinit var format: RadioGroup
    /**
     * Holds the file names from save until saveMade runs, which may only happen after a permission
     * result.
     */
    private var made: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = screen(this, "Family summary")

        val start = Native.familyStart().split("\n")
        val selected = start[1].split("\t")

        subheading(this, content, "What to put in it")
        checks = start[0].split("\t").mapIndexed { index, text ->
            CheckBox(this).apply {
                this.text = text
                textSize = 20f
                // Flags match labels by position; a missing flag leaves its box unchecked.
                isChecked = selected.getOrNull(index) == "1"
                content.addView(this)
            }
        }

        subheading(this, content, "Save it as")
        // The fourth line must be a whole number, or toInt throws.
        format = choiceList(this, content, start[2].split("\t"), start[3].toInt())

        button(this, content, "Share summary") { make()?.let(::share) }
        button(this, content, "Save summary") { make()?.let(::save) }
        button(this, content, "Close") { finish() }

        announceHere(checks[0])
    }

    private fun make(): Pair<List<String>, String>? {
        val flags = checks.map { if (it.isChecked) 1 else 0 }.toIntArray()
        val result = Native.familyMake(
            ReportFiles.folder(this).absolutePath, flags, indexOfChosen(format).coerceAtLeast(0)
        )

        if (result.startsWith("ERROR")) {
            message(this, result.substringAfter("\n")) { announceHere(checks[0]) }
            return null
        }

        // The limit of 3 keeps newlines inside the text: "x\na.pdf\tb.csv\nHi\nBye" gives names
        // a.pdf and b.csv and the text "Hi\nBye".
        val parts = result.split("\n", limit = 3)
        return parts[1].split("\t") to parts.getOrElse(2) { "" }
    }

    private fun share(made: Pair<List<String>, String>) {
        val (names, text) = made
        val uris = names.map { ReportFiles.uriOf(this, it) }

        val intent = Intent(
            if (uris.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND
        ).apply {
            type = if (uris.size > 1) "*/*" else ReportFiles.typeOf(names.first())
            if (uris.size > 1) {
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            } else {
                putExtra(Intent.EXTRA_STREAM, uris[0])
            }
            // The subject is the first name without its extension, so "summary.pdf" gives
            // "summary".
            putExtra(Intent.EXTRA_SUBJECT, names.first().substringBeforeLast('.'))
            putExtra(Intent.EXTRA_TEXT, text)
            // Every uri goes into the clip data, so the read grant covers all the files and not
            // only the first.
            clipData = ClipData.newRawUri(names.first(), uris[0]).apply {
                uris.drop(1).forEach { addItem(ClipData.Item(it)) }
            }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        startActivity(Intent.createChooser(intent, "Share summary"))
    }

    private fun save(made: Pair<List<String>, String>) {
        this.made = made.first

        // The save resumes in onRequestPermissionsResult, which reads the names kept in made.
        if (needsWritePermission(this)) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE)
            return
        }

        message(this, saveMade())
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != WRITE) return

        // An empty result, as when the request is interrupted, counts as a refusal.
        val text = if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) saveMade()
        else "The family summary can't be saved without permission to save files " +
            "on this phone. Nothing was saved. You can still use Share summary."

        message(this, text)
    }

    private fun saveMade(): String {
        val names = ArrayList<String>()
        // The loop stops at the first failure; files saved before it remain, and the names that
        // were saved are joined with "and" in the success message.
        made.forEach { name ->
            val saved = saveInDownloads(this, name, File(ReportFiles.folder(this), name))
                ?: return "The file $name could not be saved in your Download folder. " +
                    "Nothing more was saved. You can still use Share summary."
            names.add(saved)
        }
        return "Saved the family summary in your Download folder, in the folder " +
            "Accessible Diabetes Tracker, as ${names.joinToString(" and ")}."
    }

    companion object { private const val WRITE = 1 }
}
