/*
 * Reads the battery's sticky ACTION_BATTERY_CHANGED intent once, in onCreate, and fills the level,
 * status, plug, health, temperature, voltage, technology and capacity views from it. No receiver
 * is registered, so the screen shows the state as it was at creation and does not update while
 * open. The plug source read there is kept in `plugged` and is passed to ChargeHistoryActivity
 * when the history row is tapped. setUpAlert ties a switch and a seek bar to two shared-preference
 * entries: it loads their stored values first and writes them back on every change.
 * getCompleteListener hands the activity itself to the base class, so onComplete is where the
 * banner ad is loaded into rlAds.
 */
package com.sm.phonecompatibility.activities.deviceInfo

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import app.util.DeviceUtils
import app.util.LayoutHelper
import base.BaseActivity
import com.common.module.storage.AppPref
import com.sm.phonecompatibility.R
import e3.CompleteListener

/**
 * The battery's current state, the full-charge alert that PowerConnectionReceiver acts on, and
 * the way into the charge history.
 */
class BatteryInfoActivity : BaseActivity(), CompleteListener, View.OnClickListener {

    /**
     * EXTRA_PLUGGED from the last battery read. It is 0 before showBatteryState runs, when the
     * intent lacks the extra, or when no battery intent exists at all.
     */
    private var plugged = 0

    override fun getLayoutId(): Int = R.layout.activity_battery_info

    override fun getCompleteListener(): CompleteListener = this

    override fun onComplete() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(R.id.rlAds))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle)?.text = getString(R.string.battery_info)
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llChargeHistory)?.setOnClickListener(this)
        // showBatteryState also sets `plugged`, which onClick reads later.
        showBatteryState()
        setUpAlert()
    }

    private fun showBatteryState() {
        // A null receiver registers nothing and only returns the current sticky intent. If there
        // is none yet, the method stops here and every battery view keeps its layout text.
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return
        val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        // The level is scaled to a percentage with integer division: 76 of 100 gives 76, 38 of 50
        // gives 76, and 2 of 3 gives 66. A scale of 0 or less shows the raw level, and a missing
        // level (-1) over a scale of 100 shows -1.
        findViewById<AppCompatTextView>(R.id.tvLevel).text =
            getString(R.string.battery_level_value, if (scale > 0) level * 100 / scale else level)
        // Any status not listed, including a missing extra (-1), shows the unknown text.
        findViewById<AppCompatTextView>(R.id.tvStatus).setText(
            when (battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
                BatteryManager.BATTERY_STATUS_CHARGING -> R.string.battery_status_charging
                BatteryManager.BATTERY_STATUS_DISCHARGING -> R.string.battery_status_discharging
                BatteryManager.BATTERY_STATUS_FULL -> R.string.battery_status_full
                BatteryManager.BATTERY_STATUS_NOT_CHARGING -> R.string.battery_status_not_charging
                else -> R.string.battery_unknown
            }
        )
        // Only the three listed sources get their own text. 0 (running on battery) and every other
        // value show the not-plugged text.
        findViewById<AppCompatTextView>(R.id.tvPlugged).setText(
            when (plugged) {
                BatteryManager.BATTERY_PLUGGED_AC -> R.string.battery_plugged_ac
                BatteryManager.BATTERY_PLUGGED_USB -> R.string.battery_plugged_usb
                BatteryManager.BATTERY_PLUGGED_WIRELESS -> R.string.battery_plugged_wireless
                else -> R.string.battery_plugged_none
            }
        )
        // Health values other than the five listed, and a missing extra, fall back to the unknown
        // text.
        findViewById<AppCompatTextView>(R.id.tvHealth).setText(
            when (battery.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)) {
                BatteryManager.BATTERY_HEALTH_GOOD -> R.string.battery_health_good
                BatteryManager.BATTERY_HEALTH_OVERHEAT -> R.string.battery_health_overheat
                BatteryManager.BATTERY_HEALTH_DEAD -> R.string.battery_health_dead
                BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> R.string.battery_health_over_voltage
                BatteryManager.BATTERY_HEALTH_COLD -> R.string.battery_health_cold
                else -> R.string.battery_unknown
            }
        )
        // The temperature comes in tenths of a degree Celsius, the voltage in millivolts.
        findViewById<AppCompatTextView>(R.id.tvTemperature).text = getString(
            R.string.battery_temperature_value,
            battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f
        )
        // The voltage is shown as the raw millivolt count, e.g. 4100, while the temperature above
        // is divided by 10, so 310 becomes 31.0. A missing extra shows 0 in both.
        findViewById<AppCompatTextView>(R.id.tvVoltage).text = getString(
            R.string.battery_voltage_value, battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)
        )
        // Without a technology extra, the unknown text is shown.
        findViewById<AppCompatTextView>(R.id.tvTechnology).text =
            battery.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY) ?: getString(R.string.battery_unknown)
        findViewById<AppCompatTextView>(R.id.tvCapacity).text =
            getString(R.string.battery_capacity_value, DeviceUtils.getBatteryCapacity(this))
    }

    /**
     * The alert is stored under the keys PowerConnectionReceiver reads: on/off and the level.
     */
    private fun setUpAlert() {
        val prefs = AppPref.getInstance().sharedPreferences
        val alertSwitch = findViewById<SwitchCompat>(R.id.swFullChargeAlert)
        val levelBar = findViewById<AppCompatSeekBar>(R.id.sbAlertLevel)
        val levelText = findViewById<AppCompatTextView>(R.id.tvAlertLevel)
        // If nothing was ever stored, the level is 100, so the alert level starts at full charge.
        val level = prefs.getInt(getString(R.string.batteryValue), 100)
        // The stored values are applied before the listeners below are attached, so opening the
        // screen does not write them back.
        levelBar.progress = level
        levelText.text = getString(R.string.battery_level_value, level)
        alertSwitch.isChecked = prefs.getBoolean(getString(R.string.buttonSetting), false)
        // Each toggle is saved immediately; there is no separate save step.
        alertSwitch.setOnCheckedChangeListener { _, isChecked ->
            AppPref.getInstance().setValue(getString(R.string.buttonSetting), isChecked)
        }
        levelBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Saves on every progress step while dragging, and also on changes made from code,
            // because fromUser is not checked.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                levelText.text = getString(R.string.battery_level_value, progress)
                AppPref.getInstance().setValue(getString(R.string.batteryValue), progress)
            }

            // Required by the listener interface; dragging needs no start or stop handling.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // ivEnd, made visible in onCreate, acts as the screen's back button.
            R.id.ivEnd -> onBackPressed()
            // The plug source sent is the one read when the screen was created, not one read again
            // at the time of the tap.
            R.id.llChargeHistory -> launchActivity(
                Intent(this, ChargeHistoryActivity::class.java).putExtra("plugged", plugged)
            )
        }
    }
}
