/*
 * Shows the sensor history from Native as paragraphs and saves that same text to a file. Saving
 * may first ask for write permission, and the save then resumes in onRequestPermissionsResult.
 * saveNow writes the file in the app's report folder, copies it into Downloads and returns the one
 * message the user sees.
 */
package com.cynedex.adt

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import java.io.File

/**
 * Shows the sensor history and can save it to a file in the Download folder.
 */
class SensorHistoryActivity : AppActivity() {

    private lateinit var history: Paragraphs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = screen("Sensor history")
        history = Paragraphs(root)
        history.show(Native.sensorHistory())
        button(root, "Save to a file") { save() }
        button(root, "Close") { finish() }

        // Posted, so the screen reader's cursor moves to the history only after the screen is laid
        // out.
        history.announceHere()
    }

    private fun save() {
        // When permission is needed, nothing is saved here; the save runs later, and only if the
        // answer is a grant.
        if (needsWritePermission()) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE)
        } else {
            message(saveNow())
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != WRITE) return
        // Only the first result is checked because one permission is asked for; empty results
        // count as refused.
        message(
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) saveNow()
            else "The sensor history can't be saved without permission to save files on this phone. Nothing was saved.",
        )
    }

    /** Writes the text shown to a file, copies it into Downloads and returns what to tell the user. */
    private fun saveNow(): String {
        val file = "${Native.sensorHistoryName()}.txt"
        val directory = ReportFiles.folder(this).apply { mkdirs() }
        val target = File(directory, file)
        return try {
            target.writeText(history.text)
            // A null from saveInDownloads becomes the failure text, so the user always gets
            // exactly one message.
            saveInDownloads(this, file, target)
                ?.let { "Sensor history saved in your Download folder, in the folder $APP_NAME, as $it." }
                ?: "The sensor history could not be saved in your Download folder. Nothing was saved."
        } catch (e: Exception) {
            "The sensor history could not be saved ($e). Nothing was saved."
        }
    }

    companion object {
        private const val WRITE = 1
    }
}
