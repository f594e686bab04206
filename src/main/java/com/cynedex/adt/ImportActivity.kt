/*
 * Shows the user what a chosen data file holds and imports it only when Import is chosen. A picked
 * file is copied into the cache, and a zip is unpacked to the folder holding its data folder. That
 * path goes to Native.readFile together with the answers given so far. The first line of the reply
 * decides what happens next: ASK opens a question whose answer is added and the file is read
 * again, READY shows the Import button, and anything else explains why nothing will be imported.
 * Import calls Native.importNow and saveDayReports and sets imported, so a re-created screen does
 * not read the file again.
 */
package com.cynedex.adt

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.Button
import java.io.BufferedInputStream
import java.io.File
import java.util.Locale
import java.util.zip.ZipInputStream

// Import of data files: a chosen file is read and described first, and nothing is saved until Import is chosen.
class ImportActivity : AppActivity() {
    /**
     * status holds Native.importStatus with the instructions, and results holds the latest
     * description or import outcome.
     */
    private lateinit var status: Paragraphs
    private lateinit var results: Paragraphs
    private lateinit var importButton: Button

    // Only the file chosen last is read and imported: choosing another file replaces it. The Import button
    // is only shown for a file the program says is ready.
    private var chosen: File? = null

    // The answers given so far to the program's questions about the chosen file, in order; -1 for none.
    private val answers = ArrayList<Int>()

    // Once an import has happened, the activity does not read the file again if it is re-created (on
    // rotation, for example).
    private var imported = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opened with a file already chosen: reminder alarms are made ready first.
        if (intent.hasExtra(FILE)) ReminderAlarms.ready(this)
        val root = screen("Import data")
        status = Paragraphs(root)
        results = Paragraphs(root)

        // The program may name a website: its label on the first line, its address on the second.
        val site = Native.fileSite().split("\n")
        // Only a reply of exactly two lines adds the button; an empty reply splits into one empty
        // element, so no button appears.
        if (site.size == 2) {
            val (label, url) = site
            button(root, label) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    message("Your web browser could not be opened. The website is at $url")
                }
            }
        }
        button(root, "Choose a file") { pickFile() }
        importButton = button(root, "Import") { doImport() }
        importButton.visibility = View.GONE
        button(root, "Close") { finish() }

        showStatus()

        // A file passed in is read at once, unless it was already imported before the activity was
        // re-created.
        val opened = intent.getStringExtra(FILE)
        // On first launch savedInstanceState is null and the file is read; after an import and a
        // rotation the saved flag is true, kept for the next rotation, and the file is skipped.
        imported = savedInstanceState?.getBoolean(IMPORTED) == true
        if (opened != null && !imported) {
            chosen = File(opened)
            // A path passed in is read where it is, without copying it to the cache.
            readChosen()
        } else status.announceHere()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The saved flag is what onCreate checks to avoid reading the passed-in file again.
        outState.putBoolean(IMPORTED, imported)
    }

    private fun showStatus() {
        status.show(
            Native.importStatus() + "\n" +
                "Choose a file to hear what is in it. Nothing is saved until you choose Import."
        )
    }

    private fun pickFile() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        intent.putExtra(
            Intent.EXTRA_MIME_TYPES,
            arrayOf("text/csv", "text/comma-separated-values", "application/csv", "text/plain",
                    "application/zip", "application/x-zip-compressed")
        )
        // Any type can be picked, and the MIME list only guides the picker; the choice comes back
        // to onActivityResult under PICK.
        startActivityForResult(intent, PICK)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker gives no data or a result other than RESULT_OK, and either way
        // nothing changes.
        val uri = data?.data ?: return
        if (requestCode != PICK || resultCode != RESULT_OK) return
        // copyToCache clears the cache folder first, so the previous copy and any earlier unpacked
        // folder are removed.
        val copied = copyToCache(uri)
        if (copied == null) {
            message("The file could not be opened.")
            return
        }
        // A zip is unpacked, and the folder in it that holds the data is read instead.
        chosen = if (copied.name.lowercase(Locale.ROOT).endsWith(".zip")) {
            unzip(copied) ?: run {
                message("The zip file could not be opened, or it has no data folder from the program in it.")
                return
            }
        } else copied
        // A new file: its questions are asked afresh.
        answers.clear()
        readChosen()
    }

    // Unpacks the zip into a folder beside it and returns the folder that holds a folder named data: the
    // unpacked folder itself, or a folder directly inside it. An entry that would land outside the
    // unpacked folder stops the unpacking.
    private fun unzip(zip: File): File? {
        val out = File(zip.parentFile, "unpacked")
        try {
            ZipInputStream(BufferedInputStream(zip.inputStream())).use { stream ->
                var entry = stream.nextEntry
                while (entry != null) {
                    // Backslashes become slashes so that entry names with backslash separators
                    // still create folders.
                    val target = File(out, entry.name.replace('\\', '/'))
                    // An entry named "../x" resolves beside "unpacked" rather than under it, so
                    // the whole unpacking fails; adding the separator also rejects a sibling such
                    // as "unpackedX".
                    if (!target.canonicalPath.startsWith(out.canonicalPath + File.separator)) return null
                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        target.parentFile?.mkdirs()
                        target.outputStream().use { stream.copyTo(it) }
                    }
                    entry = stream.nextEntry
                }
            }
        } catch (e: Exception) {
            return null
        }
        // out comes first, so a data folder at the top wins over one in a subfolder; among
        // subfolders, the first one listFiles returns wins.
        val inside = listOf(out) + (out.listFiles()?.filter { it.isDirectory } ?: emptyList())
        return inside.firstOrNull { File(it, "data").isDirectory }
    }

    // A chosen file is copied into the cache before it is read, so the program reads a plain file in its
    // own space rather than the document itself.
    private fun copyToCache(uri: Uri): File? {
        // This name is used when the provider gives no display name.
        var name = "chosen file"
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) name = cursor.getString(0) ?: name
        }
        val dir = File(cacheDir, "chosen")
        // Only one chosen file is kept at a time.
        dir.deleteRecursively()
        dir.mkdirs()
        // Slashes in the display name are replaced so that the name cannot create subfolders.
        val file = File(dir, name.replace('/', '_'))
        try {
            // A null stream counts as a failure, the same as an exception.
            contentResolver.openInputStream(uri)?.use { input ->
                file.outputStream().use { input.copyTo(it) }
            } ?: return null
        } catch (e: Exception) {
            return null
        }
        return file
    }

    private fun readChosen() {
        val file = chosen ?: return
        // The answers go in the order they were given; the first line of the reply is the keyword,
        // and the remaining lines are its content.
        val lines = Native.readFile(file.absolutePath, answers.toIntArray()).split("\n")
        // Show the chosen file's own name instead of the cache path it was copied to, and hide the cache
        // folder in any other paths.
        val description = lines.drop(1).joinToString("\n")
            .replace(file.absolutePath, file.name)
            .replace(File(cacheDir, "chosen").absolutePath + File.separator, "")
        // ask receives the raw lines, without the path replacements.
        when (lines.first()) {
            "ASK" -> ask(lines.drop(1))
            "READY" -> showResults(description + "\n" +
                "Choose Import to go ahead, or Close to leave without importing.", true)
            else -> {
                // Nothing will be imported from this file. When that is only because there is nothing new,
                // that is said on its own and the screen closes; when something was skipped, the full
                // description is shown instead.
                val skipped = listOf("This file will be skipped", "It will be skipped",
                    "could not be read and will be skipped")
                // The phrases are matched as substrings anywhere in the description.
                val somethingSkipped = skipped.any { description.contains(it) }
                val nothingNew = listOf(NO_NEW_READINGS, NOTHING_NEW).firstOrNull { description.contains(it) }
                if (nothingNew != null && !somethingSkipped) {
                    // The screen closes once the message is dismissed.
                    message(nothingNew) { finish() }
                    return
                }
                showResults(
                    description + "\n" + "Nothing will be imported.", false
                )
            }
        }
    }

    // A question from the program: the first part is the title, the second the choice for none of the
    // offered ones (answered as -1), and the rest are the offered choices.
    private fun ask(asked: List<String>) {
        // With fewer than three parts there is no offered choice, so no dialog appears and the
        // screen stays as it is.
        if (asked.size < 3) return
        val (title, none) = asked
        val offered = asked.drop(2)
        // The none choice goes last; with choices A and B, tapping index 2 records -1.
        val choices = (offered + none).toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(choices) { _, which ->
                answers.add(if (which >= offered.size) -1 else which)
                // The whole file is read again with every answer so far, which lets the program
                // ask its next question or reply READY.
                readChosen()
            }
            .setCancelable(false)
            .showQuestionFirst()
    }

    private fun showResults(text: String, canImport: Boolean) {
        results.show(text)
        // The Import button is visible only while the last reply was READY.
        importButton.visibility = if (canImport) View.VISIBLE else View.GONE
        results.announceHere()
    }

    private fun doImport() {
        // This is reachable only after a READY reply, because the button is hidden otherwise.
        val result = Native.importNow()
        imported = true
        // Day reports are saved after the import; what they say is added below the result.
        val reports = saveDayReports(this)
        // An empty report string leaves the result untouched; otherwise trailing whitespace is
        // trimmed before the reports are joined on a new line.
        val shown = if (reports.isEmpty()) result else {
            result.trimEnd() + "\n" + reports
        }
        // Hiding the button stops the same import from being run again on this screen.
        importButton.visibility = View.GONE
        results.show(shown)
        // The status line is rebuilt so it shows what Native.importStatus reports after the
        // import.
        showStatus()
        results.announceHere()
    }

    companion object {
        /**
         * This request code is matched in onActivityResult.
         */
        const val PICK = 1
        private const val IMPORTED = "imported"

        // The intent extra holding the path of a file to import.
        const val FILE = "file"

        const val NOTHING_NEW = "There is nothing new, so there is nothing to import."

        const val NO_NEW_READINGS = "There are no new readings, so there is nothing to import."

        /**
         * The extra makes onCreate ready the reminder alarms and read this path straight away.
         */
        fun openFile(from: Activity, path: String) {
            from.startActivity(Intent(from, ImportActivity::class.java).putExtra(FILE, path))
        }
    }
}
