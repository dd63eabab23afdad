/*
 * Checks the battery screens and the full-charge alert by feeding the app ACTION_BATTERY_CHANGED
 * intents from battery(). Alert settings are read from AppPref and notifications from the
 * NotificationManager shadow. The alert's on flag and level are stored under the string-resource
 * keys buttonSetting and batteryValue; the screen writes them, and the broadcast handling reads
 * and clears the flag. The charge-history screen is driven by its plugged extra, and the reminder
 * worker runs directly through doWork().
 */
package com.sm.phonecompatibility

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.common.module.storage.AppPref
import com.github.mikephil.charting.charts.PieChart
import com.sm.phonecompatibility.activities.SplashActivity
import com.sm.phonecompatibility.activities.deviceInfo.BatteryInfoActivity
import com.sm.phonecompatibility.activities.deviceInfo.ChargeHistoryActivity
import com.sm.phonecompatibility.notification.workmanager.NotificationWorkStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BatteryTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    private val alertOn get() = app.getString(R.string.buttonSetting)
    private val alertLevel get() = app.getString(R.string.batteryValue)

    @Before
    fun setUp() = AppHost.start()

    /**
     * Builds a state charging over USB at the given level out of a scale of 100, so the level is
     * also the percentage: 80 gives "80 %", and voltage 4200 gives "4200 mV".
     */
    private fun battery(level: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
        .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, 300).putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
        .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun batteryScreenShowsTheStateAndSetsTheAlert() {
        // Sent sticky because the screen is created afterwards; a sticky ACTION_BATTERY_CHANGED is
        // handed to a receiver as soon as it registers.
        app.sendStickyBroadcast(battery(80))
        val screen = Robolectric.buildActivity(BatteryInfoActivity::class.java).setup().get()
        assertEquals(listOf("80 %", "Charging", app.getString(R.string.battery_plugged_usb), "Good", "4200 mV", "Li-ion"),
            listOf(R.id.tvLevel, R.id.tvStatus, R.id.tvPlugged, R.id.tvHealth, R.id.tvVoltage, R.id.tvTechnology).map { text(screen, it) })

        // Clicking the switch and setting the seek bar must write straight to AppPref, with no
        // separate save step.
        screen.findViewById<SwitchCompat>(R.id.swFullChargeAlert).performClick()
        screen.findViewById<SeekBar>(R.id.sbAlertLevel).progress = 90
        assertTrue(AppPref.getInstance().sharedPreferences.getBoolean(alertOn, false))
        assertEquals(90, AppPref.getInstance().sharedPreferences.getInt(alertLevel, 100))

        screen.findViewById<View>(R.id.llChargeHistory).performClick()
        val history = shadowOf(screen).nextStartedActivity
        assertEquals(ChargeHistoryActivity::class.java.name, history.component?.className)
        // The history screen receives the current plug source as an int extra named plugged.
        assertEquals(BatteryManager.BATTERY_PLUGGED_USB, history.getIntExtra("plugged", 0))
    }

    @Test
    fun fullChargeAlertNotifiesAtItsLevelAndTurnsItselfOff() {
        AppPref.getInstance().setValue(alertOn, true)
        AppPref.getInstance().setValue(alertLevel, 90)
        // In the first round the alert is on and the level is reached, but POST_NOTIFICATIONS is
        // not granted, so nothing is posted.
        app.sendBroadcast(battery(90))
        AppHost.passTime(1)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        // The alarm has sounded once: later broadcasts at the level don't sound it again.
        assertFalse(AppPref.getInstance().sharedPreferences.getBoolean(alertOn, true))

        AppPref.getInstance().setValue(alertOn, true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A level of 89 is below the stored 90, so no alert is raised yet.
        app.sendBroadcast(battery(89))
        AppHost.passTime(1)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        app.sendBroadcast(battery(90))
        AppHost.passTime(1)
        // With the permission granted, reaching 90 posts notification 223 on channel "273". Its
        // title carries the level and its tap opens BatteryInfoActivity; the on flag is cleared
        // again afterwards.
        val alert = shadowOf(notifications).getNotification(223)
        assertEquals("Battery charged till 90", shadowOf(alert).contentTitle.toString())
        assertNotNull(notifications.getNotificationChannel("273"))
        assertEquals(BatteryInfoActivity::class.java.name, shadowOf(alert.contentIntent).savedIntent.component?.className)
        assertFalse(AppPref.getInstance().sharedPreferences.getBoolean(alertOn, true))
    }

    @Test
    fun chargeHistoryShowsThePluggedSourceAndThePie() {
        val history = Robolectric.buildActivity(ChargeHistoryActivity::class.java,
            Intent(app, ChargeHistoryActivity::class.java).putExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC)).setup().get()
        assertEquals(app.getString(R.string.battery_plugged_ac), text(history, R.id.tvHighestStart))
        val pie = history.findViewById<PieChart>(R.id.pieChart)
        assertEquals(3, pie.data.dataSets[0].entries.size)
        // The first slice's value is a percentage: 1500 × 100 / 2300 ≈ 65.22, compared to within
        // 0.01.
        assertEquals(1500f * 100 / 2300, pie.data.dataSets[0].entries[0].y, 0.01f)
        assertEquals("6", pie.centerText.toString())
    }

    @Test
    fun scheduledReminderPostsItsNotificationAndSucceeds() {
        // Calls the WorkerParameters constructor with the most parameters by reflection and picks
        // each argument by type. It passes a random id, empty input Data, an empty tag list, 0 for
        // ints and a fresh instance for any type ending in RuntimeExtras. Everything else gets
        // null.
        val parameters = WorkerParameters::class.java.constructors.maxByOrNull { it.parameterCount }!!.let { constructor ->
            constructor.newInstance(*constructor.parameterTypes.map { type ->
                when (type) {
                    UUID::class.java -> UUID.randomUUID()
                    Data::class.java -> Data.EMPTY
                    Collection::class.java -> emptyList<String>()
                    Int::class.javaPrimitiveType -> 0
                    else -> if (type.name.endsWith("RuntimeExtras")) type.getDeclaredConstructor().newInstance() else null
                }
            }.toTypedArray()) as WorkerParameters
        }
        // doWork() runs synchronously on the test thread; it must succeed and post a reminder that
        // opens SplashActivity.
        val result = NotificationWorkStart(app, parameters).doWork()
        assertEquals(ListenableWorker.Result.success(), result)
        val reminder = shadowOf(notifications).getNotification(NotificationWorkStart.NOTIFICATION_ID)
        assertEquals(app.getString(R.string.app_name), shadowOf(reminder).contentTitle.toString())
        assertEquals(SplashActivity::class.java.name, shadowOf(reminder.contentIntent).savedIntent.component?.className)
    }
}
