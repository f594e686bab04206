// What every test does, and the host's part that Robolectric leaves out: stand-ins for the phone's
// MediaStore Downloads and document picker (Downloads and Picked, at the bottom).
package com.cynedex.adt

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.LocalDateTime

/** What the tests all do: a fresh data folder, screens opened, read and pressed as a person would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    val data get() = File(app.filesDir, "data")

    @Before
    fun freshData() {
        data.deleteRecursively()
        downloads.deleteRecursively()
        Robolectric.setupContentProvider(Downloads::class.java, "media")
        Robolectric.setupContentProvider(Picked::class.java, "picked")
        // A phone always has its shared storage; Robolectric's host starts without any.
        ShadowEnvironment.addExternalDir(File(app.cacheDir, "shared storage").path)
        assertEquals("", Native.start(app.filesDir.absolutePath))
    }

    fun <T : Activity> open(screen: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(screen, intent).setup().get().also { idle() }

    /** Opens the screen [from] asked for last, checking it is the one expected. */
    fun <T : Activity> next(from: Activity, screen: Class<T>): T {
        val asked = shadowOf(from).nextStartedActivity
        assertEquals(screen.name, asked.component?.className)
        return open(screen, asked)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets work in the background finish, up to [seconds], until [done]. */
    fun waitUntil(seconds: Int = 10, done: () -> Boolean) {
        repeat(seconds * 20) { idle(); if (done()) return; Thread.sleep(50) }
    }

    /** Points a settings line at a stand-in, as the start runner does. */
    fun setting(name: String, value: String) {
        val file = File(data, "settings.txt")
        val kept = if (file.exists()) file.readLines().filter { !it.startsWith("$name\t") } else emptyList()
        file.writeText((kept + "$name\t$value").joinToString("\n", postfix = "\n"))
    }

    /** The views of a screen or dialog, in order. */
    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun views(a: Activity) = views(a.window.decorView)

    /** Every text shown, in order. */
    fun texts(a: Activity) = views(a).filter { it is TextView && it.visibility == View.VISIBLE }
        .map { (it as TextView).text.toString() }

    fun <T : TextView> find(a: Activity, kind: Class<T>, label: String): T =
        views(a).filterIsInstance(kind).first { it.text.toString() == label }

    fun press(a: Activity, label: String) { find(a, TextView::class.java, label).performClick(); idle() }

    fun tick(a: Activity, label: String) { find(a, CheckBox::class.java, label).performClick(); idle() }

    /** The box whose caption is [label]. */
    fun box(a: Activity, label: String): EditText {
        val caption = find(a, TextView::class.java, label)
        return a.findViewById(caption.labelFor)!!
    }

    fun type(a: Activity, label: String, typed: String) = box(a, label).setText(typed)

    /** A Dexcom Clarity export: its EGV rows at these minutes past midnight on December 1, 2026. */
    fun dexcomFile(name: String, vararg at: Int, unit: String = "mg/dL", value: String = "120"): File =
        clarityFile(name, at.map { LocalDateTime.of(2026, 12, 1, 0, 0).plusMinutes(it.toLong()) to value }, unit)

    fun clarityFile(name: String, rows: List<Pair<LocalDateTime, Any>>, unit: String = "mg/dL"): File =
        File(app.cacheDir, name).apply {
            writeText("Index,Timestamp (YYYY-MM-DDThh:mm:ss),Event Type,Event Subtype,Device Info,Glucose Value ($unit)\n" +
                "1,,FirstName,,,\n" + rows.mapIndexed { i, (at, value) -> "${i + 2},$at,EGV,,G6,$value\n" }.joinToString(""))
        }

    /** Imports readings at these local times (whole minutes). */
    fun importAt(vararg readings: Pair<LocalDateTime, Int>) =
        import(clarityFile("readings.csv", readings.map { it.first.withSecond(0).withNano(0) to it.second }))

    /** A LibreView export with historic readings from two devices and a strip reading. */
    fun libreViewFile(): File = File(app.cacheDir, "libre.csv").apply {
        writeText("Glucose Data,Generated on,12-02-2026 09:00 AM UTC,Generated by,Pat\n" +
            "Device,Serial Number,Device Timestamp,Record Type,Historic Glucose mg/dL,Scan Glucose mg/dL,Strip Glucose mg/dL\n" +
            "FreeStyle Libre 3,AAA1,12-01-2026 08:00,0,101,,\n" +
            "FreeStyle Libre 3,AAA1,12-01-2026 08:15,0,110,,\n" +
            "FreeStyle Libre 2,BBB2,12-01-2026 09:00,0,150,,\n" +
            "FreeStyle Libre 2,BBB2,12-01-2026 09:05,2,,,160\n")
    }

    /** Reads and imports [file] the way Import data does. */
    fun import(file: File, vararg answers: Int): String {
        assertTrue(Native.readFile(file.path, answers).startsWith("READY"))
        return Native.importNow()
    }

    /** Chooses [file] in the picker that [screen] opened last. */
    fun pick(screen: Activity, file: File) {
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivity, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://picked" + file.path)))
        idle()
    }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    fun dialogText() = shadowOf(dialog()).message.toString()

    fun answer(which: Int) { dialog().getButton(which).performClick(); idle() }
}

/** What a test saves in the Download folder lands here, through the Downloads stand-in. */
val downloads = File(System.getProperty("java.io.tmpdir"), "adt downloads")

/**
 * A stand-in for the phone's MediaStore Downloads (the host's part, which Robolectric leaves out):
 * each inserted file is kept under [downloads] by its display name.
 */
class Downloads : ContentProvider() {
    private val names = mutableMapOf<String, String>()
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        val id = (names.size + 1).toString()
        names[id] = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/" + name
        return Uri.withAppendedPath(uri, id)
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File(downloads, names[uri.lastPathSegment]!!).apply { parentFile!!.mkdirs() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)).apply { addRow(arrayOf(File(names[uri.lastPathSegment]!!).name)) }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null
}

/** A stand-in for the phone's document picker: content://picked/<path> serves that file by its name. */
class Picked : ContentProvider() {
    override fun onCreate() = true
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)).apply { addRow(arrayOf(File(uri.path!!).name)) }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null
}
