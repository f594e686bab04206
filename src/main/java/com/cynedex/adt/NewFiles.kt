package com.cynedex.adt

import android.app.Activity

/** Save the day reports that are due as text files in Downloads.
 * Return words telling how many were saved, or an empty string if none
 * were. Stop at the first one that can't be saved, leaving the rest for
 * next time. */
fun Activity.saveDayReports(): String {
    // There is one day per line. Blank lines and anything that isn't a whole number are dropped,
    // so an empty answer saves nothing.
    val days = Native.dayReportsDue().split("\n")
        .mapNotNull { it.trim().toLongOrNull() }
    var saved = 0
    for (day in days) {
        val text = Native.dayReportFile(day)
        // The first line holds the folder and the file name, split by a
        // tab; the rest is the report.
        val firstLine = text.substringBefore("\n")
        // An answer without a tab on its first line has no file to save, and it ends the loop just
        // as a failed save does.
        if (!firstLine.contains("\t")) break
        // limit = 2 keeps any further tabs as part of the file name.
        val parts = firstLine.split("\t", limit = 2)
        if (!saveTextInDownloads(
                parts[0], parts[1], text.substringAfter("\n")
            )
        ) {
            // Leave the rest for next time.
            break
        }
        // A day is marked saved only after its file is written, so a day whose save failed comes
        // up as due again.
        Native.dayReportSaved(day)
        saved++
    }
    return if (saved == 0) "" else Native.dayReportsWords(saved)
}

/** Put a text file in the program's own folder in Downloads, so people
 * can find it. Return true if it was saved. */
private fun Activity.saveTextInDownloads(
    folderPart: String,
    fileName: String, contents: String
): Boolean {
    try {
        if (android.os.Build.VERSION.SDK_INT < 29) {
            // Before Android 10 the file is written directly.
            @Suppress("DEPRECATION")
            val dir = java.io.File(
                android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DOWNLOADS
                ), "Accessible Diabetes Tracker/$folderPart"
            )
            dir.mkdirs()
            java.io.File(dir, fileName).writeText(contents)
            return true
        }
        // Android 10 and later: go through MediaStore, with the file
        // marked pending until it is written.
        val cv = android.content.ContentValues()
        cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileName)
        cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "text/plain")
        cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
            android.os.Environment.DIRECTORY_DOWNLOADS
                + "/Accessible Diabetes Tracker/$folderPart")
        // While IS_PENDING is 1 other apps don't see the file. If writing throws, it stays pending
        // and false is returned.
        cv.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1)
        val uri = contentResolver.insert(
            android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv
        ) ?: return false
        contentResolver.openOutputStream(uri)
            ?.use { it.write(contents.toByteArray()) }
        val finished = android.content.ContentValues()
        finished.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0)
        contentResolver.update(uri, finished, null, null)
        return true
    } catch (e: Exception) {
        // Any exception, on either path, counts as not saved.
        return false
    }
}

/** True when files can't be saved in Download without asking first:
 * only before Android 10, while WRITE_EXTERNAL_STORAGE isn't granted. */
fun android.content.Context.needsWritePermission(): Boolean =
    android.os.Build.VERSION.SDK_INT < 29 && checkSelfPermission(
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    ) != android.content.pm.PackageManager.PERMISSION_GRANTED

/** Copy a file into the program's own folder in Downloads, the way
 * saveTextInDownloads writes text. Return the name it was saved under,
 * or null if it couldn't be saved. */
fun saveInDownloads(activity: Activity, name: String, file: java.io.File): String? {
    try {
        if (android.os.Build.VERSION.SDK_INT < 29) {
            @Suppress("DEPRECATION")
            val dir = java.io.File(
                android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DOWNLOADS
                ), "Accessible Diabetes Tracker"
            )
            dir.mkdirs()
            file.copyTo(java.io.File(dir, name), overwrite = true)
            return name
        }
        val resolver = activity.contentResolver
        val cv = android.content.ContentValues()
        cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name)
        cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, ReportFiles.typeOf(name))
        cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
            android.os.Environment.DIRECTORY_DOWNLOADS + "/Accessible Diabetes Tracker")
        cv.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1)
        val uri = resolver.insert(
            android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv
        ) ?: return null
        val out = resolver.openOutputStream(uri) ?: return null
        out.use { sink -> file.inputStream().use { it.copyTo(sink) } }
        val finished = android.content.ContentValues()
        finished.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, finished, null, null)
        // MediaStore may give the file another name when one is there already.
        return resolver.query(uri, arrayOf(android.provider.MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: name
    } catch (e: Exception) {
        return null
    }
}
