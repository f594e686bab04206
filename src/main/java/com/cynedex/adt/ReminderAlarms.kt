/*
 * ReminderAlarms keeps a single pending broadcast to ReminderReceiver, set for the next time the
 * engine reports. When it fires, check takes the due and missed rows from the engine, posts a
 * notification for each row, and then sets the next alarm. Rows are tab-separated text. A DUE row
 * picks a notification channel keyed by its sound, vibration and alarm flags. The notification
 * buttons and "remind me again" send further broadcasts that carry the row, so again and show can
 * post it later. The receiver and the activity call ready before using the engine.
 */
package com.cynedex.adt

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Schedules reminder alarms and posts their notifications; the native engine decides
 * which reminders are due and when the next one comes.
 */
object ReminderAlarms {

    /**
     * Every missed notification uses this one channel and this one fixed id, so a newer missed
     * summary replaces the older one.
     */
    private const val MISSED_CHANNEL = "reminders missed"
    private const val MISSED_ID = 1
    /**
     * Request code and intent action are always the same, so getBroadcast returns the same
     * PendingIntent each time. A new alarm therefore replaces the old one, and cancel removes it.
     */
    private const val NEXT = 0 // one pending alarm, however many reminders are waiting

    /** Starts the engine on the app's files directory; true when it reports no error. */
    fun ready(context: Context): Boolean = try {
        // An empty string from the engine means it started. Any Throwable thrown from the call
        // counts as not ready.
        Native.start(context.filesDir.absolutePath).isEmpty()
    } catch (_: Throwable) {
        false
    }

    /**
     * POST_NOTIFICATIONS is a runtime grant only from API 33. When this is false, show and
     * showMissed still build the notification but do not post it.
     */
    fun mayNotify(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** From API 31 exact alarms need a grant the user gives in settings. */
    fun mayAlarm(context: Context): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

    /**
     * This opens the system screen where the user can give this package the exact-alarm grant that
     * mayAlarm checks.
     */
    fun alarmSettings(context: Context): Intent =
        Intent(
            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            Uri.parse("package:${context.packageName}")
        )

    // ---------- scheduling: only the next reminder gets an alarm ----------

    fun schedule(context: Context) {
        val alarm = context.getSystemService(AlarmManager::class.java)
        val pending = PendingIntent.getBroadcast(
            context, NEXT,
            Intent(context, ReminderReceiver::class.java).setAction(ReminderReceiver.COME),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // An empty answer means nothing is waiting, so the existing alarm is cancelled rather than
        // left to fire. Text in any other format makes the parse below throw out of schedule.
        val due = Native.reminderNext()
        if (due.isEmpty()) {
            alarm.cancel(pending)
            return
        }
        // The engine gives the next time as "yyyy-MM-dd HH:mm" in local time.
        val at = LocalDateTime
            .parse(due, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
            .atZone(ZoneId.systemDefault())
            .toInstant().toEpochMilli()
        wakeAt(context, at, pending)
    }

    private fun wakeAt(context: Context, at: Long, pending: PendingIntent) {
        val alarm = context.getSystemService(AlarmManager::class.java)
        // Both calls are allowed to fire while the device is idle. Only the exact one fires at the
        // given time; the system may delay the other.
        if (mayAlarm(context)) alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        // Without the grant, fall back to an inexact alarm.
        else alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
    }

    // ---------- firing ----------

    /** Fire whatever is due and put the next alarm back. */
    fun check(context: Context) {
        // Each non-blank line is one row, and rows with any other prefix are ignored.
        for (row in Native.reminderTick().split("\n").filter { it.isNotEmpty() }) {
            when {
                row.startsWith("DUE\t") -> show(context, row)
                row.startsWith("MISSED\t") -> showMissed(context, row)
            }
        }
        // Rescheduling comes after the tick, so the next alarm reflects what the tick just
        // consumed.
        schedule(context)
    }

    fun show(context: Context, row: String) {
        // DUE \t Sound kind \t Sound address \t Vibrate \t Alarm \t Text \t Words
        val fields = row.split("\t")
        // Short rows are dropped silently; a non-numeric sound kind in fields[1] throws from toInt
        // below.
        if (fields.size < 7) return
        // The same row always gives the same id, so the notification and its content intent share
        // it, and the activity can dismiss by it. idOf ranges from 1000 to 1_000_999.
        val id = ReminderReceiver.idOf(row)
        // A "1" here gives the channel alarm audio usage and the notification the alarm category.
        val alarm = fields[4] == "1"
        // LINE carries the whole row, so the activity can reschedule it. ID lets the activity
        // cancel this notification when it opens. NEW_TASK is needed to start an activity from a
        // non-activity context.
        val open = Intent(context, ReminderActivity::class.java)
            .putExtra(ReminderActivity.WORDS, fields[6])
            .putExtra(ReminderActivity.LINE, row)
            .putExtra(ReminderActivity.ID, id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The channel decides the sound. Kind 0 is silent, kind 1 uses the default notification
        // sound, and any other kind parses fields[2] as a URI.
        val notification = Notification.Builder(
            context, channel(context, fields[1].toInt(), fields[2], fields[3] == "1", alarm)
        )
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("Reminder")
            .setContentText(fields[5])
            .setStyle(Notification.BigTextStyle().bigText(fields[5]))
            .setCategory(if (alarm) Notification.CATEGORY_ALARM else Notification.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context, id, open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            .addAction(Notification.Action.Builder(null, "OK", action(context, ReminderReceiver.OK, id, row)).build())
            .addAction(
                Notification.Action.Builder(
                    null, "Remind me again in 10 minutes",
                    action(context, ReminderReceiver.AGAIN, id + 1, row)
                ).build()
            )
            .build()
        if (mayNotify(context)) {
            context.getSystemService(NotificationManager::class.java).notify(id, notification)
        }
    }

    /**
     * FLAG_UPDATE_CURRENT lets a later call with the same request code and action replace the row
     * extra that an earlier one carried.
     */
    private fun action(context: Context, what: String, request: Int, row: String): PendingIntent =
        PendingIntent.getBroadcast(
            context, request,
            Intent(context, ReminderReceiver::class.java).setAction(what)
                .putExtra(ReminderActivity.LINE, row),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /**
     * fields[1] is the short text in the notification. fields[2] is the full text handed to the
     * activity.
     */
    private fun showMissed(context: Context, row: String) {
        // MISSED \t Summary \t Words
        val fields = row.split("\t")
        if (fields.size < 3) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // The channel is created only once; later calls reuse it unchanged.
        if (manager.getNotificationChannel(MISSED_CHANNEL) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    MISSED_CHANNEL, "Missed reminders", NotificationManager.IMPORTANCE_HIGH
                )
            )
        }
        // There is no LINE extra here, and MISSED makes the activity hide its "remind me again"
        // choices.
        val open = Intent(context, ReminderActivity::class.java)
            .putExtra(ReminderActivity.WORDS, fields[2])
            .putExtra(ReminderActivity.MISSED, true)
            .putExtra(ReminderActivity.ID, MISSED_ID)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val notification = Notification.Builder(context, MISSED_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("Missed reminders")
            .setContentText(fields[1])
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context, MISSED_ID, open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            .build()
        if (mayNotify(context)) manager.notify(MISSED_ID, notification)
    }

    /**
     * MISSED_ID is 1 and idOf never returns less than 1000, so dismissing one kind never cancels
     * the other.
     */
    fun dismiss(context: Context, id: Int) {
        context.getSystemService(NotificationManager::class.java).cancel(id)
    }

    /** Show [row] again, [minutes] from now. */
    fun again(context: Context, row: String, minutes: Int) {
        // The request code runs from 2_000_000 to 2_065_535, which keeps it clear of NEXT and of
        // the idOf range. Snoozing the same row again replaces its earlier pending alarm.
        val pending = PendingIntent.getBroadcast(
            context, (2_000_000 + (row.hashCode() and 0xFFFF)),
            Intent(context, ReminderReceiver::class.java).setAction(ReminderReceiver.AGAIN_COME)
                .putExtra(ReminderActivity.LINE, row),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The Long literal keeps the product in Long. For example, 10 minutes gives 600_000 ms
        // from now.
        val at = System.currentTimeMillis() + minutes * 60_000L
        wakeAt(context, at, pending)
    }

    // ---------- channels ----------

    /**
     * A channel's sound, vibration and audio usage cannot be changed once created, so
     * there is a channel per combination, created on first use.
     */
    private fun channel(
        context: Context, kind: Int, path: String, vibrate: Boolean, loudly: Boolean
    ): String {
        // A kind that is neither 0 nor 1 expects path to hold a sound URI.
        val sound: Uri? = when (kind) {
            0 -> null
            1 -> Settings.System.DEFAULT_NOTIFICATION_URI
            else -> Uri.parse(path)
        }
        // The same combination always gives the same id. For example, kind 0 with vibration and no
        // alarm gives "reminder silent vibrate notice".
        val id = "reminder ${sound?.toString() ?: "silent"} " +
            (if (vibrate) "vibrate" else "still") + " " +
            (if (loudly) "alarm" else "notice")
        val manager = context.getSystemService(NotificationManager::class.java)
        // An existing channel is returned as it is, since its settings cannot be changed anyway.
        if (manager.getNotificationChannel(id) != null) return id
        // This name is what the user sees for the channel in system settings.
        val name = buildString {
            append("Reminders: ")
            append(if (sound == null) "no sound" else soundName(context, sound))
            if (vibrate) append(", vibrate")
            if (loudly) append(", even when Do Not Disturb is on")
        }
        val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH)
        // Alarm usage plays the sound as alarm audio; otherwise it plays as a notification event.
        val usage = if (loudly) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION_EVENT
        channel.setSound(
            sound, AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        channel.enableVibration(vibrate)
        // The pattern starts at once, vibrates 500 ms, pauses 300 ms, then vibrates another 500
        // ms.
        if (vibrate) channel.vibrationPattern = longArrayOf(0, 500, 300, 500)
        manager.createNotificationChannel(channel)
        return id
    }

    /**
     * A null ringtone, a null title or any exception falls back to "a sound".
     */
    fun soundName(context: Context, uri: Uri): String = try {
        RingtoneManager.getRingtone(context, uri)?.getTitle(context) ?: "a sound"
    } catch (_: Exception) {
        "a sound"
    }
}
