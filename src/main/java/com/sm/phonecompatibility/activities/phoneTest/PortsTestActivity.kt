/*
 * Walks the user through a two-step port check. First it listens to battery-change broadcasts
 * until a USB or mains charger is plugged in. After the user taps the next-test button, it listens
 * to headset-plug broadcasts until a wired headset is detected. Each receiver records success in
 * AppFlags and calls scheduleFinish; once both port flags are set, that method waits two seconds,
 * marks the whole ports test done and opens TestResultActivity. Only one receiver is registered at
 * a time, and onDestroy relies on the charging receiver being null to know which one to
 * unregister.
 */
package com.sm.phonecompatibility.activities.phoneTest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.airbnb.lottie.LottieAnimationView
import com.common.module.storage.AppPref
import com.sm.phonecompatibility.R

import app.util.AppFlags
import app.util.LayoutHelper

import ids.ViewIds

import e3.CompleteListener

import base.BaseActivity

class PortsTestActivity : BaseActivity(), CompleteListener, View.OnClickListener {
    /**
     * Registered in setUpToolbar for the sticky battery-changed broadcast, so it runs once with
     * the current state right after registration and again on later battery changes.
     */
    private var chargingReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                // A missing extra yields -1 and an unplugged device yields 0; both get the
                // no-state text and reach the final else branch.
                val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
                val str =
                    when (plugged) {
                        BatteryManager.BATTERY_PLUGGED_USB -> getString(R.string.status_charging_over_usb)
                        BatteryManager.BATTERY_PLUGGED_AC -> getString(R.string.status_charge_over_plugged)
                        // Wireless charging shows a label but falls to the else branch below, so
                        // it never marks the charging port as tested.
                        BatteryManager.BATTERY_PLUGGED_WIRELESS -> "Wireless"
                        else -> getString(R.string.no_state)
                    }

                // The branch is chosen by comparing the label text picked above. Success shows the
                // next-test button and calls scheduleFinish, which does nothing here unless the
                // headset flag is already set.
                if (str == getString(R.string.status_charging_over_usb)) {
                     findViewById<AppCompatTextView>(ViewIds.tvChargingStatus).setText(R.string.usb_connected)
                     findViewById<AppCompatTextView>(ViewIds.tvChargingStatus).startAnimation(blinkAnimation)
                    AppFlags.setChargingPortTested(true)
                     findViewById<LinearLayout>(ViewIds.llNextTest).visibility = View.VISIBLE
                    scheduleFinish()
                } else if (str == getString(R.string.status_charge_over_plugged)) {
                     findViewById<AppCompatTextView>(ViewIds.tvChargingStatus).setText(R.string.via_plugged_connected)
                     findViewById<AppCompatTextView>(ViewIds.tvChargingStatus).startAnimation(blinkAnimation)
                    AppFlags.setChargingPortTested(true)
                     findViewById<LinearLayout>(ViewIds.llNextTest).visibility = View.VISIBLE
                    scheduleFinish()
                } else {
                     findViewById<AppCompatTextView>(ViewIds.tvChargingStatus).clearAnimation()
                    // With nothing counted as plugged in, the prompt shows only if this port never
                    // passed; after a pass, unplugging keeps the completed text and the next-test
                    // button.
                    if (!AppFlags.isChargingPortTested()) {
                         findViewById<AppCompatTextView>(ViewIds.tvChargingStatus).setText(R.string.please_connect_your_charging_cable)
                    } else {
                         findViewById<LinearLayout>(ViewIds.llNextTest).visibility = View.VISIBLE
                         findViewById<AppCompatTextView>(ViewIds.tvChargingStatus).setText(R.string.usb_or_charger_plugged_test_completed)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    private var audioManager: AudioManager? = null
    private var blinkAnimation: Animation?=null
    /**
     * Registered only in switchToNextTest, after setUpToolbar has already set audioManager during
     * onCreate, which is why the non-null assertion holds.
     */
    private var headsetReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (audioManager!!.isWiredHeadsetOn) {
                 findViewById<AppCompatTextView>(ViewIds.tvHeadsetStatus).setText(R.string.headphone_connected)
                 findViewById<AppCompatTextView>(ViewIds.tvHeadsetStatus).startAnimation(blinkAnimation)
                AppFlags.setHeadsetPortTested(true)
                scheduleFinish()
            } else if (!AppFlags.isHeadsetPortTested()) {
                 findViewById<AppCompatTextView>(ViewIds.tvHeadsetStatus).clearAnimation()
                 findViewById<AppCompatTextView>(ViewIds.tvHeadsetStatus).setText(R.string.please_attach_handsfree)
            } else {
                 // An unplug after a pass shows the completed text and still calls scheduleFinish.
                 findViewById<AppCompatTextView>(ViewIds.tvHeadsetStatus).clearAnimation()
                 findViewById<AppCompatTextView>(ViewIds.tvHeadsetStatus).setText(R.string.handsfree_port_test_complete)
                scheduleFinish()
            }
        }
    }

    /**
     * Set on the first scheduling, so repeated broadcasts during the two-second delay post no
     * further callbacks.
     */
    private var finishScheduled = false

    // Opens the result screen once both ports have been tested
    private fun scheduleFinish() {
        // Proceeds only when both port flags are set, the overall ports flag is still clear and
        // nothing is pending; while the ports flag stays set, no later call posts again.
        if (!AppFlags.isChargingPortTested() || !AppFlags.isHeadsetPortTested() || AppFlags.isPortsTested() || finishScheduled) return
        finishScheduled = true
        Handler(Looper.getMainLooper()).postDelayed({
            AppFlags.setPortsTested(true)
            AppFlags.setHeadsetPortTested(true)
            AppFlags.setChargingPortTested(true)

            // Unregistering and nulling here stops onDestroy from unregistering the same receiver
            // a second time, which Android rejects with IllegalArgumentException.
            headsetReceiver?.let { receiver ->
                unregisterReceiver(receiver)
                headsetReceiver = null
            }

            // Left by back during the delay: no result screen.
            if (isFinishing) return@postDelayed
            // The result screen gets the port-result title under the "activity name" extra, and
            // finishing this activity keeps back from returning to it.
            val intent = Intent(this, TestResultActivity::class.java)
            intent.putExtra("activity name", getString(R.string.port_test_result))
            startActivity(intent)
            finish()
        }, 2000)
    }

    private fun setUpClickListeners(){
         findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this)
         findViewById<LinearLayout>(ViewIds.llNextTest)?.setOnClickListener(this)
    }

    /**
     * Triggered by the next-test button. It swaps the charging visuals for the headset ones, then
     * moves listening from battery broadcasts to headset-plug broadcasts.
     */
    private fun switchToNextTest() {
        if (AppFlags.isHeadsetPortTested()) {
             findViewById<AppCompatTextView>(ViewIds.tvHeadsetStatus).clearAnimation()
             findViewById<AppCompatTextView>(ViewIds.tvHeadsetStatus).setText(R.string.handsfree_port_test_complete)
        }
         findViewById<LottieAnimationView>(ViewIds.lottieCharging).visibility = View.INVISIBLE
         findViewById<LottieAnimationView>(ViewIds.lottieHandsfree).visibility = View.VISIBLE
         findViewById<AppCompatTextView>(ViewIds.tvChargingStatus).visibility = View.GONE
         findViewById<AppCompatTextView>(ViewIds.tvHeadsetStatus).visibility = View.VISIBLE
         findViewById<LinearLayout>(ViewIds.llNextTest).visibility = View.INVISIBLE
        // The charging receiver is nulled after unregistering so that onDestroy knows it is gone.
        chargingReceiver?.let {
            unregisterReceiver(it)
            chargingReceiver = null
             findViewById<AppCompatTextView>(ViewIds.tvChargingStatus).text = " "
        }
        // The headset-plug broadcast is sticky, so the current headset state arrives right after
        // registration.
        registerReceiver(headsetReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
    }

    private fun setUpBlinkAnimation(){
        // Alpha fades from 0 to 1 over 1000 ms after a 20 ms offset, then reverses without end, so
        // one blink in and out takes about 2 s.
        blinkAnimation = AlphaAnimation(0.0f, 1.0f).also { it.duration = 1000 }.also { it.startOffset = 20 }.also { it.repeatMode = Animation.REVERSE }.also { it.repeatCount = Animation.INFINITE }
    }

    private fun init(){
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlContainer))
        setUpClickListeners()
        setUpToolbar()
        setUpBlinkAnimation()
    }

    private fun setUpToolbar(){
        findViewById<TextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.port_test)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.visibility = View.VISIBLE

        // The stored "change_mode" value, 0 when unset, picks which Lottie asset pair both
        // animation views load.
        val mode = AppPref.instance.sharedPreferences.getInt("change_mode", 0)

        // Mode 0 uses the light animations
        if (mode == 0) {
             findViewById<LottieAnimationView>(ViewIds.lottieCharging).setAnimation("port_charging_light.json")
             findViewById<LottieAnimationView>(ViewIds.lottieHandsfree).setAnimation("port_handsfree_light.json")
        } else {
             findViewById<LottieAnimationView>(ViewIds.lottieCharging).setAnimation("port_charging.json")
             findViewById<LottieAnimationView>(ViewIds.lottieHandsfree).setAnimation("port_handsfree.json")
        }
        // audioManager must be set before the headset receiver can run. Registering the charging
        // receiver here starts the first test step as the screen is built.
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        registerReceiver(chargingReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    override fun getLayoutId(): Int? = R.layout.activity_ports_test
    override fun getCompleteListener(): CompleteListener = this

    /**
     * The close icon acts as back, and the next-test button moves on to the headset step.
     */
    override fun onClick(view: View?) {
        when(view?.id){
            R.id.ivEnd -> onBackPressed()
            R.id.llNextTest -> switchToNextTest()
        }
    }

    override fun onComplete() {
        LayoutHelper.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlContainer))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onDestroy() {
        // A non-null charging receiver means the headset step was never reached, so the charging
        // receiver is still registered.
        chargingReceiver?.let { unregisterReceiver(it) }
        // The headset receiver is registered once the charging one is gone, in switchToNextTest.
        if (chargingReceiver == null) headsetReceiver?.let { unregisterReceiver(it) }
        // Nulling lets a pending scheduleFinish callback skip its own unregister.
        headsetReceiver = null
        super.onDestroy()
    }


}
