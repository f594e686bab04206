/*
 * Keeps one alarm chain that checks the Download folder for new readings files, with the interval
 * read from Native.phoneSettings. schedule sets a single one-shot alarm for WatchReceiver, or
 * cancels it when the setting is off or access is missing. checkClosed asks Native.watchCheck for
 * a find, posts a notice that opens ImportActivity, then calls schedule for the next alarm, so
 * checking goes on only while checkClosed runs after each alarm. ask explains the access first,
 * then sends the user to the system setting or permission request.
 */
package com.cynedex.adt

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

/**
 * Looks for new readings files by itself: an alarm every time the user chose.
 * It looks only in the Download folder, and it has to have the user's own
 * "all files access" yes.
 */
object WatchAlarms {
    /**
     * Used for both the settings screen and the runtime permission request, so the answer comes
     * back under one code either way.
     */
    const val ASK_CODE = 41

    const val WHY =
        "To look for new readings files by itself, the app needs Android's " +
        "\"All files access\". Android doesn't let an app look in your " +
        "Download folder any other way, even though the app only needs that " +
        "one folder. Here is exactly what the app does with it: it looks " +
        "only in your Download folder itself, and only at files ending in .csv. " +
        "It never opens a folder inside Download, never looks in any other " +
        "folder on your phone, and never reads any other kind of file. It " +
        "reads a .csv file only to see whether it's a Dexcom or LibreView " +
        "readings file with new readings. Nothing is sent anywhere. Choose " +
        "OK, then turn on \"Allow access to manage all files\", and come back to the app."

    const val STILL_OFF =
        "All files access is still off, so the app can't look for new " +
        "readings files by itself. You can still import with File, then " +
        "Import data. To try again, check the box in Settings and choose Save."

    /**
     * Every broadcast built here has the same code and intent, so schedule replaces or cancels the
     * one alarm instead of adding another.
     */
    private const val CODE = 3000000
    private const val CHANNEL = "new readings file"
    /**
     * A fixed id, so a newer notice replaces the earlier one.
     */
    private const val NOTICE_ID = 3
    /**
     * Maps the stored choice to minutes; choice 0 gives 0 minutes, which schedule treats as off.
     */
    private val EVERY = listOf(0, 1, 5, 15, 30)

    fun downloadFolder(): String =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath

    /**
     * From Android 11 (API 30) this asks about all files access; below that, the read storage
     * permission is enough.
     */
    fun allowed(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 30) Environment.isExternalStorageManager()
        else context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    /**
     * The third settings line must be "1" or checking is off. The fourth line picks from EVERY:
     * "3" gives 15 minutes, and a missing or non-number line falls back to index 2 (5 minutes), as
     * does an index past the end.
     */
    private fun minutes(): Int {
        val settings = Native.phoneSettings().split("\n")
        if (settings.getOrNull(2) != "1") return 0
        return EVERY.getOrElse(settings.getOrNull(3)?.toIntOrNull() ?: 2) { 5 }
    }

    fun schedule(context: Context) {
        val alarms = context.getSystemService(AlarmManager::class.java)
        // Built before the checks so cancel can match the same pending intent.
        val pending = PendingIntent.getBroadcast(
            context,
            CODE,
            Intent(context, WatchReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val minutes = minutes()
        // Turning the setting off and losing access both cancel any alarm already set.
        if (minutes == 0 || !allowed(context)) {
            alarms.cancel(pending)
            return
        }
        // 60_000L keeps the product a Long; 15 minutes gives now plus 900000 ms.
        val atTime = System.currentTimeMillis() + minutes * 60_000L
        // When ReminderAlarms.mayAlarm returns false, setAndAllowWhileIdle lets the system run the
        // alarm later than atTime.
        if (ReminderAlarms.mayAlarm(context)) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atTime, pending)
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atTime, pending)
        }
    }

    /** Checks for a new readings file, tells the user if one was found, and sets the next alarm. */
    fun checkClosed(context: Context) {
        // An empty answer means nothing new to report.
        val found = Native.watchCheck(1)
        if (found.isNotEmpty()) notify(context, found)
        // Runs even when nothing was found, which keeps the chain going and picks up any change to
        // the setting or the access.
        schedule(context)
    }

    private fun notify(context: Context, found: String) {
        val parts = found.split("\n")
        // Needs at least three lines: the first holds the file before a tab, the third the text
        // shown; fewer lines give no notice.
        if (parts.size < 3) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // The channel is made once; later calls reuse it.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "New readings file", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        // Opens the import screen for that file.
        val open = Intent(context, ImportActivity::class.java)
            .putExtra(ImportActivity.FILE, parts[0].substringBefore("\t"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // With the same code and FLAG_UPDATE_CURRENT, tapping an older notice opens the newest
        // file found.
        val tap = PendingIntent.getActivity(
            context,
            CODE,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notice = Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Accessible Diabetes Tracker found a new readings file")
            .setContentText(parts[2])
            .setStyle(Notification.BigTextStyle().bigText(parts[2]))
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        // Posted only when ReminderAlarms.mayNotify allows it; otherwise the find is dropped
        // silently.
        if (ReminderAlarms.mayNotify(context)) manager.notify(NOTICE_ID, notice)
    }

    /** Explains why the access is needed, then opens the system setting for it. */
    fun ask(activity: Activity, after: () -> Unit) {
        // after runs only on Cancel or dismissal; after OK, the result arrives under ASK_CODE
        // instead.
        showQuestionFirst(
            AlertDialog.Builder(activity)
                .setTitle(APP_NAME)
                .setMessage(WHY)
                .setPositiveButton("OK") { _, _ ->
                    if (Build.VERSION.SDK_INT >= 30) {
                        // The package URI opens this app's own page in the setting.
                        val grant = Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:${activity.packageName}"),
                        )
                        // startActivityForResult throws if no screen handles this intent, hence
                        // the fallback.
                        try {
                            activity.startActivityForResult(grant, ASK_CODE)
                        } catch (error: Exception) {
                            // Fall back to the general all files access list.
                            activity.startActivityForResult(
                                Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
                                ASK_CODE,
                            )
                        }
                    } else {
                        // Before Android 11 the ordinary runtime permission is enough.
                        activity.requestPermissions(
                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                            ASK_CODE,
                        )
                    }
                }
                .setNegativeButton("Cancel") { _, _ -> after() }
                .setOnCancelListener { after() },
        )
    }
}
