/*
 * Schedules background data syncs with AlarmManager and runs them when the alarm fires. One
 * broadcast PendingIntent aimed at AlarmReceiver is built in init and reused by both scheduling
 * and cancelling. Because the intent stays the same, a new schedule replaces any pending alarm,
 * and cancelling removes it. When the alarm fires, AlarmReceiver asks the engine's data sync
 * manager to sync.
 */
package com.zaltavik.ondago.engine.database

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.raldelio.ondagocommon.database.DataSyncSystem
import com.zaltavik.ondago.OndagoApplication
import java.util.Calendar

class DataSyncSystemImpl() : DataSyncSystem {
    private val alarmManager: AlarmManager =
        OndagoApplication.sharedInstance().applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * Created with request code 0 and the same receiver intent every time, which is what lets
     * cancel match the alarm set by scheduleDataSyncCheck.
     */
    private val alarmIntent: PendingIntent
    val REQUEST_CODE = 132434
    private val DATA_SYNC_INTENT_ID = "dataSyncIntent"

    init {
        val intent =
            Intent(
                OndagoApplication.sharedInstance().getApplicationContext(),
                AlarmReceiver::class.java
            )
        // From Android 12 a broadcast PendingIntent must state its mutability, so FLAG_MUTABLE is
        // passed there and no flags on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            alarmIntent = PendingIntent.getBroadcast(
                OndagoApplication.sharedInstance().getApplicationContext(),
                0,
                intent, PendingIntent.FLAG_MUTABLE
            )
        } else {
            alarmIntent = PendingIntent.getBroadcast(
                OndagoApplication.sharedInstance().getApplicationContext(),
                0,
                intent, 0
            )
        }
    }

    /**
     * The trigger time is the current wall-clock time plus waitInMS, so 60000 fires about one
     * minute later. RTC_WAKEUP wakes the device, and setAndAllowWhileIdle lets the alarm fire in
     * Doze, though it may be delayed.
     */
    override fun scheduleDataSyncCheck(waitInMS: Long, notificationMessage: String?) {
        Log.d("DataSyncSystemImpl", "Scheduling data sync")
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = calendar.timeInMillis + waitInMS
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            calendar.timeInMillis,
            this.alarmIntent
        )
    }

    /**
     * Drops any pending alarm for this intent; this does nothing if none is scheduled.
     */
    override fun unscheduleDataSyncCheck() {
        alarmManager.cancel(this.alarmIntent)
    }

    class AlarmReceiver() : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            Log.d("DataSyncSystemImpl", "Syncing data")
            // Runs synchronously in onReceive and passes null to syncData.
            OndagoApplication.sharedInstance().getEngine().dataSyncManager().syncData(null)
        }
    }
}
