package com.cynedex.adt

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File

/**
 * Serves files from the app's report folder by content Uri, read only, so that another app can
 * open one single file from it.
 */
class ReportFiles : ContentProvider() {

    private fun fileOf(uri: Uri): File? {
        val name = uri.lastPathSegment ?: return null
        // The cache folder can be cleared by Android, and a file removed that way gives null
        // below.
        val root = folder(context!!)
        // lastPathSegment is already decoded, so a name encoded by uriOf comes back as it was
        // given.
        val file = File(root, name)
        // Only directly inside the report folder, with no walking around with ../ (nor a name of
        // .. or . alone, which the canonical paths show)
        if (file.canonicalFile.parentFile != root.canonicalFile || !file.exists()) return null
        return file
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val file = fileOf(uri) ?: return null
        // The file is always opened read only, whatever mode is asked for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * The type is taken from the name alone, and the file need not exist.
     */
    override fun getType(uri: Uri): String = typeOf(uri.lastPathSegment ?: "")

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        val file = fileOf(uri) ?: return null
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            // There is always one row with these two columns, whatever projection was asked for.
            // The size is in bytes.
            addRow(arrayOf<Any>(file.name, file.length()))
        }
    }

    // Read only: nothing may be inserted, removed or changed through this provider
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<out String>?) = 0

    companion object {
        /** The report folder, in the app's cache. */
        fun folder(context: Context): File =
            File(context.cacheDir, "report")

        fun uriOf(context: Context, name: String): Uri =
            Uri.parse("content://${context.packageName}.files/${Uri.encode(name)}")

        fun typeOf(name: String) = when {
            // Suffixes are matched case by case, so "a.HTML" is served as
            // application/octet-stream.
            name.endsWith(".html") -> "text/html"
            name.endsWith(".csv") -> "text/csv"
            name.endsWith(".txt") -> "text/plain"
            name.endsWith(".zip") -> "application/zip"
            else -> "application/octet-stream"
        }
    }
}
