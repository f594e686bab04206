package com.cynedex.adt

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start runner (README's start command, not part of the test run): does the host's part, as
 * Android would, and no more. It launches the activity the manifest names as the launcher, prints
 * the texts on the screen and saves a picture of it under target/.
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        // The stand-ins from stubs/, on this machine, with the app's settings pointed at them.
        setting("medicine server", RxNav().address)
        setting("food server", FoodDataCentral("start runner key").address)
        setting("problem server", ProblemServer(File("target/problem reports")).address)
        val updates = File("target/updates").apply { mkdirs() }
        File(updates, "version.txt").writeText("1\n1.0\nAccessible Diabetes Tracker 1.0.apk\nThe first version.\n")
        File(updates, "Accessible Diabetes Tracker 1.0.apk").writeText("")
        setting("update server", UpdateServer(updates).address)
        setting("sync address", SyncComputer(File("target/sync computer"), "My computer", allowAll = true).findAddress)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val main = open(screen, launch)
        show(main, "main-screen")
        // On a first run the agreement opens over the main screen.
        shadowOf(main).nextStartedActivity?.let { show(open(Class.forName(it.component!!.className) as Class<Activity>, it), "agreement") }
    }

    private fun show(a: Activity, name: String) {
        println("---- ${a.javaClass.simpleName} ----")
        texts(a).filter { it.isNotBlank() }.forEach { println(it) }
        val root = a.window.decorView
        if (root.width == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
        }
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File("target/$name.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(picture saved as ${file.path})")
    }
}
