package com.cynedex.adt

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** What the tests all do: a fresh data folder, screens opened, read and pressed as a person would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    val data get() = File(app.filesDir, "data")

    @Before
    fun freshData() {
        data.deleteRecursively()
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

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    fun dialogText() = shadowOf(dialog()).message.toString()

    fun answer(which: Int) { dialog().getButton(which).performClick(); idle() }
}
