package com.cynedex.adt

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The alarm and the notification's buttons land here. The engine is started first,
 * since it may not be running yet.
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // If the engine cannot start, the broadcast is dropped and no next alarm is set.
        if (!ReminderAlarms.ready(context)) return
        val row = intent.getStringExtra(ReminderActivity.LINE).orEmpty()
        when (intent.action) {
            // A snoozed reminder is shown straight from its stored row, not through the engine's
            // due check.
            AGAIN_COME -> ReminderAlarms.show(context, row)
            OK -> ReminderAlarms.dismiss(context, idOf(row))
            AGAIN -> {
                ReminderAlarms.dismiss(context, idOf(row))
                ReminderAlarms.again(context, row, 10)
                Native.problemLogInfo("Reminder: remind me again in 10 minutes.")
            }
            else -> ReminderAlarms.check(context)
        }
    }

    companion object {
        const val AGAIN = "com.cynedex.adt.REMINDER_AGAIN"
        const val AGAIN_COME = "com.cynedex.adt.REMINDER_AGAIN_COME"
        const val COME = "com.cynedex.adt.REMINDER"
        const val OK = "com.cynedex.adt.REMINDER_OK"

        /** Notification id for a reminder line; the same line always gets the same id. */
        fun idOf(line: String): Int =
            1000 + ((line.hashCode() and Int.MAX_VALUE) % 1_000_000)
    }
}
