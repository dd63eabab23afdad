/*
 * Raises a one-shot full-charge alert from ACTION_BATTERY_CHANGED broadcasts, which
 * BaseApplication registers for the life of the process. Each broadcast becomes a rounded
 * percentage that is compared with a target level and an on/off toggle kept in AppPref. On a match
 * it plays an alert sound and clears the toggle so the alert does not repeat. Where notifications
 * may be posted, it also shows a high-priority notification that opens BatteryInfoActivity.
 */
package com.sm.phonecompatibility.batteryAlerts

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.os.BatteryManager
import android.os.Build

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import alerts.AlertSoundPlayer

import com.common.module.storage.AppPref
import com.sm.phonecompatibility.R
import com.sm.phonecompatibility.activities.deviceInfo.BatteryInfoActivity

class PowerConnectionReceiver : BroadcastReceiver() {
    private val batteryMessage = "Now, you can check your battery temperature, voltage and capacity. "

    override fun onReceive(context: Context, intent: Intent) {

        // Rounds level/scale to the nearest percent: level 199 of scale 250 gives 0.796, then 79.6
        // + 0.5 = 80.1, truncated to 80. If both extras are missing, -1/-1 gives 100.
        val currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val level = currentLevel.toFloat() / scale.toFloat()
        val percentage = (level * 100.0 + 0.5).toInt()
        val isOn = AppPref.instance.sharedPreferences.getBoolean(context.getString(R.string.buttonSetting), false)
        // Target percentage, 100 when never set; it is matched exactly, so a broadcast at any
        // other level does not fire.
        val value = AppPref.instance.sharedPreferences.getInt(context.getString(R.string.batteryValue), 100)

        if (intent.action == Intent.ACTION_BATTERY_CHANGED) {

            val intentAlert = Intent(context, BatteryInfoActivity::class.java).putExtra("notification", true)
            // Prefers the alarm tone and falls back to any ringtone type when the device has no
            // default alarm.
            var defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            if (defaultSoundUri == null) {
                defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALL)

            }
            // Clearing the toggle here is what makes the alert one-shot: later broadcasts at the
            // same level find isOn false.
            if (isOn && percentage == value) {
                AlertSoundPlayer().play(context)
                AppPref.instance.setValue(context.getString(R.string.buttonSetting), false)
                // This channel id must equal the one created below, or the notification is not
                // shown on Android 8 and later.
                val notificationBuilder = NotificationCompat.Builder(context, "273")
                        .setContentTitle("Battery charged till $value")
                        .setContentText(batteryMessage)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(batteryMessage))
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(PendingIntent.getActivity(context, 0, intentAlert, PendingIntent.FLAG_IMMUTABLE))
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setSound(defaultSoundUri)
                val notificationManager = NotificationManagerCompat.from(context)
                // Without notification permission (a runtime permission from Android 13 on) this
                // returns after the sound has played and the toggle is cleared.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    return
                }
                notificationManager.createNotificationChannel(
                    NotificationChannelCompat.Builder("273", NotificationManagerCompat.IMPORTANCE_HIGH)
                        .setName(context.getString(R.string.full_charge_alert)).build()
                )
                // A fixed notification id, so a new alert replaces any earlier one still showing.
                notificationManager.notify(223, notificationBuilder.build())

            }
        }
    }
}
