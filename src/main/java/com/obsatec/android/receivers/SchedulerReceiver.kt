package com.obsatec.android.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obsatec.android.R
import com.obsatec.android.core.TorrentHelper
import com.obsatec.android.core.TorrentStateCode
import com.obsatec.android.settings.SettingsManager
import java.util.Calendar

/**
 * The alarms of the scheduling settings: at the start time every torrent resumes, at the stop
 * time every torrent pauses. Each alarm sets itself again for the next day.
 */
class SchedulerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            ACTION_START -> setAllPaused(false)
            ACTION_SHUTDOWN -> setAllPaused(true)
            else -> return
        }
        setAlarms(context)
    }

    private fun setAllPaused(paused: Boolean) {
        // pauseResumeTorrent toggles, so only the torrents in the other state are touched.
        TorrentHelper.getTorrentsList()
            .filter { (it.stateCode == TorrentStateCode.PAUSED) != paused }
            .forEach { TorrentHelper.pauseResumeTorrent(it.torrentId) }
    }

    companion object {
        const val ACTION_START = "com.obsatec.android.receivers.SchedulerReceiver.START"
        const val ACTION_SHUTDOWN = "com.obsatec.android.receivers.SchedulerReceiver.SHUTDOWN"

        /** Minutes since midnight: 0:00 and 8:00 until the user picks times. */
        const val DEFAULT_START_TIME = 0
        const val DEFAULT_SHUTDOWN_TIME = 8 * 60

        /**
         * Sets (or cancels) both alarms from the scheduling settings; called when they change and
         * when the app starts.
         */
        @JvmStatic
        fun setAlarms(context: Context) {
            val prefs = SettingsManager.getPreferences(context)
            setAlarm(
                context, ACTION_START,
                prefs.getBoolean(context.getString(R.string.pref_key_enable_scheduling_start), false),
                prefs.getInt(context.getString(R.string.pref_key_scheduling_start_time), DEFAULT_START_TIME)
            )
            setAlarm(
                context, ACTION_SHUTDOWN,
                prefs.getBoolean(context.getString(R.string.pref_key_enable_scheduling_shutdown), false),
                prefs.getInt(context.getString(R.string.pref_key_scheduling_shutdown_time), DEFAULT_SHUTDOWN_TIME)
            )
        }

        private fun setAlarm(context: Context, action: String, enabled: Boolean, time: Int) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            val intent = Intent(context, SchedulerReceiver::class.java).setAction(action)
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            if (enabled) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime(time, System.currentTimeMillis()), pendingIntent)
            } else {
                alarmManager.cancel(pendingIntent)
            }
        }

        /**
         * The next moment, after now, at the given minutes since midnight.
         */
        @JvmStatic
        fun nextTime(time: Int, now: Long): Long {
            val calendar = Calendar.getInstance().apply {
                timeInMillis = now
                set(Calendar.HOUR_OF_DAY, time / 60)
                set(Calendar.MINUTE, time % 60)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            if (calendar.timeInMillis <= now) {
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }
            return calendar.timeInMillis
        }
    }
}
