package com.cynedex.adt

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import java.io.File
import java.io.FileInputStream

/**
 * The update window, opened through the companion's [open]. Its extras are
 * [LABEL], [TEXT] (the core's wording) and [KIND], which picks the buttons:
 * [QUESTION] asks whether to check when the app opens, [OFFER] offers the
 * download and install, and [UPDATED] shows a single "OK".
 *
 * The downloaded APK goes to Android's own installer. If this app may not
 * install apps yet, [PERMISSION] explains why and the Settings screen opens;
 * [waitingForPermission] holds the path until the user comes back.
 * While [downloading], Back, "No, not now" and "Skip this version" do nothing.
 */
class UpdateActivity : AppActivity() {

    private var downloading = false
    private lateinit var yes: Button

    // The APK path waiting for the install permission; empty when none.
    private var waitingForPermission = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing kind falls back to the single "OK" button.
        val kind = intent.getStringExtra(KIND) ?: UPDATED
        val column = screen(this, intent.getStringExtra(LABEL) ?: "")
        val text = Paragraphs(column)
        text.show(intent.getStringExtra(TEXT) ?: "")
        when (kind) {
            QUESTION -> {
                button(this, column, "Ask me first") { choose(1) }
                button(this, column, "Don't check when the app opens") { choose(0) }
                // Back answers the same as "Don't check when the app opens".
                onBack(this) { choose(0) }
            }
            OFFER -> {
                yes = button(this, column, "Yes, update now") { download() }
                // Ignored while the download runs.
                button(this, column, "No, not now") { if (!downloading) finish() }
                // Only when the offer came at startup.
                if (intent.getBooleanExtra(STARTUP, false)) {
                    button(this, column, "Skip this version") {
                        if (!downloading) { Native.updateSkip(); finish() }
                    }
                }
                onBack(this) { if (!downloading) finish() }
            }
            else -> button(this, column, "OK") { finish() }
        }
        text.announceHere()
    }

    /** Hands the answer to the core and shows what it says, if anything. */
    private fun choose(ask: Int) {
        val said = Native.updateChosen(ask)
        // An empty reply means the core has nothing to show, so the window just closes.
        if (said.isEmpty()) finish() else message(this, said) { finish() }
    }

    private fun download() {
        // This guards against repeated taps while a download is already running.
        if (downloading) return
        downloading = true
        yes.text = "Downloading..."
        announceHere(yes)
        // APKs left from earlier downloads are removed first.
        ReportFiles.folder(this).listFiles { it.name.endsWith(".apk") }?.forEach { it.delete() }
        val folder = ReportFiles.folder(this).absolutePath
        val current = versionNumber(this)
        // On a background thread: the reply is "READY" and the path, or
        // anything else with the wording after the first line.
        inBackground(this, { Native.updateDownload(folder, current) }) { reply ->
            downloading = false
            yes.text = "Yes, update now"
            // The limit of 2 keeps any line breaks in the wording after the first line.
            val parts = reply.split("\n", limit = 2)
            if (parts[0] == "READY") install(parts[1])
            else message(this, if (parts.size > 1) parts[1] else reply) { finish() }
        }
    }

    /**
     * Install the downloaded APK through Android's own installer. If this
     * app may not install apps yet, [PERMISSION] says why, then the Settings
     * screen opens; coming back, [onResume] continues.
     */
    private fun install(path: String) {
        if (!packageManager.canRequestPackageInstalls()) {
            message(this, PERMISSION) {
                // The path is stored only once the explanation is dismissed and Settings is about
                // to open, so onResume acts only on a return from Settings.
                waitingForPermission = path
                try {
                    // If no activity can handle this Settings screen, the path is dropped and the
                    // user is told.
                    startActivity(Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName"),
                    ))
                } catch (_: Exception) {
                    // The settings screen could not be opened.
                    waitingForPermission = ""
                    message(this, "Android's settings could not be opened. $NOT_INSTALLED") { finish() }
                }
            }
            return
        }
        openInstaller(path)
    }

    override fun onResume() {
        super.onResume()
        // Coming back from Settings with the permission granted, the
        // installation continues; refused, the user is told.
        val path = waitingForPermission
        if (path.isEmpty()) return
        // This is cleared before acting, so a later onResume cannot start the same install twice.
        waitingForPermission = ""
        if (packageManager.canRequestPackageInstalls()) openInstaller(path)
        else message(this, "This app wasn't allowed to install apps. $NOT_INSTALLED") { finish() }
    }

    /** The install itself: the APK through Android's package installer. */
    private fun openInstaller(path: String) {
        var sessionId = -1
        try {
            val installer = packageManager.packageInstaller
            sessionId = installer.createSession(
                PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL,
                ),
            )
            installer.openSession(sessionId).use { session ->
                val apk = File(path)
                FileInputStream(apk).use { input ->
                    session.openWrite("update", 0, apk.length()).use { output ->
                        input.copyTo(output)
                        // The written bytes are flushed to storage before the session is
                        // committed.
                        session.fsync(output)
                    }
                }
                // [InstallResult] receives the outcome.
                session.commit(PendingIntent.getBroadcast(
                    this,
                    sessionId,
                    Intent(this, InstallResult::class.java),
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ).intentSender)
            }
            // The window closes right after the commit. Any failure comes back through
            // InstallResult, which opens a new window.
            finish()
        } catch (_: Exception) {
            // A session that was made is given up, so its staged data doesn't stay behind.
            if (sessionId != -1) packageManager.packageInstaller.abandonSession(sessionId)
            message(this, "Android's install screen could not be opened. $NOT_INSTALLED") { finish() }
        }
    }

    /**
     * Result of the install: when Android needs the user's confirmation its
     * screen opens, success and abort end quietly, and any other outcome
     * opens this window with the failure.
     */
    class InstallResult : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // When the status extra is missing, the outcome counts as a failure and is shown.
            when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                // Android asks the user to confirm: open its screen.
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }
                PackageInstaller.STATUS_SUCCESS,
                PackageInstaller.STATUS_FAILURE_ABORTED,
                -> Unit // Installed, or cancelled by the user.
                else -> {
                    // Failure: shown in this window.
                    context.startActivity(
                        Intent(context, UpdateActivity::class.java)
                            .putExtra(KIND, UPDATED)
                            .putExtra(LABEL, "The update wasn't installed")
                            .putExtra(
                                TEXT,
                                "Android couldn't install the update. Your app hasn't been changed. You can try again with Check for updates, under Help.",
                            )
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
        }
    }

    companion object {
        const val KIND = "kind"
        const val LABEL = "label"
        const val TEXT = "text"
        const val STARTUP = "startup"
        const val QUESTION = "question"
        const val OFFER = "offer"
        const val UPDATED = "updated"
        private const val PERMISSION = "To install the update, Android needs your permission for this app to install apps. This is only asked once. " +
            "On the next screen, turn on the switch called Allow from this source, then go back to this app."
        private const val NOT_INSTALLED =
            "The update wasn't installed, and your app hasn't been changed. You can try again with Check for updates, under Help."

        /** Opens this window for the core's reply: the kind, then the label and the text, a line each. */
        fun open(from: Context, reply: String, startup: Boolean = false) {
            // The limit of 3 keeps line breaks inside the text, so "QUESTION\nTitle\nOne\nTwo"
            // gives the text "One\nTwo". Any first line other than UPDATED or QUESTION opens an
            // offer.
            val parts = reply.split("\n", limit = 3)
            val kind = when (parts[0]) { "UPDATED" -> UPDATED; "QUESTION" -> QUESTION; else -> OFFER }
            from.startActivity(Intent(from, UpdateActivity::class.java)
                .putExtra(KIND, kind)
                .putExtra(LABEL, parts.getOrElse(1) { "" })
                .putExtra(TEXT, parts.getOrElse(2) { "" })
                .putExtra(STARTUP, startup),
            )
        }

        /**
         * versionCode is deprecated but still returns the Int the core compares against.
         */
        fun versionNumber(context: Context): Int =
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode

        fun versionName(context: Context): String =
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

        /**
         * The app's change log, shipped as the asset "change log.txt".
         * Empty when it cannot be read.
         */
        fun changeLog(context: Context): String = try {
            // The asset name contains a space and must match the shipped file exactly.
            context.assets.open("change log.txt").bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            ""
        }

        /**
         * "Check for updates": offers the update when there is a newer
         * version, otherwise shows the core's wording.
         */
        fun checkNow(from: Activity, button: Button) {
            // The button's own wording is restored when the reply arrives.
            val idle = button.text
            button.text = "Checking..."
            val number = versionNumber(from)
            val name = versionName(from)
            // On a background thread; a reply starting with NEWER is an offer.
            inBackground(from, { Native.updateCheck(number, name, 0) }) { reply ->
                button.text = idle
                // For any other reply, only the wording after its first line is shown. With no
                // line break, substringAfter returns the whole reply.
                if (reply.startsWith("NEWER")) open(from, reply)
                else message(from, reply.substringAfter("\n")) { announceHere(button) }
            }
        }
    }
}
