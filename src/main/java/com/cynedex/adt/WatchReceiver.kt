package com.cynedex.adt

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The alarm WatchAlarms.schedule sets lands here: the engine is started first, since it may not
 * be running yet, then the Download folder is checked and the next alarm set.
 */
class WatchReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (ReminderAlarms.ready(context)) WatchAlarms.checkClosed(context)
    }
}
