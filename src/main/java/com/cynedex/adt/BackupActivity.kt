package com.cynedex.adt

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

// Back up my data: one zip of the data folder, written to the
// Download folder.
class BackupActivity : AppActivity() {

  companion object {
    private const val WRITE = 1
    // Left out of the backup.
    private val LEFT_OUT = setOf("problem log.txt", "program running.txt")
    private const val ABOUT =
      "This saves everything you keep in the app as one zip file in your Download folder, in the folder Accessible Diabetes Tracker: your readings, food log, medicines, sensors, saved food lookups and the app's other lists, and your settings.\n" +
      "Keep a copy somewhere safe, such as Google Drive or your computer, before you uninstall the app or move to a new phone.\n" +
      "To bring it back, on this phone or another one, choose Import data, under File, then Choose a file, and choose the backup. Only what isn't already in the app is added. Your settings aren't brought back, so look over Settings afterwards.\n" +
      "The Windows version can read it too. Unzip it on your computer, then in the Windows version choose Import data, choose \"Another copy of this program\" as the file type, and choose the unzipped folder named Accessible Diabetes Tracker."
  }

  private lateinit var save: Button
  private var saving = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val layout = screen("Back up my data")
    val box = Paragraphs(layout)
    box.show(ABOUT)
    save = button(layout, "Save the backup") { save() }
    // Close does nothing while a save is running, so the result always comes back to an open
    // screen.
    button(layout, "Close") { if (!saving) finish() }
    box.announceHere()
  }

  private fun save() {
    // This stops a second press from starting another zip into the same temp file.
    if (saving) return
    if (needsWritePermission(this)) {
      requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE)
      return
    }
    saveNow()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode != WRITE) return
    // Empty grantResults, as when the request is dismissed, counts as refused.
    if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) saveNow()
    else message("The backup can't be saved without permission to save files on this phone. Nothing was saved.")
  }

  private fun saveNow() {
    saving = true
    save.text = "Saving..."
    val data = File(filesDir, "data")
    // Locale.US keeps the month name in English whatever the phone's language. Two backups on one
    // day get the same name.
    val date = SimpleDateFormat("MMMM d yyyy", Locale.US).format(Date())
    val name = "Accessible Diabetes Tracker backup $date.zip"
    val work = ReportFiles.folder(this)
    inBackground({
      work.mkdirs()
      val temp = File(work, name)
      val count = zipData(data, temp)
      // Nothing to back up yet.
      if (count == 0) return@inBackground "NOTHING"
      val saved = saveInDownloads(this, name, temp)
      when {
        // A null from saveInDownloads means the copy into Download failed.
        saved == null -> "FAILED"
        else -> "SAVED\n$saved"
      }
    }) {
      saving = false
      save.text = "Save the backup"
      // The temp zip isn't needed whatever the outcome.
      File(work, name).delete()
      message(when {
        it == "NOTHING" ->
          "There is nothing to back up yet. Nothing was saved."
        // The part after the line break is the saved name returned by saveInDownloads.
        it.startsWith("SAVED") ->
          "Your backup was saved in your Download folder, in the folder Accessible Diabetes Tracker, as ${it.substringAfter("\n")}."
        // A result starting with ERROR carries its detail after the first line break.
        it.startsWith("ERROR") ->
          "The backup could not be saved (${it.substringAfter("\n")}). Nothing was saved."
        else -> "The backup could not be saved in your Download folder. Nothing was saved."
      }) { save.announceHere() }
    }
  }

  // The data folder zipped into one ZipOutputStream, entries under
  // "Accessible Diabetes Tracker/data/". Returns how many files went
  // in, so an empty data folder backs up as a message instead of a
  // header-only zip. Streams file to file, so nothing holds more than
  // one file in memory.
  private fun zipData(data: File, zip: File): Int {
    var count = 0
    ZipOutputStream(BufferedOutputStream(FileOutputStream(zip))).use { out ->
      // Folders named Backups below the data folder are skipped.
      data.walkTopDown().onEnter { it == data || it.name != "Backups" }
        .filter { it.isFile && it.name !in LEFT_OUT }.forEach { file ->
        val entry = file.relativeTo(data).invariantSeparatorsPath
        out.putNextEntry(ZipEntry("Accessible Diabetes Tracker/data/$entry"))
        file.inputStream().use { it.copyTo(out) }
        out.closeEntry()
        count++
      }
    }
    return count
  }
}
